/*
 * Binds the five views of a download-in-progress row into a DownloadListAdapter.ListViewHolder and
 * routes taps on the cancel icon to its cancelDownload method. The cancel view is also kept in a
 * field of its own. After unbind clears the holder's fields, it uses that field to detach the
 * click listener. A second unbind throws because the target is already null.
 */
package br.fgv.fgv.activity.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import br.fgv.fgv.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class DownloadListAdapter$ListViewHolder_ViewBinding implements Unbinder {
  private DownloadListAdapter.ListViewHolder target;

  /**
   * Kept only so that unbind can remove the click listener attached below.
   */
  private View ivCancelView;

  @UiThread
  public DownloadListAdapter$ListViewHolder_ViewBinding(final DownloadListAdapter.ListViewHolder target, View source) {
    this.target = target;

    View view;
    target.ivImage = Utils.findRequiredViewAsType(source, R.id.item_download_iv_image, "field 'ivImage'", ImageView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.item_download_tv_name, "field 'tvName'", TextView.class);
    target.tvProgress = Utils.findRequiredViewAsType(source, R.id.item_download_tv_progress, "field 'tvProgress'", TextView.class);
    target.pbProgress = Utils.findRequiredViewAsType(source, R.id.item_download_progress_bar, "field 'pbProgress'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.item_download_iv_cancel, "field 'ivCancel' and method 'cancelDownload'");
    target.ivCancel = Utils.castView(view, R.id.item_download_iv_cancel, "field 'ivCancel'", ImageView.class);
    ivCancelView = view;
    // The debouncing listener drops rapid repeat taps, so a burst of clicks leads to a single
    // cancelDownload call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.cancelDownload();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    DownloadListAdapter.ListViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivImage = null;
    target.tvName = null;
    target.tvProgress = null;
    target.pbProgress = null;
    target.ivCancel = null;

    // Detaching the listener keeps a late click from calling cancelDownload on a holder whose
    // views have been cleared.
    ivCancelView.setOnClickListener(null);
    ivCancelView = null;
  }
}
