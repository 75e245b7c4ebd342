/*
 * Adds spacing around each gallery item: the given space on the left and right, and a quarter of
 * it above and below.
 */
package br.fgv.fgv.activity.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GallerySpaceDecorator extends RecyclerView.ItemDecoration {

    private int space = 0;

    public GallerySpaceDecorator(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = space;
        outRect.right = space;
        // Integer division: a space of 16 gives 4, and a space of 6 gives 1.
        outRect.top = (space / 4);
        outRect.bottom = (space / 4);
    }
}
