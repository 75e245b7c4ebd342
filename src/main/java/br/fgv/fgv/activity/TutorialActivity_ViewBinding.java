/*
 * Binds TutorialActivity's buttons, pager and page indicator from the layout, and routes clicks on
 * the Next and Back buttons to onNext and onBack. The two button views are also kept in fields of
 * their own, so that unbind can detach their listeners as well as null the activity's fields.
 */
package br.fgv.fgv.activity;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import androidx.annotation.UiThread;

import br.fgv.fgv.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.viewpagerindicator.CirclePageIndicator;

public class TutorialActivity_ViewBinding extends BaseActivity_ViewBinding {
  private TutorialActivity target;

  private View view2131296645;

  private View view2131296644;

  @UiThread
  public TutorialActivity_ViewBinding(TutorialActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public TutorialActivity_ViewBinding(final TutorialActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // One lookup serves both the field and the click handler, and the description string names
    // both for the error raised when the view is missing.
    view = Utils.findRequiredView(source, R.id.tutorial_btn_next, "field 'btnNext' and method 'onNext'");
    target.btnNext = Utils.castView(view, R.id.tutorial_btn_next, "field 'btnNext'", Button.class);
    view2131296645 = view;
    // DebouncingOnClickListener ignores a click that follows another too quickly, so a rapid
    // double tap advances one page, not two.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNext();
      }
    });
    view = Utils.findRequiredView(source, R.id.tutorial_btn_back, "field 'btnBack' and method 'onBack'");
    target.btnBack = Utils.castView(view, R.id.tutorial_btn_back, "field 'btnBack'", Button.class);
    view2131296644 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBack();
      }
    });
    target.mPager = Utils.findRequiredViewAsType(source, R.id.tutorial_pager, "field 'mPager'", ViewPager.class);
    target.mPagerIndicator = Utils.findRequiredViewAsType(source, R.id.tutorial_pager_indicator, "field 'mPagerIndicator'", CirclePageIndicator.class);
  }

  @Override
  public void unbind() {
    TutorialActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnNext = null;
    target.btnBack = null;
    target.mPager = null;
    target.mPagerIndicator = null;

    // Removing the listeners drops their references to the activity they capture.
    view2131296645.setOnClickListener(null);
    view2131296645 = null;
    view2131296644.setOnClickListener(null);
    view2131296644 = null;

    super.unbind();
  }
}
