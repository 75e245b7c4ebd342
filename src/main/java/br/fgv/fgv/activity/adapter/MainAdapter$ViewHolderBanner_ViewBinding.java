/*
 * Links the banner holder's slider field to the view with the image_slider id inside the item view
 * when the binding is built, and clears that field again on unbind.
 */
package br.fgv.fgv.activity.adapter;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import br.fgv.fgv.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.daimajia.slider.library.SliderLayout;

public class MainAdapter$ViewHolderBanner_ViewBinding implements Unbinder {
  private MainAdapter.ViewHolderBanner target;

  @UiThread
  public MainAdapter$ViewHolderBanner_ViewBinding(MainAdapter.ViewHolderBanner target, View source) {
    this.target = target;

    target.mSlider = Utils.findRequiredViewAsType(source, R.id.image_slider, "field 'mSlider'", SliderLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainAdapter.ViewHolderBanner target = this.target;
    // A second unbind throws here, because the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSlider = null;
  }
}
