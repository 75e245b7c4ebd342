/*
 * Connects SettingsActivity's four TextView fields to their views in the layout, and clears them
 * again on unbind after the base class binding has done its own part.
 */
package br.fgv.fgv.activity;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import br.fgv.fgv.R;

import butterknife.internal.Utils;

public class SettingsActivity_ViewBinding extends BaseActivity_ViewBinding {
  private SettingsActivity target;

  @UiThread
  public SettingsActivity_ViewBinding(SettingsActivity target) {
    // With no explicit root, views are looked up in the window's decor view, so the content view
    // must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SettingsActivity_ViewBinding(SettingsActivity target, View source) {
    super(target, source);

    this.target = target;

    target.mTotalDownloaded = Utils.findRequiredViewAsType(source, R.id.settings_tv_total_downloaded, "field 'mTotalDownloaded'", TextView.class);
    target.mTotalSpace = Utils.findRequiredViewAsType(source, R.id.settings_tv_total_space, "field 'mTotalSpace'", TextView.class);
    target.mVersionBuild = Utils.findRequiredViewAsType(source, R.id.settings_tv_version_build, "field 'mVersionBuild'", TextView.class);
    target.mDeviceId = Utils.findRequiredViewAsType(source, R.id.settings_tv_device_id, "field 'mDeviceId'", TextView.class);
  }

  @Override
  public void unbind() {
    SettingsActivity target = this.target;
    // Calling unbind twice throws, because the first call nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTotalDownloaded = null;
    target.mTotalSpace = null;
    target.mVersionBuild = null;
    target.mDeviceId = null;

    // Base class fields are cleared last, after this class's own.
    super.unbind();
  }
}
