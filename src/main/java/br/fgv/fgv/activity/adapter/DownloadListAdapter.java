/*
 * Feeds a RecyclerView one sequence of two kinds of rows: products still downloading come first as
 * progress rows, then catalog products as grid cells. Positions below the size of the downloading
 * list map to that list; the rest are shifted by that size into the catalog list. getItemViewType,
 * onBindViewHolder and getItemCount all depend on this split. Each progress row starts a
 * DownloadUpdateRunnable that updates its bar and text. Each grid cell sets its update badges by
 * comparing the catalog version with the downloaded one. Both kinds of holder report taps through
 * one shared listener.
 */
package br.fgv.fgv.activity.adapter;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.fgv.fgv.BuildConfig;
import br.fgv.fgv.R;
import br.fgv.fgv.activity.ProductDetailActivity;
import br.fgv.fgv.activity.enumerated.ApplicationType;
import br.fgv.fgv.activity.enumerated.ProductType;
import br.fgv.fgv.activity.event.OnDownloadComplete;
import br.fgv.fgv.activity.runnable.DownloadUpdateRunnable;
import br.fgv.fgv.model.Product;
import br.fgv.fgv.util.CatalogDaoUtils;
import br.fgv.fgv.util.DownloadHelper;
import br.fgv.fgv.util.FGVDownloadManager;
import br.fgv.fgv.util.Utils;
import br.fgv.fgv.webservice.FGVService;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import me.zhanghai.android.materialprogressbar.HorizontalProgressDrawable;

public class DownloadListAdapter extends RecyclerView.Adapter {

    /**
     * View type for progress rows, which take the first positions.
     */
    public static final int TYPE_LIST = 0;
    /**
     * View type for catalog cells, placed after all progress rows.
     */
    public static final int TYPE_GRID = 1;

    /**
     * Products being downloaded, shown first; setListItems ignores null, so this is never null.
     */
    private ArrayList<Product> mListDownloading;
    /**
     * Catalog products shown after the downloading ones, sorted by setGridItems each time they are
     * set.
     */
    private ArrayList<Product> mList;
    protected Context mContext;
    /**
     * Ids of downloaded products, read once in the constructor. setNewIcon uses them to decide
     * whether a version check against the stored download is needed.
     */
    private HashSet<String> mIdDownloadedList;
    protected OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {

        /**
         * Called when the download item is clicked.
         *
         * @param product Product associated to the item of the click.
         */
        void onItemClick(Product product);
    }

    /**
     * Cell for a catalog product. As an inner class it reads the adapter's context, click listener
     * and downloaded-id set. Its menu callback handles no item and returns false.
     */
    @SuppressWarnings("unused")
    public class GridViewHolder extends RecyclerView.ViewHolder implements PopupMenu.OnMenuItemClickListener {

        @BindView(R.id.item_product_iv_price) TextView ivPrice;
        @BindView(R.id.item_product_iv_image) ImageView ivImage;
        @BindView(R.id.item_product_iv_category) ImageView ivCategory;
        @BindView(R.id.item_product_tv_name) TextView tvName;
        @BindView(R.id.item_product_iv_overflow) ImageView ivOverflow;
        @BindView(R.id.item_product_iv_downloaded) ImageView ivDownloaded;
        @BindView(R.id.item_product_iv_cloud) ImageView ivCloud;
        @BindView(R.id.item_product_new) ImageView ivNew;
        @BindView(R.id.iv_info_detail) ImageView ivInfoDetail;

        /**
         * Product from the last bind, passed to the click listener; null until bind runs.
         */
        Product mProduct;

        public GridViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);

