/*
 * Assigns MainActivity's drawer layout, sliding tab and view pager fields from the given view,
 * after the base binding has set its own fields. The one-argument constructor uses the window's
 * decor view as that view. Each lookup fails, naming the field, if the view is missing or of
 * another type. unbind clears these three fields first, then lets the base binding clear its own.
 */
package br.fgv.fgv.activity;

import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import androidx.annotation.UiThread;

import br.fgv.fgv.R;
import br.fgv.fgv.view.SlidingTabLayout;

import butterknife.internal.Utils;

public class MainActivity_ViewBinding extends BaseActivity_ViewBinding {
  private MainActivity target;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    super(target, source);

    this.target = target;

    target.mDrawerLayout = Utils.findRequiredViewAsType(source, R.id.main_drawer_layout, "field 'mDrawerLayout'", DrawerLayout.class);
    target.mSlidingTab = Utils.findRequiredViewAsType(source, R.id.fragment_main_sliding_tab, "field 'mSlidingTab'", SlidingTabLayout.class);
    target.mPager = Utils.findRequiredViewAsType(source, R.id.fragment_main_view_pager, "field 'mPager'", ViewPager.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind throws, because the target reference was cleared by the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDrawerLayout = null;
    target.mSlidingTab = null;
    target.mPager = null;

    super.unbind();
  }
}
