/*
 * Binds seven views of a product list screen into a ProductListFragment's fields, and unbind nulls
 * them again. Unlike the activity bindings, the caller passes the root view explicitly, and there
 * is no parent binding and no click wiring.
 */
package br.fgv.fgv.activity;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import br.fgv.fgv.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ProductListFragment_ViewBinding implements Unbinder {
  private ProductListFragment target;

  /**
   * Each lookup throws if its id is missing under source or the view has the wrong type, so the
   * view passed in must contain all seven ids.
   */
  @UiThread
  public ProductListFragment_ViewBinding(ProductListFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.loading_progress_wheel, "field 'mLoading'");
    target.mLoading = Utils.castView(view, R.id.loading_progress_wheel, "field 'mLoading'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.error_tv_text, "field 'mError'");
    target.mError = Utils.castView(view, R.id.error_tv_text, "field 'mError'", TextView.class);
    view = Utils.findRequiredView(source, R.id.limpar_button, "field 'mButtonLimpar'");
    // The limpar_button view is stored as a TextView; nothing here attaches a listener to it.
    target.mButtonLimpar= Utils.castView(view,R.id.limpar_button, "field 'mButtonLimpar'", TextView.class);
    view = Utils.findRequiredView(source, R.id.error_ll_error, "field 'mErrorLayout'");
    target.mErrorLayout = Utils.castView(view, R.id.error_ll_error, "field 'mErrorLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.error_iv_logo, "field 'mLogoImage'");
    target.mLogoImage = Utils.castView(view, R.id.error_iv_logo, "field 'mLogoImage'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.product_list_recycler_view, "field 'mRecycler'");
    target.mRecycler = Utils.castView(view, R.id.product_list_recycler_view, "field 'mRecycler'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.product_list_swipe_refresh, "field 'mSwipeLayout'");
    target.mSwipeLayout = Utils.castView(view, R.id.product_list_swipe_refresh, "field 'mSwipeLayout'", SwipeRefreshLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ProductListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLoading = null;
    target.mError = null;
    target.mButtonLimpar=null;
    target.mErrorLayout = null;
    target.mLogoImage = null;
    target.mRecycler = null;
    target.mSwipeLayout = null;
  }
}
