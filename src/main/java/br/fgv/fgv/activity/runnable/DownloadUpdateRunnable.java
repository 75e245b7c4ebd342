/*
 * Polls DownloadManager for one download and mirrors its progress onto a ProgressBar and a
 * byte-count TextView. DownloadInfo carries the context, the views, the download id and a volatile
 * downloading flag. The loop runs on a background thread until that flag or the runnable's own
 * isExecuting flag is cleared, or until the download succeeds, fails or reports a zero size. When
 * the download's row can't be read, an OnDownloadComplete event with no product is posted.
 */
package br.fgv.fgv.activity.runnable;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.fgv.fgv.activity.event.OnDownloadComplete;
import br.fgv.fgv.util.Utils;

import de.greenrobot.event.EventBus;

public class DownloadUpdateRunnable implements Runnable {

    private DownloadInfo mInfo;

    /**
     * Volatile so a call to setIsExecuting(false) from another thread is seen by the running loop
     * on its next check.
     */
    private volatile boolean isExecuting = true;

    public DownloadUpdateRunnable(DownloadInfo mInfo) {
        this.mInfo = mInfo;
    }

    public DownloadInfo getDownloadInfo() {
        return mInfo;
    }

    public void setIsExecuting(boolean isExecuting) {
        this.isExecuting = isExecuting;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        // With no view to update there is nothing to show, so polling is skipped entirely.
        if (mInfo == null || (mInfo.getBar() == null && mInfo.getProgressText() == null)) {
            return;
        }

        DownloadManager downloadManager = (DownloadManager) mInfo.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(mInfo.getIdDownload());

        // The query is reused and a new cursor opened on each pass, so every iteration reads fresh
        // state. There is no pause between passes.
        while (mInfo.isDownloading() && isExecuting) {

            Cursor c = downloadManager.query(query);

            if (c != null && c.moveToFirst()) {
                final int bytesDownloaded = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                final int bytesTotal = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

                // Stopping on a zero total also keeps the division below from dividing by zero.
                if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED || bytesTotal == 0) {
                    mInfo.setDownloading(false);
                    c.close();
                    break;
                }

                // The 100L makes the product a long, so large byte counts don't overflow int. For
                // example, 512000 of 2048000 bytes gives 25.
                final long progress = bytesDownloaded * 100L / bytesTotal;

                if (mInfo.getProgressText() != null) {
                    // The text update is posted to the view's thread because TextView changes must
                    // run on the UI thread.
                    mInfo.getProgressText().post(new Runnable() {
                        @Override
                        public void run() {
                            mInfo.getProgressText().setText(Utils.humanReadableByteCount(bytesDownloaded, true)
                                    + " / "
                                    + Utils.humanReadableByteCount(bytesTotal, true));
                        }
                    });
                }

                if (mInfo.getBar() != null) {
                    mInfo.getBar().setProgress((int) progress);
                }

            } else {
                mInfo.setDownloading(false);

                // The status stays 0 if the cursor has no row to read it from.
                int status = 0;
                try {
                    status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                } catch (CursorIndexOutOfBoundsException err) {
                }

                EventBus.getDefault().post(new OnDownloadComplete(mInfo.getIdDownload(), status, null));
            }
            c.close();
        }
    }

    public static class DownloadInfo {

        private Context context;
        private ProgressBar bar;
        private TextView progressText;
        private long idDownload;
        /**
         * Starts true so the loop runs. It is cleared by the runnable when the download ends, or
         * by a caller to stop polling.
         */
        private volatile boolean downloading = true;

        public DownloadInfo(Context context) {
            this.context = context;
        }

        public DownloadInfo(Context context, ProgressBar bar, long idDownload) {
            this.context = context;
            this.bar = bar;
            this.idDownload = idDownload;
            this.progressText = null;
        }

        public DownloadInfo(Context context, ProgressBar bar, TextView progressText, long idDownload) {
            this.context = context;
            this.bar = bar;
            this.idDownload = idDownload;
            this.progressText = progressText;
        }

        public ProgressBar getBar() {
            return bar;
        }

        public void setBar(ProgressBar bar) {
            this.bar = bar;
        }

        public Context getContext() {
            return context;
        }

        public void setContext(Context context) {
            this.context = context;
        }

        public long getIdDownload() {
            return idDownload;
        }

        public void setIdDownload(long idDownload) {
            this.idDownload = idDownload;
        }

        public boolean isDownloading() {
            return downloading;
        }

        public void setDownloading(boolean downloading) {
            this.downloading = downloading;
        }

        public TextView getProgressText() {
            return progressText;
        }
    }
}
