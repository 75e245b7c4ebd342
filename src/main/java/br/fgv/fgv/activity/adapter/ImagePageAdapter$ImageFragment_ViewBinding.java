/*
 * Connects the image fragment's mImage field to the fragment_image_view view found in an inflated
 * layout, and later clears that reference again; unbind may run only once per binding.
 */
package br.fgv.fgv.activity.adapter;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import br.fgv.fgv.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ImagePageAdapter$ImageFragment_ViewBinding implements Unbinder {
  private ImagePageAdapter.ImageFragment target;

  @UiThread
  public ImagePageAdapter$ImageFragment_ViewBinding(ImagePageAdapter.ImageFragment target, View source) {
    this.target = target;

    target.mImage = Utils.findRequiredViewAsType(source, R.id.fragment_image_view, "field 'mImage'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ImagePageAdapter.ImageFragment target = this.target;
    // A null target means unbind already ran, so a repeated call fails loudly here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImage = null;
  }
}
