package br.fgv.fgv.activity.event;

import br.fgv.fgv.model.Product;

/**
 * Posted when a download ends (successfully, failed or cancelled). The product may be null.
 */
public class OnDownloadComplete {

    private long mDownloadId;
    private int mStatus;
    private Product mProduct;

    public OnDownloadComplete(long downloadId, int status, Product product) {
        mDownloadId = downloadId;
        mStatus = status;
        mProduct = product;
    }

    public long getDownloadId() {
        return mDownloadId;
    }

    /**
     * @return a DownloadManager STATUS_* value
     */
    public int getStatus() {
        return mStatus;
    }

    public Product getProduct() {
        return mProduct;
    }
}