            // The listener is read at tap time, so one set after the holder exists still takes
            // effect.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(mProduct);
                    }
                }
            });

            // Set the status icons color
            Utils.setColorFilter(ivOverflow.getDrawable(),
                    mContext.getResources().getColor(R.color.product_list_item_overflow_icon));

            Utils.setColorFilter(ivDownloaded.getDrawable(),
                    mContext.getResources().getColor(R.color.product_list_item_overflow_icon));

            Utils.setColorFilter(ivCloud.getDrawable(),
                    mContext.getResources().getColor(R.color.product_list_item_overflow_icon));
        }

        /**
         * Bind the data of the product in the views of the view holder.
         *
         * @param product Product to be represented.
         */
        public void bind(final Product product) {
            // Get endpoint from shared preferences.
            String endPoint = mContext.getSharedPreferences(FGVService.PREFS_ENDPOINT, Context.MODE_PRIVATE).getString(FGVService.PREFS_KEY_ENDPOINT, BuildConfig.URL_ENDPOINT);

            mProduct = product;
            // The price label is shown only for products that are not available.
            if (!mProduct.isAvailable()) {
                ivPrice.setVisibility(View.VISIBLE);
            } else {
                ivPrice.setVisibility(View.GONE);
            }

            // Fallback image for placeholder and error; it stays 0 for a type that matches neither
            // case.
            int defaultImageId = 0;
            switch (product.getType()) {
                case APPLICATION:
                    defaultImageId = R.drawable.img_application;
                    break;
                case PUBLICATION:
                    defaultImageId = R.drawable.img_publication;
                    break;
            }

            // The image URL is the endpoint saved in preferences (or the build default if none is
            // saved) followed by the product's image path.
            Glide.with(mContext)
                    .load(endPoint + product.getImageUrl())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .error(defaultImageId)
                    .placeholder(defaultImageId)
                    .into(ivImage);

            switch (product.getType()) {
                case APPLICATION:
                    ivCategory.setImageResource(R.drawable.ic_app);
                    break;
                case PUBLICATION:
                    ivCategory.setImageResource(R.drawable.ic_publication);
                    break;
            }

            tvName.setText(product.getName());

            //if is installed, show detail
            boolean isInstalled = product.isInstalled();

            // A recycled cell may still show the update icons of its last product.
            ivOverflow.setVisibility(View.VISIBLE);
            ivDownloaded.setVisibility(View.GONE);
            ivCloud.setVisibility(View.GONE);

            // If isNew is null, check if it is the new version
            // to verify if it is necessary to compare version
            // with cloud catalog version
            if (product.isNew() == null) {
                // isNew is tri-state: null means not yet computed. setNewIcon stores the result on
                // the product, so later binds skip the database lookup, except for a new product:
                // its update icons are not stored, so they are worked out again.
                setNewIcon(product);
            } else if (product.isNew()) {
                setNewIcon(product);
            } else {
                ivNew.setVisibility(View.GONE);
            }

            // Installed products get a detail button that opens ProductDetailActivity with this
            // product. Others hide it as INVISIBLE, which keeps its space in the cell.
            if (isInstalled) {
                ivInfoDetail.setVisibility(View.VISIBLE);
                ivInfoDetail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(v.getContext(), ProductDetailActivity.class);
                        intent.putExtra(ProductDetailActivity.EXTRA_PRODUCT, product);
                        v.getContext().startActivity(intent);
                     }
                });
            } else {
                ivInfoDetail.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Sets the new badge and, for an outdated download, the update icons, and stores the
         * result on the product through setIsNew. Only downloaded APK or HTML applications are
         * checked against the locally stored version; every other product relies on isNewVersion.
         */
        private void setNewIcon(final Product product){
            if (product.getType() == ProductType.APPLICATION &&
                    (product.getSubtype() == ApplicationType.APK.getValue() ||
                            product.getSubtype() == ApplicationType.HTML.getValue()) &&
                    mIdDownloadedList.contains(product.getId())) {

                // If the stored record or either version is missing, the product is treated as not
                // new.
                Product productDownloadedWithIntegration =
                        CatalogDaoUtils.getProductDownloadedWithIntegration(mContext, product.getId());

                if (productDownloadedWithIntegration != null &&
                        productDownloadedWithIntegration.getVersion() != null &&
                        product.getVersion() != null) {
                    String versionDownloaded = productDownloadedWithIntegration.getVersion();
                    String versionCatalog = product.getVersion();
                    // Only a result of exactly -1 counts as outdated; any other result clears the
                    // badge.
                    if (Utils.versionCompare(versionDownloaded, versionCatalog) == -1) {
                        ivNew.setVisibility(View.VISIBLE);

                        // The downloaded version is older than the catalog one:
                        // show the cloud icon if the product is older than the
                        // cloud version, otherwise the downloaded icon
                        product.setIsNew(true);
                        if (product.isOlderThanCloud()) {
                            ivDownloaded.setVisibility(View.GONE);
                            ivOverflow.setVisibility(View.GONE);
                            ivCloud.setVisibility(View.VISIBLE);
                        } else {
                            ivDownloaded.setVisibility(View.VISIBLE);
                            ivOverflow.setVisibility(View.GONE);
                            ivCloud.setVisibility(View.GONE);
                        }
                    } else {
                        ivNew.setVisibility(View.GONE);
                        product.setIsNew(false);
                    }
                } else {
                    ivNew.setVisibility(View.GONE);
                    product.setIsNew(false);
                }
            } else {
                if (product.isNewVersion()) {
                    ivNew.setVisibility(View.VISIBLE);
                    product.setIsNew(true);
                } else {
                    ivNew.setVisibility(View.GONE);
                    product.setIsNew(false);
                }
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return false;
        }
    }

    /**
     * Row for a product being downloaded. Each bind attaches a progress updater to its bar and
     * text, and cancelDownload stops the system download.
     */
    @SuppressWarnings("unused")
    public class ListViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.item_download_iv_image) ImageView ivImage;
        @BindView(R.id.item_download_tv_name) TextView tvName;
        @BindView(R.id.item_download_tv_progress) TextView tvProgress;
        @BindView(R.id.item_download_progress_bar) ProgressBar pbProgress;
        @BindView(R.id.item_download_iv_cancel) ImageView ivCancel;

        Product mProduct;
        /**
         * Progress state for the row's current download. Each bind replaces it, and it is set to
         * null after a cancel.
         */
        DownloadUpdateRunnable.DownloadInfo mDownloadInfo;

        /**
         * Tint for the progress bar, read once per holder in the constructor.
         */
        int mProgressColor;
        int mProgressCancelColor;

        public ListViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(mProduct);
                    }
                }
            });

            mProgressColor = mContext.getResources().getColor(R.color.item_progress_bg);

            // The bar gets a HorizontalProgressDrawable tinted with the row color in place of its
            // default drawable.
            if (pbProgress != null) {
                HorizontalProgressDrawable drawable = new HorizontalProgressDrawable(mContext);
                drawable.setTint(mProgressColor);
                pbProgress.setProgressDrawable(drawable);
            }

            // The cancel icon is tinted with its own color, separate from the bar.
            mProgressCancelColor = mContext.getResources().getColor(R.color.item_progress_cancel);
            Utils.setColorFilter(ivCancel.getDrawable(), mProgressCancelColor);
        }

        /**
         * Get the download information associated to the download item.
         *
         * @return Download information.
         */
        public DownloadUpdateRunnable.DownloadInfo getDownloadInfo() {
            return mDownloadInfo;
        }

        /**
         * Bind the data of the product in the views of the view holder.
         *
         * @param product Product to be represented.
         */
        public void bind(Product product) {
            // Get endpoint from shared preferences.
            String endPoint = mContext.getSharedPreferences(FGVService.PREFS_ENDPOINT, Context.MODE_PRIVATE).getString(FGVService.PREFS_KEY_ENDPOINT, BuildConfig.URL_ENDPOINT);

            mProduct = product;

            int defaultImageId = 0;
            switch (product.getType()) {
                case APPLICATION:
                    defaultImageId = R.drawable.img_application;
                    break;
                case PUBLICATION:
                    defaultImageId = R.drawable.img_publication;
                    break;
            }

            Glide.with(DownloadListAdapter.this.mContext)
                    .load(endPoint + product.getImageUrl())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .error(defaultImageId)
                    .placeholder(defaultImageId)
                    .into(ivImage);

            tvName.setText(product.getName());

            // The updater of the download this row showed before stops, so it no longer writes
            // to these views.
            if (mDownloadInfo != null) {
                mDownloadInfo.setDownloading(false);
            }

            // Create a download information to manage a download progress from DownloadManager.
            long downloadId = CatalogDaoUtils.getIdDownloadFromProduct(mContext, product.getId());
            // The id is removed from FGVDownloadManager before a new updater for it is added.
            // Rebinding the same product goes through this remove-then-add each time.
            FGVDownloadManager.getInstance().remove(downloadId);
            mDownloadInfo = new DownloadUpdateRunnable.DownloadInfo(DownloadListAdapter.this.mContext, pbProgress, tvProgress, downloadId);
            FGVDownloadManager.getInstance().add(new DownloadUpdateRunnable(mDownloadInfo));
        }

        /**
         * Cancel the download associated when the cancel item is pressed.
         */
        @OnClick(R.id.item_download_iv_cancel)
        protected void cancelDownload() {
            // The id is read from the database again rather than taken from mDownloadInfo, which
            // may already be null after an earlier cancel.
            long downloadId = CatalogDaoUtils.getIdDownloadFromProduct(mContext, mProduct.getId());

            // Only a download still in progress is removed from DownloadManager, its downloading
            // record deleted, and a failed-status OnDownloadComplete posted on the default bus.
            // Otherwise only the local progress state is dropped.
            if (DownloadHelper.isDownloading(mContext, downloadId)) {
                DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(
                        Context.DOWNLOAD_SERVICE);

                downloadManager.remove(downloadId);
                mProduct.setIdDownload(downloadId);
                CatalogDaoUtils.deleteProductDownloading(mContext, mProduct.getId());
                EventBus.getDefault().post(new OnDownloadComplete(
                        downloadId, DownloadManager.STATUS_FAILED, mProduct));
            }

            // Remove download information associated to the download item
            mDownloadInfo = null;
        }
    }

    /**
     * Create an adapter to represent the download items.
     *
     * @param context Application context.
     */
    public DownloadListAdapter(Context context) {
        // Both lists start empty, so counts and view types work before any items are set.
        mListDownloading = new ArrayList<>();
        mList = new ArrayList<>();
        mContext = context;
        // The downloaded ids are copied into a set for fast contains checks in setNewIcon.
        mIdDownloadedList = new HashSet<>(CatalogDaoUtils.getProductDownloadedIdList(context));
    }

    /**
     * Set the items in list to show in the adapter.
     *
     * @param list Items list.
     */
    public void setListItems(ArrayList<Product> list) {
        // A null list is ignored and the current rows stay as they are.
        if (list == null) {
            return;
        }

        // The caller's list is kept without copying, and all rows are redrawn.
        mListDownloading = list;
        notifyDataSetChanged();
    }

    /**
     * Set the items in grid to show in the adapter.
     *
     * @param list Items list.
     */
    public void setGridItems(ArrayList<Product> list) {
        if (list == null) {
            return;
        }

        mList = list;

        // Sort list
        Collections.sort(mList, new Comparator<Product>() {
            @Override
            public int compare(Product product1, Product product2) {
                if (product1.isDefaultContent()) {
                    if (product2.isDefaultContent()) {
                        return 0;
                    }

                    return 1;
                }

                if (product2.isDefaultContent()) {
                    return -1;
                }

                // String.compareTo is case-sensitive, so "Zeta" sorts before "beta".
                return product1.getName().compareTo(product2.getName());
            }
        });
        notifyDataSetChanged();
    }

    public boolean hasDownloadInProgress(){
        return mListDownloading != null && mListDownloading.size() > 0;
    }

    /**
     * Get the number of download items represented in adapter.
     */
    public int countDownloadInProgress(){
        return mListDownloading != null ? mListDownloading.size(): 0;
    }

    /**
     * Set the listener associated to the events generated by download items.
     *
     * @param onItemClickListener Click event listener.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    public int getItemViewType(int position) {

        // Verify if position is less than list size
        int listSize = mListDownloading.size();

        // Example: with 2 downloads and 3 catalog items, positions 0 and 1 are progress rows and
        // positions 2 to 4 are grid cells.
        if (position < listSize) {
            return TYPE_LIST;
        } else {
            return TYPE_GRID;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;

        switch (viewType) {
            case TYPE_LIST:
                view = LayoutInflater.from(mContext).inflate(
                        R.layout.item_product_in_progress, parent, false);

                return new ListViewHolder(view);
            case TYPE_GRID:
                view = LayoutInflater.from(mContext).inflate(
                        R.layout.item_product, parent, false);
                return new GridViewHolder(view);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        switch (viewType) {
            case TYPE_LIST:
                ((ListViewHolder)holder).bind(mListDownloading.get(position));
                break;
            case TYPE_GRID:
                // Grid positions are shifted back by the number of progress rows: with 2
                // downloads, position 4 binds mList index 2.
                int index = position - mListDownloading.size();
                ((GridViewHolder)holder).bind(mList.get(index));
                break;
        }
    }

    @Override
    public int getItemCount() {
        // The row count is the sum of both list sizes, or 0 if either list is null.
        return mList != null && mListDownloading != null ? mList.size() + mListDownloading.size() : 0;
    }
}
