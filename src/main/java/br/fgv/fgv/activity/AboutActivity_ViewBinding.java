/*
 * Binds AboutActivity's progress bar, error text and WebView after the superclass binding has run.
 * unbind clears these three fields before handing over to the superclass.
 */
package br.fgv.fgv.activity;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.UiThread;

import br.fgv.fgv.R;

import butterknife.internal.Utils;

public class AboutActivity_ViewBinding extends BaseActivity_ViewBinding {
  private AboutActivity target;

  @UiThread
  public AboutActivity_ViewBinding(AboutActivity target) {
    // The one-argument form looks the views up under the window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AboutActivity_ViewBinding(AboutActivity target, View source) {
    super(target, source);

    this.target = target;

    // The string names the field in the error ButterKnife raises when the view is missing or has
    // another type.
    target.mLoading = Utils.findRequiredViewAsType(source, R.id.loading_progress_wheel, "field 'mLoading'", ProgressBar.class);
    target.mError = Utils.findRequiredViewAsType(source, R.id.error_tv_text, "field 'mError'", TextView.class);
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.about_web_view, "field 'mWebView'", WebView.class);
  }

  @Override
  public void unbind() {
    AboutActivity target = this.target;
    // target is cleared on the first call, so a second unbind is rejected.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLoading = null;
    target.mError = null;
    target.mWebView = null;

    super.unbind();
  }
}
