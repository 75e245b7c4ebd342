/*
 * Finds the nine views of a product tile inside the given item view and stores each one in the
 * matching field of the product holder. unbind sets those fields back to null. The constructor has
 * to run first, and unbind may run only once for each binding.
 */
package br.fgv.fgv.activity.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import br.fgv.fgv.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class MainAdapter$ViewHolderProduct_ViewBinding implements Unbinder {
  private MainAdapter.ViewHolderProduct target;

  @UiThread
  public MainAdapter$ViewHolderProduct_ViewBinding(MainAdapter.ViewHolderProduct target, View source) {
    this.target = target;

    // Each lookup throws when source has no view with that id, so the item layout must hold all
    // nine views. The quoted field name only labels that error.
    target.ivPrice = Utils.findRequiredViewAsType(source, R.id.item_product_iv_price, "field 'ivPrice'", TextView.class);
    target.ivImage = Utils.findRequiredViewAsType(source, R.id.item_product_iv_image, "field 'ivImage'", ImageView.class);
    target.ivCategory = Utils.findRequiredViewAsType(source, R.id.item_product_iv_category, "field 'ivCategory'", ImageView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.item_product_tv_name, "field 'tvName'", TextView.class);
    target.ivOverflow = Utils.findRequiredViewAsType(source, R.id.item_product_iv_overflow, "field 'ivOverflow'", ImageView.class);
    target.ivDownloaded = Utils.findRequiredViewAsType(source, R.id.item_product_iv_downloaded, "field 'ivDownloaded'", ImageView.class);
    target.ivCloud = Utils.findRequiredViewAsType(source, R.id.item_product_iv_cloud, "field 'ivCloud'", ImageView.class);
    target.ivNew = Utils.findRequiredViewAsType(source, R.id.item_product_new, "field 'ivNew'", ImageView.class);
    target.ivInfoDetail = Utils.findRequiredViewAsType(source, R.id.iv_info_detail, "field 'ivInfoDetail'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainAdapter.ViewHolderProduct target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields makes any later unbind fail at the check above.
    this.target = null;

    target.ivPrice = null;
    target.ivImage = null;
    target.ivCategory = null;
    target.tvName = null;
    target.ivOverflow = null;
    target.ivDownloaded = null;
    target.ivCloud = null;
    target.ivNew = null;
    target.ivInfoDetail = null;
  }
}
