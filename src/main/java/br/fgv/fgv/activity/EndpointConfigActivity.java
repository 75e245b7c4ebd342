/*
 * Shows the device UUID and the current service endpoint, lets the user toggle WebView debugging,
 * and lets the user replace the endpoint. A new endpoint is written to the preferences and checked
 * with FGVService.isServiceReachable. It is kept on success, and on failure the previous value is
 * put back. The debug flag and the endpoint share the FGVService.PREFS_ENDPOINT preferences file,
 * and the endpoint falls back to BuildConfig.URL_ENDPOINT when nothing is stored.
 */
package br.fgv.fgv.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import br.fgv.fgv.BuildConfig;
import br.fgv.fgv.R;
import br.fgv.fgv.util.UuidManager;
import br.fgv.fgv.webservice.FGVService;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.gson.JsonElement;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EndpointConfigActivity extends BaseActivity {

  /**
   * Key for the WebView debug flag, kept in the same preferences file as the endpoint.
   */
  public static final String PREFS_KEY_DEBUG = "prefs_key_debug_webview";
  @BindView(R.id.endpoint_tv_device_id)
  TextView mDeviceId;
  @BindView(R.id.endpoint_tv_current)
  TextView mCurrentEndpoint;
  @BindView(R.id.endpoint_sw_debug)
  Switch mDebugOption;
  @BindView(R.id.endpoint_et_new)
  EditText mNewEndpoint;
  private SharedPreferences preferences;
  /**
   * Endpoint in use before the latest change attempt; endpointChange writes it and
   * endpointChangeError reads it back.
   */
  private String oldEndpoint;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    preferences = getSharedPreferences(FGVService.PREFS_ENDPOINT, Context.MODE_PRIVATE);

    setupViews();
    setupActionBar();
  }

  private void setupViews() {
    mDeviceId.setText(UuidManager.getUUID(this));

    // When no value is stored, the build's default endpoint is shown.
    mCurrentEndpoint.setText(preferences.getString(FGVService.PREFS_KEY_ENDPOINT, BuildConfig.URL_ENDPOINT));

    mDebugOption.setChecked(preferences.getBoolean(PREFS_KEY_DEBUG, false));
    mDebugOption.setOnCheckedChangeListener(new OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The flag is saved on every toggle, but WebView content debugging is switched at once
        // only on KitKat or later, where that API exists.
        preferences.edit().putBoolean(PREFS_KEY_DEBUG, isChecked).apply();
        if (VERSION.SDK_INT >= VERSION_CODES.KITKAT) {
          WebView.setWebContentsDebuggingEnabled(isChecked);
        }
      }
    });
  }

  private void setupActionBar() {
    // mToolbar is used without a null check, so this layout must contain the toolbar.
    mToolbar.setNavigationIcon(R.drawable.ic_action_back);
    mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        onBackPressed();
      }
    });
  }

  @Override protected int getContentView() {
    return R.layout.activity_endpoint_config;
  }

  @OnClick(R.id.endpoint_btn_change) public void onChangeEndPointClick() {

    // Only zero-length text is refused; a single space passes and is sent to the reachability
    // check.
    if (!mNewEndpoint.getText().toString().isEmpty()) {
      endpointChange();
    } else {
      Toast.makeText(this, "Endpoint não pode ser vazio", Toast.LENGTH_LONG).show();
    }
  }

  private void endpointChange() {

    // Read before the new value is written, so a failed check can restore it.
    oldEndpoint = preferences.getString(FGVService.PREFS_KEY_ENDPOINT, BuildConfig.URL_ENDPOINT);
    final String newEndpoint = mNewEndpoint.getText().toString();
    // The service reads the endpoint from the preferences, so it is stored before the check
    preferences.edit().putString(FGVService.PREFS_KEY_ENDPOINT, newEndpoint).apply();

    Callback<JsonElement> callback = new Callback<JsonElement>() {
      @Override public void success(JsonElement jsonElement, Response response) {
        successfulEndpointCheck(newEndpoint);
      }

      @Override public void failure(RetrofitError error) {
        endpointChangeError();
      }
    };

    FGVService.getInstance(this).isServiceReachable(callback);
  }

  private void endpointChangeError() {
    // apply updates the in-memory preferences at once, so the read on the next line already
    // returns the restored value.
    preferences.edit().putString(FGVService.PREFS_KEY_ENDPOINT, oldEndpoint).apply();
    mCurrentEndpoint.setText(preferences.getString(FGVService.PREFS_KEY_ENDPOINT, BuildConfig.URL_ENDPOINT));
    mNewEndpoint.setText("");
    Toast.makeText(this, "Não foi possível obter retorno do servidor. Tente outro endpoint ou verifique a conexão", Toast.LENGTH_LONG)
            .show();
  }

  private void successfulEndpointCheck(String newEndpoint) {
    // Stores the tested value, even if the field was edited while the request was running.
    preferences.edit().putString(FGVService.PREFS_KEY_ENDPOINT, newEndpoint).apply();
    mCurrentEndpoint.setText(preferences.getString(FGVService.PREFS_KEY_ENDPOINT, BuildConfig.URL_ENDPOINT));
    mNewEndpoint.setText("");
    Toast.makeText(this, "O novo endpoint foi acessado com sucesso e será usado no aplicativo", Toast.LENGTH_LONG).show();
  }
}
