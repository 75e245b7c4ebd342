/*
 * Keeps a row of tabs in step with a ViewPager. setViewPager clears the strip, adds a listener to
 * the pager, and inflates one tab per adapter page using the layout and view ids from
 * setCustomTabView. Those ids are 0 until that call, so setCustomTabView, and setDistributeEvenly,
 * must come before setViewPager. Pager events flow through InternalViewPagerListener, which
 * updates the tabs' selected state and the TabStrip's underline position before passing each event
 * on to the listener given to setOnPageChangeListener. The indicator and divider colours live in
 * TabStrip and are picked by index.
 */
package br.fgv.fgv.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip for a ViewPager: one tab per page, inflated from the custom tab layout, with the
 * selected tab underlined and thin dividers between tabs. A click on a tab selects its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * The scroll view's only child; the tabs are its children, so a child's index is its page's
     * index.
     */
    private TabStrip mTabStrip;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;

    /**
     * This and the next two ids are set only by setCustomTabView.
     */
    private int mTabViewLayoutId;
    private int mTabViewTextViewId;
    private int mTabViewIconId;
    /**
     * 0 means no colour; applyTextColor skips tabs until a resource is set.
     */
    private int mTextColorRes;
    /**
     * Read only while tabs are inflated, so changing it later leaves existing tabs as they are.
     */
    private boolean mDistributeEvenly;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to the scroll view's width when the tabs are narrower, so evenly
        // weighted tabs have the full width to share.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * @param colorRes a colour or colour state list resource (the tab's selected state is set).
     */
    public void setTextColor(@ColorRes int colorRes) {
        // Stored as well as applied, so tabs that populateTabStrip inflates later get the same
        // colour.
        mTextColorRes = colorRes;
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            applyTextColor(mTabStrip.getChildAt(i));
        }
    }

    /**
     * Colours are picked as position % length, so with two colours tabs 0 and 2 get the first and
     * tab 1 the second.
     */
    public void setSelectedIndicatorColors(int... colors) {
        mTabStrip.mIndicatorColors = colors;
        mTabStrip.invalidate();
    }

    public void setDividerColors(int... colors) {
        mTabStrip.mDividerColors = colors;
        mTabStrip.invalidate();
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    public void setCustomTabView(@LayoutRes int layoutResId, @IdRes int textViewId, @IdRes int iconViewId) {
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
        mTabViewIconId = iconViewId;
    }

    /**
     * Receives the page changes of the pager set with setViewPager.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        // Old tabs are removed even when null is passed, which leaves the strip empty.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager != null) {
            // The listener is added to the pager, and the pager's other listeners keep working.
            viewPager.addOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    public View getTabByIndex(int index) {
        // ViewGroup.getChildAt gives null for an index with no tab, which the icon methods check.
        return mTabStrip.getChildAt(index);
    }

    public void showIcon(int index, @DrawableRes int drawable) {
        View tab = getTabByIndex(index);
        if (tab != null) {
            ImageView icon = (ImageView) tab.findViewById(mTabViewIconId);
            icon.setImageResource(drawable);
            icon.setVisibility(View.VISIBLE);
        }
    }

    public void hideIcon(int index) {
        View tab = getTabByIndex(index);
        if (tab != null) {
            tab.findViewById(mTabViewIconId).setVisibility(View.GONE);
        }
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = mViewPager.getAdapter();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // One tab per page of the adapter, so the pager needs its adapter before this runs.
        for (int i = 0; i < adapter.getCount(); i++) {
            // Inflating against the strip without attaching gives the tab
            // LinearLayout.LayoutParams, which the cast below relies on.
            View tabView = inflater.inflate(mTabViewLayoutId, mTabStrip, false);
            TextView title = (TextView) tabView.findViewById(mTabViewTextViewId);
            title.setText(adapter.getPageTitle(i));
            tabView.findViewById(mTabViewIconId).setVisibility(View.GONE);

            if (mDistributeEvenly) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                // A zero width with weight 1 gives every tab an equal share: three tabs in 360 px
                // get 120 px each.
                lp.width = 0;
                lp.weight = 1;
            }

            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pager then calls onPageSelected, which moves the selection and the
                    // underline.
                    mViewPager.setCurrentItem(position);
                }
            });
            // The selected state lets a colour state list from setTextColor show the current tab
            // differently.
            tabView.setSelected(i == mViewPager.getCurrentItem());
            applyTextColor(tabView);
            mTabStrip.addView(tabView);
        }
        // Puts the underline under the current page before any scroll event arrives.
        mTabStrip.onViewPagerPageChanged(mViewPager.getCurrentItem(), 0f);
    }

    private void applyTextColor(View tabView) {
        if (mTextColorRes != 0 && mTabViewTextViewId != 0) {
            TextView title = (TextView) tabView.findViewById(mTabViewTextViewId);
            title.setTextColor(ContextCompat.getColorStateList(getContext(), mTextColorRes));
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // positionOffset runs from 0 to 1 as the page slides toward position + 1, and TabStrip
            // uses it to slide the underline.
            mTabStrip.onViewPagerPageChanged(position, positionOffset);
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                // Only the tab at position stays selected.
                mTabStrip.getChildAt(i).setSelected(i == position);
            }
            // A zero offset snaps the underline fully under the chosen tab.
            mTabStrip.onViewPagerPageChanged(position, 0f);
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    /**
     * The row of tabs; draws the dividers and the underline of the selected tab.
     */
    private static class TabStrip extends LinearLayout {

        private int[] mIndicatorColors = new int[]{0xFF33B5E5};
        private int[] mDividerColors = new int[]{0x20000000};
        private final Paint mPaint = new Paint();
        private final int mIndicatorThickness;
        private final int mDividerThickness;
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout skips onDraw by default; without this neither the underline nor the
            // dividers would appear.
            setWillNotDraw(false);
            float density = getResources().getDisplayMetrics().density;
            // Sizes in pixels from dp: at density 2 the underline is 6 px thick, and the divider
            // below is never under 1 px.
            mIndicatorThickness = Math.round(3 * density);
            mDividerThickness = Math.max(1, Math.round(density));
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int height = getHeight();
            int childCount = getChildCount();

            // Skips the underline while the selected position has no tab, for example before any
            // tab is added.
            if (childCount > 0 && mSelectedPosition < childCount) {
                View selected = getChildAt(mSelectedPosition);
                float left = selected.getLeft();
                float right = selected.getRight();
                // While the pager is dragged the underline slides towards the next tab.
                if (mSelectionOffset > 0f && mSelectedPosition < childCount - 1) {
                    View next = getChildAt(mSelectedPosition + 1);
                    // Blends the two tabs' edges by the offset: with the selected tab's left at 0,
                    // the next tab's left at 200 and an offset of 0.25, the underline's left is
                    // 50.
                    left = mSelectionOffset * next.getLeft() + (1f - mSelectionOffset) * left;
                    right = mSelectionOffset * next.getRight() + (1f - mSelectionOffset) * right;
                }
                mPaint.setColor(mIndicatorColors[mSelectedPosition % mIndicatorColors.length]);
                canvas.drawRect(left, height - mIndicatorThickness, right, height, mPaint);
            }

            // Dividers cover the middle half of the height: for a height of 48 they run from 12 to
            // 36.
            int dividerTop = height / 4;
            // The last tab gets no divider; each divider sits at the right edge of its tab.
            for (int i = 0; i < childCount - 1; i++) {
                View child = getChildAt(i);
                mPaint.setColor(mDividerColors[i % mDividerColors.length]);
                canvas.drawRect(child.getRight(), dividerTop, child.getRight() + mDividerThickness, height - dividerTop, mPaint);
            }
        }
    }
}
