/*
 * ButterKnife binding that assigns HtmlActivity.mWebView from the layout after the base class
 * binds its own views, and clears it again on unbind, which may run only once.
 */
package br.fgv.fgv.activity;

import android.view.View;

import androidx.annotation.UiThread;

import br.fgv.fgv.R;
import br.fgv.fgv.view.AdvancedWebView;

import butterknife.internal.Utils;

public class HtmlActivity_ViewBinding extends BaseActivity_ViewBinding {
  private HtmlActivity target;

  @UiThread
  public HtmlActivity_ViewBinding(HtmlActivity target) {
    // Without an explicit view, views are looked up from the activity window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public HtmlActivity_ViewBinding(HtmlActivity target, View source) {
    super(target, source);

    this.target = target;

    target.mWebView = Utils.findRequiredViewAsType(source, R.id.html_web_view, "field 'mWebView'", AdvancedWebView.class);
  }

  @Override
  public void unbind() {
    HtmlActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mWebView = null;

    super.unbind();
  }
}
