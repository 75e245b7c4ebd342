/*
 * Runs a three-page image tutorial in a ViewPager, with one TutorialImageFragment per page, Next
 * and Back buttons and a dot indicator. On first launch the tutorial is shown and a preference
 * marks it as seen, and later launches jump straight to MainActivity. An intent carrying
 * EXTRA_FORCE_SHOW overrides this and marks the screen as opened from another activity.
 * fromActivity then decides what finishing does: return to the caller, or start MainActivity
 * first. It is carried across recreation in the saved instance state.
 */
package br.fgv.fgv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import br.fgv.fgv.R;

import butterknife.BindView;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.viewpagerindicator.CirclePageIndicator;

import io.fabric.sdk.android.Fabric;

public class TutorialActivity extends BaseActivity {

    public static final String EXTRA_FORCE_SHOW = "force_show";
    private static final String KEY_FROM_ACTIVITY = "from_activity";
    private static final String PREFS_SAW_TUTORIAL = "saw_tutorial";
    /**
     * Indexed by page position in onPageSelected: page 0 hides the Back button and each later page
     * shows it.
     */
    boolean[] showButtonBack = {false, true, true, true, true};
    @BindView(R.id.tutorial_btn_next)
    Button btnNext;
    @BindView(R.id.tutorial_btn_back)
    Button btnBack;
    @BindView(R.id.tutorial_pager)
    ViewPager mPager;
    @BindView(R.id.tutorial_pager_indicator)
    CirclePageIndicator mPagerIndicator;
    TutorialPagerAdapter mPagerAdapter;
    boolean forceShow;
    boolean fromActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        if (getIntent() != null && getIntent().hasExtra(EXTRA_FORCE_SHOW)) {
            fromActivity = true;
            // An explicit false here sends the user on to MainActivity.
            forceShow = getIntent().getBooleanExtra(EXTRA_FORCE_SHOW, true);
        } else {
            // Without the extra, the tutorial shows only while the saw_tutorial flag is still
            // false, that is, on the first launch.
            forceShow = !getPreferences(MODE_PRIVATE).getBoolean(PREFS_SAW_TUTORIAL, false);
        }
        if (forceShow) {
            // commit writes the flag synchronously, so it is stored before the user can leave the
            // screen.
            getPreferences(MODE_PRIVATE).edit().putBoolean(PREFS_SAW_TUTORIAL, true).commit();
        } else {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }

        mPagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPagerIndicator.setViewPager(mPager);

        mPagerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // With three pages, only position 2 turns Next into the end-tutorial label.
                int buttonTextRes = mPagerAdapter.isLast(position) ? R.string.btn_endTutorial : R.string.btn_next;
                btnNext.setText(buttonTextRes);

                if (showButtonBack[position]) {
                    btnBack.setVisibility(View.VISIBLE);
                } else {
                    btnBack.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(KEY_FROM_ACTIVITY, fromActivity);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restores the flag saved in onSaveInstanceState over the value onCreate derived from the
        // intent.
        fromActivity = savedInstanceState.getBoolean(KEY_FROM_ACTIVITY);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_tutorial;
    }

    @OnClick(R.id.tutorial_btn_next)
    protected void onNext() {
        if (mPagerAdapter.isLast(mPager.getCurrentItem())) {
            // When another activity opened the tutorial, finishing alone returns to it; otherwise
            // MainActivity is started so the user does not leave the app.
            if (!fromActivity) {
                startActivity(new Intent(this, MainActivity.class));
            }
            finish();
        } else {
            mPager.setCurrentItem(mPager.getCurrentItem() + 1);
        }
    }

    @OnClick(R.id.tutorial_btn_back)
    protected void onBack() {
        mPager.setCurrentItem(mPager.getCurrentItem() - 1);
    }

    private class TutorialPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Page order follows this array, and its length sets both the page count and the position
         * isLast reports.
         */
        int images[] = {R.drawable.img_tutorial_1,
                R.drawable.img_tutorial_2, R.drawable.img_tutorial_3};

        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public Fragment getItem(int position) {
            // A state pager adapter may ask for a page again after destroying it, so each call
            // builds a fresh fragment.
            return TutorialImageFragment.newInstance(images[position]);
        }

        public boolean isLast(int position) {
            return position == images.length - 1;
        }
    }
}
