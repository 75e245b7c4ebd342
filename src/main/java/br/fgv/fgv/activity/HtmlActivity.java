/*
 * Shows either an unpacked local HTML package or a web address inside an AdvancedWebView, chosen
 * from the launching intent. onCreate resolves the address into mFullPath, configures the WebView
 * with JavaScript, DOM storage, file access and caching, and exposes WebAppInterface to page
 * scripts. It then either loads the address or restores saved WebView history. A toolbar of
 * navigation buttons is wired only for addresses containing one of the listed host strings;
 * otherwise its layout is collapsed to zero height. Lifecycle callbacks are forwarded to the
 * WebView, and the toolbar and page JavaScript share the same cache-clearing, back and
 * external-browser helpers.
 */
package br.fgv.fgv.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import br.fgv.fgv.R;
import br.fgv.fgv.activity.listener.FGVWebViewClient;
import br.fgv.fgv.view.AdvancedWebView;

import butterknife.BindView;

import java.io.File;

/**
 * Activity que exibe um HTML local ou um link em um WebView.
 */
public class HtmlActivity extends BaseActivity
        implements
        FGVWebViewClient.FGVWebViewClientInterface,
        AdvancedWebView.Listener {

    public static final String KEY_IS_FILE = "is_file";
    /**
     * Read first in onCreate; when it is non-empty, EXTRA_LINK is ignored.
     */
    public static final String EXTRA_FULL_PATH_FILE  = "file_url";
    public static final String EXTRA_LINK  = "link";
    public static final String ENCODE = "UTF-8";
    /**
     * Name of the JavaScript object through which page scripts call WebAppInterface, for example
     * FGV.close().
     */
    public static final String JS_INTERCEPTOR = "FGV";

    @BindView(R.id.html_web_view)
    AdvancedWebView mWebView;

    private boolean isFile;
    private String mFullPath;  // may be local file path or a web link
    /**
     * Toolbar container, shown only when iniciaControles wires the buttons and collapsed
     * otherwise; the button fields below stay null outside that case.
     */
    private LinearLayout barra;
    private ImageButton loadUrlButton;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton clearCacheButton;
    private ImageButton homeButton;
    private ImageButton closeButton;


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        super.onCreate(savedInstanceState);

        mFullPath = getIntent().getStringExtra(EXTRA_FULL_PATH_FILE);

        // A non-empty file extra is turned into the index page inside the matching folder by
        // getIndexPath, which reads mFullPath, so the extra must be assigned to it first.
        if (!TextUtils.isEmpty(mFullPath))  {
            mFullPath = getIndexPath();
            isFile = true;
        } else {
            mFullPath = getIntent().getStringExtra(EXTRA_LINK);
            isFile = false;
        }

        final Activity activity = this;

        // The cache directory is handed to the WebView as its application cache path below, so it
        // is created here if missing.
        File cacheDir = getCacheDir();
        if(!cacheDir.exists())
        {
            cacheDir.mkdirs();
        }


        // Página com barra de progresso
        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                activity.setProgress(progress * 1000);
                super.onProgressChanged(view, progress);
            }
        });

        // Listener das actions da página
        mWebView.setWebViewClient(new FGVWebViewClient(this));
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.getSettings().setSupportMultipleWindows(false);
        mWebView.getSettings().setAppCachePath(cacheDir.getPath());
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setDefaultTextEncodingName(ENCODE);


        // Each WebAppInterface method marked @JavascriptInterface becomes callable from page
        // scripts under JS_INTERCEPTOR.
        mWebView.addJavascriptInterface(new WebAppInterface(this), JS_INTERCEPTOR);

        // On first creation the address is loaded; after recreation the WebView history saved in
        // onSaveInstanceState is restored instead of reloading.
        if (savedInstanceState == null) {
            if (isFile) {
                mWebView.loadUrl("file://" + mFullPath);
            } else {
                mWebView.loadUrl(mFullPath);
            }
        } else {
            mWebView.restoreState(savedInstanceState);
        }

        barra = (LinearLayout) findViewById(R.id.web_view_button_layout);


        // Only addresses containing one of these host strings get the working toolbar.
        if (mFullPath.contains("hml-students.example") || mFullPath.contains("des-students.example") || mFullPath.contains("students.example")){

            // Must run before the listeners below, as it fills the button fields they use.
            iniciaControles();

            loadUrlButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Hands the page currently shown, not the start address, to the
                    // external-browser helper.
                    browser_nativo(mWebView.getUrl());

                }
            });

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                    }

                }
            });

            forwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mWebView.canGoForward()) {
                        mWebView.goForward();
                    }

                }
            });

            clearCacheButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Clears the WebView cache, including disk files, and shows a notice; the page
                    // is then reloaded so it is fetched again.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.clearCache(true);
                            Toast.makeText(mWebView.getContext(), R.string.msg_clear_cache, Toast.LENGTH_SHORT).show();
                        }
                    });

                    // Recarrega
                    mWebView.reload();

                }
            });

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    finish();

                }
            });

            homeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Returns to the start address resolved in onCreate.
                    mWebView.loadUrl(mFullPath);
                }
            });



        } else {

            // Collapses the toolbar by setting its height to zero rather than removing it from the
            // layout.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) barra.getLayoutParams();
            params.height = 0 ;
            barra.setLayoutParams(params);

        }
    }

    /**
     * Maps a package path to the index page of the folder named after it without its extension:
     * for /d/book.zip it tries /d/book/index.html, then /d/book/index.htm. Returns "" when
     * mFullPath is empty or neither file exists. The path must contain a '.', since lastIndexOf
     * returns -1 otherwise and substring throws.
     */
    private String getIndexPath() {

        if (TextUtils.isEmpty(mFullPath))
            return "";

        String fileName = mFullPath.substring(0, mFullPath.lastIndexOf('.'));

        // tenta path/index.html
        String indexPath = fileName + "/index.html";
        if (new File(indexPath).exists())
            return indexPath;

        // tenta path/index.htm
        indexPath = fileName + "/index.htm";
        if (new File(indexPath).exists())
            return indexPath;

        return "";
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_html;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onPause() {
        // The WebView is paused before the activity, mirroring onResume where it resumes after it.
        mWebView.onPause();
        super.onPause();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onDestroy() {
        mWebView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The activity's own back handling runs only when mWebView.onBackPressed() returns true; a
        // false result consumes the press.
        if (!mWebView.onBackPressed()) { return; }
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView history so onCreate can call restoreState after recreation.
        mWebView.saveState(outState);
        outState.putBoolean(KEY_IS_FILE, isFile);
    }

    /**
     * The AdvancedWebView.Listener and FGVWebViewClient callbacks are implemented empty; the
     * activity reacts to none of them.
     */
    @Override
    public void onExternalPageRequest(String url) {}

    @Override
    public void onPageStarted(String url, Bitmap favicon) {}

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {}

    @Override
    public void onPageFinished(String url) {}

    @Override
    public void onPageFinished(WebView view, String url) {}

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {}

    @Override
    public void onDownloadRequested(String url, String suggestedFilename,
                                    String mimeType, long contentLength, String contentDisposition, String userAgent) {}

    // Function to Capture Specific Keys
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key steps back through the WebView history while there is any and consumes the
        // event; otherwise default handling applies.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Public so WebAppInterface can call it; the work is posted to the UI thread because
     * JavaScript interface methods are invoked on a WebView background thread.
     */
    public void clearWebViewCache() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.clearCache(true);
                Toast.makeText(mWebView.getContext(), R.string.msg_clear_cache, Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Posts onBackPressed to the UI thread for the same reason, since it is reached from page
     * JavaScript through back().
     */
    private void backClick() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onBackPressed();
            }
        });

    }

    /** Interface exposta ao JavaScript da página */
    public class WebAppInterface {
        /**
         * Activity finished by close(); the other methods call the enclosing HtmlActivity
         * directly.
         */
        Activity mActivity;

        WebAppInterface(Activity activity) {
            mActivity = activity;
        }

        /** Fecha a activity */
        @JavascriptInterface
        public void close() {
            mActivity.finish();
        }

        @JavascriptInterface
        public void clean_cache() {
            clearWebViewCache();
        }

        @JavascriptInterface
        public void browser_nativo(String url) {

            String targetUrl = url.replaceAll(".*action=", "");

            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(i);

        }

        @JavascriptInterface
        public void back() {
            backClick();
        }
    }

    /**
     * Toolbar counterpart of WebAppInterface.browser_nativo, with the same stripping up to
     * "action=", opening the result in an external browser through an ACTION_VIEW intent.
     */
    private void browser_nativo(String url) {


        String targetUrl = url.replaceAll(".*action=", "");

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        startActivity(i);

    }

    /**
     * Looks up the toolbar buttons; only called for the listed hosts, so otherwise the fields are
     * left null.
     */
    private void iniciaControles(){

        loadUrlButton = (ImageButton) findViewById(R.id.web_view_load_button);
        backButton = (ImageButton) findViewById(R.id.web_view_back_button);
        forwardButton = (ImageButton) findViewById(R.id.web_view_forward_button);
        clearCacheButton = (ImageButton) findViewById(R.id.web_view_clear_cache_button);
        homeButton = (ImageButton) findViewById(R.id.web_view_home_button);
        closeButton = (ImageButton) findViewById(R.id.web_view_close_button);

    }

}
