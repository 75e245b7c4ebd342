/*
 * Wires the nine views of a grid cell into the fields of a DownloadListAdapter.GridViewHolder, and
 * later clears them. The constructor looks up each view by id in the given source view and assigns
 * it with the expected type. unbind drops those references and can run only once: a second call
 * finds the target already cleared and throws.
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

public class DownloadListAdapter$GridViewHolder_ViewBinding implements Unbinder {
  private DownloadListAdapter.GridViewHolder target;

  @UiThread
  public DownloadListAdapter$GridViewHolder_ViewBinding(DownloadListAdapter.GridViewHolder target, View source) {
    this.target = target;

    // Each lookup throws an exception naming the field if the id is missing from the layout or the
    // view has another type, so every field is set once the constructor returns.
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
    DownloadListAdapter.GridViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target before the fields makes any later unbind call fail at the check above.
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
