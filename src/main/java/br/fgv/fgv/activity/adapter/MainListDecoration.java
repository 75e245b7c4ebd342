/*
 * Spaces the items of a grid so that an outer column gets a full space on its outer side and half
 * a space inward, with a quarter space above and below. It reads the attached adapter. For a
 * MainAdapter it skips the banner row and counts positions from after it. For a
 * DownloadListAdapter it skips TYPE_LIST rows and counts positions from after the downloads in
 * progress.
 */
package br.fgv.fgv.activity.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class MainListDecoration extends RecyclerView.ItemDecoration {

    private int space;
    private int itemsRow;

    public MainListDecoration(int space, int itemsRow) {
        this.space = space;
        this.itemsRow = itemsRow;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int halfSpace = space / 2;
        // This is null for any adapter that is not a MainAdapter; when isDownloadingTop is also
        // null, only the bottom offset is set.
        Boolean hasBanner = parent.getAdapter() instanceof MainAdapter ? (((MainAdapter) parent.getAdapter()).hasBanner()) : null;
        int position = parent.getChildPosition(view);
        Boolean isDownloadingTop = null;
        Boolean hasDownloadingInprogress = null;
        if (parent.getAdapter() instanceof DownloadListAdapter) {
            isDownloadingTop = parent.getAdapter().getItemViewType(position) == DownloadListAdapter.TYPE_LIST;
            hasDownloadingInprogress = ((DownloadListAdapter)parent.getAdapter()).hasDownloadInProgress();
        }
        // Side and top offsets go to every MainAdapter row except the banner at position 0, and to
        // every DownloadListAdapter row that is not TYPE_LIST.
        if ((hasBanner != null && hasBanner && position != 0) || (hasBanner != null && !hasBanner) || (isDownloadingTop != null && !isDownloadingTop)) {
            if (hasBanner != null && hasBanner) {
                position -= 1;
            }

            if (isDownloadingTop != null &&  hasDownloadingInprogress != null && hasDownloadingInprogress && !isDownloadingTop){
                position = position - ((DownloadListAdapter) parent.getAdapter()).countDownloadInProgress();
            }



            // For a position of 0 or more this leaves the remainder unchanged. It only lifts a
            // small negative position: -1 with 3 items per row becomes 2, the last column.
            if (position < itemsRow) {
                position += itemsRow;
            }
            // Example with space 16 and 2 items per row: column 0 gets left 16 and right 8, and
            // column 1 gets left 8 and right 16. With 1 item per row the first branch is always
            // taken.
            if (position % itemsRow == 0) {
                outRect.left = space;
                outRect.right = halfSpace;

            } else if (position % itemsRow == (itemsRow - 1)) {
                outRect.left = halfSpace;
                outRect.right = space;

            } else {
                outRect.left = halfSpace;
                outRect.right = halfSpace;
            }
            outRect.top = space / 4;
        }

        // Every row except a DownloadListAdapter TYPE_LIST row gets the quarter-space bottom
        // offset.
        if (isDownloadingTop == null ||!isDownloadingTop) {
            outRect.bottom = space/4;
        }
    }

}
