/*
 * Fires onLoadMore when a RecyclerView scrolls to within a threshold of its last item, for paged
 * lists. A new load is armed only after the caller reports the previous page with setLoaded.
 * setLoadComplete stops all further loads until reset is called.
 */
package br.fgv.fgv.activity.listener;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

    public static String TAG = EndlessRecyclerOnScrollListener.class.getSimpleName();
    int firstVisibleItem, visibleItemCount, totalItemCount;
    private int previousTotal = 0;
    /**
     * Starts true, so no load fires until setLoaded is first called.
     */
    private boolean loading = true;
    private boolean loaded = false;
    private int visibleThreshold = 5;
    private LinearLayoutManager mLinearLayoutManager;

    public EndlessRecyclerOnScrollListener(LinearLayoutManager linearLayoutManager) {
        this.mLinearLayoutManager = linearLayoutManager;
    }

    public void reset() {
        this.previousTotal = 0;
        this.loading = true;
        this.loaded = false;
    }

    public void setVisibleThreshold(int visibleThreshold) {
        this.visibleThreshold = visibleThreshold;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        this.totalItemCount = mLinearLayoutManager.getItemCount();

        int lastVisibleItem = this.mLinearLayoutManager.findLastVisibleItemPosition();

        if (!loaded && !loading) {
            // With 20 items, last visible position 15 and threshold 5, the check 20 <= 20 fires.
            // The total must also exceed the count at the last request, so scrolling again over
            // the same data doesn't fire twice.
            if (totalItemCount <= (lastVisibleItem + visibleThreshold) && totalItemCount > previousTotal) {
                onLoadMore();
                previousTotal = totalItemCount;
                loading = true;
            }
        }
    }

    public void setLoaded() {
        loading = false;
    }
    public void setLoadComplete() {
        loaded = true;
    }

    public abstract void onLoadMore();
}
