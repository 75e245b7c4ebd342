/*
 * Binds seven views of DownloadedListFragment from a root view the fragment passes in. They are a
 * progress bar, an error block with a logo and text, and a titled recycler list. unbind nulls the
 * same seven fields.
 */
package br.fgv.fgv.activity;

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

/**
 * Implements Unbinder directly, so no superclass binding runs and no toolbar is bound.
 */
public class DownloadedListFragment_ViewBinding implements Unbinder {
  private DownloadedListFragment target;

  @UiThread
  public DownloadedListFragment_ViewBinding(DownloadedListFragment target, View source) {
    this.target = target;

    // Each lookup throws if its id is missing from source, so the layout must contain all seven
    // ids.
    target.mLoading = Utils.findRequiredViewAsType(source, R.id.loading_progress_wheel, "field 'mLoading'", ProgressBar.class);
    target.mErrorLayout = Utils.findRequiredViewAsType(source, R.id.error_ll_error, "field 'mErrorLayout'", LinearLayout.class);
    target.mLogoImage = Utils.findRequiredViewAsType(source, R.id.error_iv_logo, "field 'mLogoImage'", ImageView.class);
    target.mError = Utils.findRequiredViewAsType(source, R.id.error_tv_text, "field 'mError'", TextView.class);
    target.mTitleInProgress = Utils.findRequiredViewAsType(source, R.id.downloaded_recycler_title, "field 'mTitleInProgress'", TextView.class);
    target.mRecyclerParent = Utils.findRequiredViewAsType(source, R.id.downloaded_recycler_parent, "field 'mRecyclerParent'", LinearLayout.class);
    target.mRecycler = Utils.findRequiredViewAsType(source, R.id.downloaded_recycler, "field 'mRecycler'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // target is cleared before the fields, so a second call throws instead of nulling them again.
    DownloadedListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields drops the fragment's references to these views; any later use of them in
    // the fragment sees null.
    target.mLoading = null;
    target.mErrorLayout = null;
    target.mLogoImage = null;
    target.mError = null;
    target.mTitleInProgress = null;
    target.mRecyclerParent = null;
    target.mRecycler = null;
  }
}
