package br.fgv.fgv.activity.listener;

import android.support.v7.widget.LinearLayoutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** EndlessRecyclerOnScrollListener loads the next page near the end, once per page. */
@RunWith(RobolectricTestRunner.class)
public class EndlessScrollRulesTest {

    private final Layout mLayout = new Layout();
    private int mLoads;
    private final EndlessRecyclerOnScrollListener mListener = new EndlessRecyclerOnScrollListener(mLayout) {
        @Override
        public void onLoadMore() {
            mLoads++;
        }
    };

    @Test
    public void loadsWithinThresholdOncePerPage() {
        scroll(20, 19);
        assertEquals("nothing before the first page is marked loaded", 0, mLoads);
        mListener.setLoaded();
        scroll(20, 14);
        assertEquals("6 from the end is past the threshold of 5", 0, mLoads);
        scroll(20, 15);
        assertEquals(1, mLoads);
        scroll(21, 20);
        assertEquals("not again while loading, though the loader row grew the list", 1, mLoads);
        mListener.setLoaded();
        scroll(20, 19);
        assertEquals("not again for the same list size", 1, mLoads);
        scroll(40, 35);
        assertEquals(2, mLoads);
        mListener.setLoaded();
        mListener.setLoadComplete();
        scroll(60, 59);
        assertEquals("nothing after the last page", 2, mLoads);
    }

    private void scroll(int count, int lastVisible) {
        mLayout.mCount = count;
        mLayout.mLast = lastVisible;
        mListener.onScrolled(null, 0, 10);
    }

    private static final class Layout extends LinearLayoutManager {
        int mCount;
        int mLast;

        Layout() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public int getItemCount() {
            return mCount;
        }

        @Override
        public int findLastVisibleItemPosition() {
            return mLast;
        }
    }
}
