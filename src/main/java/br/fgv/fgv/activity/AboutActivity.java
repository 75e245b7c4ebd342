/*
 * Shows an About page in a WebView. It asks FGVService for HTML, shows it when the reply passes
 * Utils.isResponseSuccessful, and otherwise falls back to a page built from the lbl_about_content
 * string. The page text is kept in mHtml and the isLoaded flag, and both go into the saved state.
 * They come back before onResume, which redraws the WebView from mHtml, so a recreated screen
 * needs no second request. The progress bar shows while the request runs and is hidden once a page
 * or the fallback appears.
 */
package br.fgv.fgv.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.fgv.fgv.R;
import br.fgv.fgv.activity.listener.Loadable;
import br.fgv.fgv.activity.listener.OnLoadErrorListener;
import br.fgv.fgv.util.JSONHelper;
import br.fgv.fgv.util.Utils;
import br.fgv.fgv.webservice.FGVService;

import butterknife.BindView;

import com.google.gson.JsonElement;

import me.zhanghai.android.materialprogressbar.IndeterminateProgressDrawable;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class AboutActivity extends BaseActivity implements Loadable, OnLoadErrorListener {

  /**
   * Used both as the WebView's default text encoding and as the encoding argument of every
   * loadData call.
   */
  private static final String ENCODE = "UTF-8";
  private static final String KEY_HTML = "link";
  private static final String KEY_IS_LOADED = "is_loaded";
  @BindView(R.id.error_tv_text)
  TextView mError;
  @BindView(R.id.about_web_view)
  WebView mWebView;
  @BindView(R.id.loading_progress_wheel)
  ProgressBar mLoading;
  private String mHtml;
  /**
   * Set to true only when onResume or a successful response puts a page into the WebView; the
   * fallback path leaves it unchanged.
   */
  private boolean isLoaded = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // BaseActivity.onCreate sets the layout and binds the views, so the bound fields can be used
    // only after this call.
    super.onCreate(savedInstanceState);

    //Initialization of material progress bar
    mLoading.setIndeterminateDrawable(new IndeterminateProgressDrawable(this));

    //Webview configuration
    mWebView.setWebViewClient(new WebViewClient());
    mWebView.setWebChromeClient(new WebChromeClient());
    // With JavaScript on, scripts inside the HTML from the server can run in the page.
    mWebView.getSettings().setJavaScriptEnabled(true);
    mWebView.getSettings().setDefaultTextEncodingName(ENCODE);
    setupActionBar();

    // Fetches on first creation, and after a recreation that saved no page (the request was still
    // pending). Otherwise mHtml comes back through onRestoreInstanceState and onResume reloads it
    // without a new request.
    if (savedInstanceState == null || TextUtils.isEmpty(savedInstanceState.getString(KEY_HTML))) {
      getHtml();
      setLoading(true);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // mHtml is non-empty once a response, the fallback or restored state has filled it; the page
    // is loaded again because a recreated WebView starts blank.
    if (!TextUtils.isEmpty(mHtml)) {
      mWebView.loadData(mHtml, "text/html; charset=utf-8", ENCODE);
      mWebView.setVisibility(View.VISIBLE);
      mLoading.setVisibility(View.GONE);
      mError.setVisibility(View.GONE);
      isLoaded = true;
    } else if (isLoaded) {
      setLoading(false);
    }
  }

  private void setupActionBar() {
    if (mToolbar != null) {
      mToolbar.setNavigationIcon(R.drawable.ic_action_back);
      mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          onBackPressed();
        }
      });
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The fallback page is saved too, because it also sets mHtml.
    outState.putString(KEY_HTML, mHtml);
    outState.putBoolean(KEY_IS_LOADED, isLoaded);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Android calls this after onCreate and before onResume, so onResume already sees the restored
    // page.
    mHtml = savedInstanceState.getString(KEY_HTML);
    isLoaded = savedInstanceState.getBoolean(KEY_IS_LOADED);
  }

  private void getHtml() {
    retrofit.Callback<JsonElement> callback = new retrofit.Callback<JsonElement>() {
      @Override
      public void success(JsonElement jsonElement, Response response) {
        // A body that fails Utils.isResponseSuccessful is handled like a network failure and gets
        // the fallback page.
        if (Utils.isResponseSuccessful(jsonElement)) {
          mHtml = JSONHelper.getHtml(jsonElement);
          mWebView.loadData(mHtml, "text/html; charset=utf-8", ENCODE);
          mWebView.setVisibility(View.VISIBLE);
          mLoading.setVisibility(View.GONE);
          mError.setVisibility(View.GONE);
          isLoaded = true;
        } else {
          showDefaultInformation();
        }
      }

      @Override
      public void failure(RetrofitError error) {
        showDefaultInformation();
      }
    };

    FGVService.getInstance(this).about(callback);
  }

  private void showDefaultInformation() {
    // The resource text is wrapped in a minimal html and body document and kept in mHtml so
    // onResume can redraw it.
    mHtml = "<html><body>" + getResources().getString(R.string.lbl_about_content) + "</body></html>";
    mWebView.loadData(mHtml, "text/html; charset=utf-8", ENCODE);
    mWebView.setVisibility(View.VISIBLE);
    mError.setVisibility(View.GONE);
    setLoading(false);
  }

  @Override
  protected int getContentView() {
    return R.layout.activity_about;
  }

  @Override
  public void setLoading(boolean value) {
    if (value) {
      mLoading.setVisibility(View.VISIBLE);
    } else {
      mLoading.setVisibility(View.GONE);
    }
  }

  @Override
  public void onError(String message) {
    mLoading.setVisibility(View.GONE);
    mError.setVisibility(View.VISIBLE);
    mError.setText(message);
  }
}
