/*
 * Feeds a RecyclerView with an optional banner slider at adapter position 0, then one tile for
 * each product, and a spinner row for any null entry in the product list. getItemViewType picks
 * the kind of row from hasBanner and the product entry. onCreateViewHolder inflates the matching
 * holder, and onBindViewHolder fills it, shifting the product index down by one whenever a banner
 * is shown. The banner and product lists, the open popup menu and the set of downloaded product
 * ids are adapter state that every holder shares. Only updateBanner sets hasBanner and the weight
 * total, so the slider row appears only after it runs.
 */
package br.fgv.fgv.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.fgv.fgv.BuildConfig;
import br.fgv.fgv.R;
import br.fgv.fgv.activity.ProductDetailActivity;
import br.fgv.fgv.activity.enumerated.ApplicationType;
import br.fgv.fgv.activity.enumerated.ProductType;
import br.fgv.fgv.model.Banner;
import br.fgv.fgv.model.Product;
import br.fgv.fgv.util.CatalogDaoUtils;
import br.fgv.fgv.util.Utils;
import br.fgv.fgv.webservice.FGVService;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.daimajia.slider.library.Animations.BaseAnimationInterface;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

import me.zhanghai.android.materialprogressbar.IndeterminateProgressDrawable;

public class MainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_IMAGE_SLIDER = 1;
    public static final int TYPE_TILE = 2;
    public static final int TYPE_PROGRESS = 3;
    /**
     * Set to 0 in the constructor and never changed; it is the only position the banner row can
     * take.
     */
    private final int POSITION_BANNER;
    protected OnItemClickListener mOnItemClickListener;
    protected Context mContext;
    /**
     * The list is kept by reference, not copied, so addProductList and the loader methods change
     * the caller's list. A null entry stands for the spinner row.
     */
    private ArrayList<Product> mProductList;
    private ArrayList<Banner> mBannerList;
    /**
     * Only updateBanner sets this, and while it is true every product sits one position lower.
     */
    private boolean hasBanner = false;
    /**
     * The menu opened most recently by any tile; dismissPopupMenu can close only this one.
     */
    private PopupMenu mPopupMenu;
    private OnDownloadMenuClick mOnDownloadMenuClick;
    /**
     * The downloaded product ids, read once in the constructor and not refreshed afterwards;
     * setNewIcon checks product ids against it.
     */
    private HashSet<String> mIdDownloadedList;
    /**
     * The sum of banner weights from the last non-empty updateBanner call; getTimeFromWeight
     * divides by it.
     */
    private long mTotalWeight = 0;

    public MainAdapter(Context context) {
        POSITION_BANNER = 0;
        mProductList = new ArrayList<>();
        mBannerList = new ArrayList<>();
        this.mContext = context;
        mIdDownloadedList = new HashSet<>(CatalogDaoUtils.getProductDownloadedIdList(context));
    }

    public boolean hasBanner() {
        return hasBanner;
    }

    /**
     * Swaps the banner list without changing hasBanner, the weight total or any view; updateBanner
     * does all three.
     */
    public void setBannerList(ArrayList<Banner> pBannerList) {
        this.mBannerList = pBannerList;
    }

    public void setProductList(ArrayList<Product> pProductList) {
        this.mProductList = pProductList;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public void setOnDownloadMenuClick(OnDownloadMenuClick onDownloadMenuClick) {
        this.mOnDownloadMenuClick = onDownloadMenuClick;
    }

    @Override
    public int getItemViewType(int position) {
        // Example with a banner: position 0 is the slider and position 3 reads product index 2.
        // Without a banner, position 3 reads index 3. A null entry left by addLoader gives the
        // spinner row.
        if (position == POSITION_BANNER && hasBanner){
            return TYPE_IMAGE_SLIDER;
        }
        Product product = position >= 0 ? mProductList.get(hasBanner ? position - 1 : position) : null;
        if (product != null){
            return TYPE_TILE;
        }

        return TYPE_PROGRESS;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case TYPE_IMAGE_SLIDER:
                View bannerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_image_slider, parent, false);
                viewHolder = new ViewHolderBanner(bannerView);
                break;
            case TYPE_PROGRESS:
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.loading_small, parent, false);

                 viewHolder = new ProgressViewHolder(v);
                break;

            // Handles TYPE_TILE and any other value.
            default:
                View itemProduct = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_product, parent, false);
                viewHolder = new ViewHolderProduct(itemProduct);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The view type is worked out again, so each cast below matches the holder that
        // onCreateViewHolder built for that same type.
        switch (getItemViewType(position)) {
            case TYPE_TILE:
                Product product = mProductList.get(hasBanner ? position - 1 : position);

                ViewHolderProduct viewHolder = (ViewHolderProduct) holder;
                viewHolder.bind(product);
                break;
            case TYPE_IMAGE_SLIDER:
                ViewHolderBanner viewHolderBanner = (ViewHolderBanner) holder;
                viewHolderBanner.bind(mContext,mBannerList);
                break;
            case TYPE_PROGRESS:
                ProgressViewHolder progressViewHolder= (ProgressViewHolder) holder;
                progressViewHolder.bind();
                break;
        }
    }


    /**
     * Appends a null entry as the spinner row, but only when the list is non-empty and ends with a
     * product, so repeated calls add at most one spinner. Example: with a banner and 5 products,
     * the null becomes index 5 and the notice is for adapter position 6.
     */
    public void addLoader() {
        if(getItemProductCount() > 0){
            Product product = mProductList.get(getItemProductCount() - 1);
            if (product != null){
                mProductList.add(null);
                notifyItemInserted(getItemCount() - 1);
            }
        }


    }

    /**
     * Drops a trailing null if there is one. The count is read after the removal, so it equals the
     * removed row's old position. Example: a banner, 5 products and a spinner; after the removal
     * there are 6 items, and position 6 is reported as removed.
     */
    public void removeLoader() {
        if(getItemProductCount() > 0){
            Product product = mProductList.get(getItemProductCount() - 1);
            if (product == null){
                mProductList.remove(getItemProductCount() - 1);
                notifyItemRemoved(getItemCount());
            }
        }
    }


    @Override
    public int getItemCount() {
        // The product list size includes the loader null when one is present.
        return hasBanner ? mProductList.size() + 1 : mProductList.size();
    }

    public int getItemProductCount() {
        return mProductList.size();
    }

    /**
     * Replaces the list reference and redraws every row; a loader added earlier stays with the old
     * list.
     */
    public void updateProductList(ArrayList<Product> pProductList) {
        this.mProductList = pProductList;
        notifyDataSetChanged();
    }

    /**
     * Appends to the current list in place. A loader null still at its end stays where it is and
     * ends up among the products.
     */
    public void addProductList(ArrayList<Product> pProductList) {
        this.mProductList.addAll(pProductList);
        notifyDataSetChanged();
    }

    public void updateBanner(ArrayList<Banner> pBannerList) {
        this.mBannerList = pBannerList;
        // A null or empty list hides the slider row.
        if (mBannerList != null && !mBannerList.isEmpty()){
            this.hasBanner = true;
            // Example: weights 1 and 3 give a total of 4.
            int totalWeight = 0;
            for (Banner banner : mBannerList) {
                totalWeight += banner.getWeight();
            }
            mTotalWeight = totalWeight;
        }else{
            this.hasBanner = false;
        }
        notifyDataSetChanged();
    }

    public void dismissPopupMenu() {
        if (mPopupMenu != null) {
            mPopupMenu.dismiss();
        }
    }

    /*
    Parcela de 10000 proporcional ao peso do banner em relação ao peso total
     */
    protected long getTimeFromWeight(int weight) {
        if (mTotalWeight != 0){
            // Integer division truncates: weights 1 and 2 give a total of 3, so weight 1 yields 1
            // * 10000 / 3 = 3333. While no weights have been summed the result is 0.
            return weight * 10000 / mTotalWeight;
        }
        return 0;
    }

    public boolean isHeader(int position) {
        // Checks only for position 0, whether or not a banner is shown.
        return position == 0;
    }

    public interface OnItemClickListener {
        void onItemClick(Product product);
    }

    public interface OnDownloadMenuClick {
        void onDownloadClick(Product product);
    }

    public class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            // The root of loading_small must itself be a ProgressBar, or this cast fails.
            progressBar = (ProgressBar) v;
        }

        public void bind() {
            // A new drawable is created on every bind.
            progressBar.setIndeterminateDrawable(new IndeterminateProgressDrawable(mContext));
            progressBar.setVisibility(View.VISIBLE);
        }

    }

    public class ViewHolderProduct extends RecyclerView.ViewHolder implements PopupMenu.OnMenuItemClickListener {

        /**
         * Item id of the single entry in the overflow menu; onMenuItemClick matches on it.
         */
        private static final int ID_DOWNLOAD_ITEM = 1;

        @BindView(R.id.item_product_iv_image)
        ImageView ivImage;

        @BindView(R.id.item_product_iv_category)
        ImageView ivCategory;

        @BindView(R.id.item_product_tv_name)
        TextView tvName;

        @BindView(R.id.item_product_iv_overflow)
        ImageView ivOverflow;

        @BindView(R.id.item_product_iv_downloaded)
        ImageView ivDownloaded;

        @BindView(R.id.item_product_iv_cloud)
        ImageView ivCloud;

        @BindView(R.id.item_product_iv_price)
        TextView ivPrice;

        @BindView(R.id.item_product_new)
        ImageView ivNew;

        @BindView(R.id.iv_info_detail)
        ImageView ivInfoDetail;

        /**
         * The product from the latest bind. The click listeners are set once in the constructor
         * and read this field, so a recycled holder reports the product it currently shows.
         */
        Product mProduct;
        View showcase;

        ViewHolderProduct(View view) {
            super(view);
            ButterKnife.bind(this, view);
            showcase = view;

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(mProduct);
                    }
                }
            });

            ivOverflow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap builds a fresh menu and stores it in the adapter, replacing the
                    // earlier reference so that dismissPopupMenu reaches the newest menu.
                    mPopupMenu = new PopupMenu(mContext, v);
                    mPopupMenu.getMenu().add(Menu.NONE, ID_DOWNLOAD_ITEM, Menu.NONE, R.string.btn_download);
                    mPopupMenu.setOnMenuItemClickListener(ViewHolderProduct.this);
                    mPopupMenu.show();
                }
            });

            // The icons are tinted once for each holder, not on every bind.
            Utils.setColorFilter(ivOverflow.getDrawable(), mContext.getResources().getColor(R.color.product_list_item_overflow_icon));
            Utils.setColorFilter(ivDownloaded.getDrawable(), mContext.getResources().getColor(R.color.product_list_item_overflow_icon));
            Utils.setColorFilter(ivCloud.getDrawable(), mContext.getResources().getColor(R.color.product_list_item_overflow_icon));
        }

        public void bind(final Product product) {
            mProduct = product;

            // The image URL is the endpoint saved in preferences, or the build's default when none
            // is saved, followed by the product's relative image path.
            SharedPreferences prefs = mContext.getSharedPreferences(FGVService.PREFS_ENDPOINT, Context.MODE_PRIVATE);
            String endPoint  = prefs.getString(FGVService.PREFS_KEY_ENDPOINT, BuildConfig.URL_ENDPOINT);


            int res = 0;



            // The price label shows only for products that are not available.
            if (!mProduct.isAvailable()) {
                    ivPrice.setVisibility(View.VISIBLE);
            } else {
                ivPrice.setVisibility(View.GONE);
            }

            // res serves as both the placeholder and the error image for the Glide load below; it
            // stays 0 for any type other than these two.
            switch (mProduct.getType()) {
                case APPLICATION:
                    res = R.drawable.img_application;
                    break;

                case PUBLICATION:
                    res = R.drawable.img_publication;
                    break;

            }

            Glide
                    .with(mContext)
                    .load(endPoint + product.getImageUrl())
                    .error(res)
                    .placeholder(res)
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
            // A recycled holder may still show the update icons of its last product.
            ivOverflow.setVisibility(View.VISIBLE);
            ivDownloaded.setVisibility(View.GONE);
            ivCloud.setVisibility(View.GONE);
            // A null isNew means it has not been worked out yet. setNewIcon stores the result on
            // the product, so later binds skip the lookup, except for a new product: its update
            // icons are not stored, so they are worked out again.
            if (product.isNew() == null) {
                setNewIcon(product);
            } else {
                if (product.isNew()) {
                    setNewIcon(product);
                } else {
                    ivNew.setVisibility(View.GONE);
                }
            }

            // The detail button shows only for installed products, and its listener opens the
            // detail screen for the product of this bind.
            if (product.isInstalled()) {
                ivInfoDetail.setVisibility(View.VISIBLE);
                ivInfoDetail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent productDetail = new Intent(v.getContext(),ProductDetailActivity.class);
                        productDetail.putExtra(ProductDetailActivity.EXTRA_PRODUCT, product);
                        v.getContext().startActivity(productDetail);
                    }
                });
            } else {
                ivInfoDetail.setVisibility(View.GONE);
            }
        }

        private void setNewIcon(Product product) {
            // Only APK or HTML applications whose id is in the downloaded-id set are compared
            // against their local copy; every other product relies on isNewVersion.
            if (product.getType() == ProductType.APPLICATION && (product.getSubtype() == ApplicationType.APK.getValue() || product.getSubtype() == ApplicationType.HTML.getValue())) {
                if (mIdDownloadedList.contains(product.getId())) {
                    Product localProduct = CatalogDaoUtils.getProductDownloadedWithIntegration(mContext, product.getId());
                    // The badge shows only when both versions are present and Utils.versionCompare
                    // returns -1 for the local version against the catalog one. A missing local
                    // record or version counts as not new.
                    if (localProduct != null && localProduct.getVersion() != null && product.getVersion() != null && Utils.versionCompare(localProduct.getVersion(), product.getVersion()) == -1) {
                        ivNew.setVisibility(View.VISIBLE);
                        product.setIsNew(true);
                        // In that case the overflow menu is hidden, and isOlderThanCloud decides
                        // whether the cloud icon or the downloaded icon takes its place.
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
                    if (product.isNewVersion()) {
                        ivNew.setVisibility(View.VISIBLE);
                        product.setIsNew(true);
                    } else {
                        ivNew.setVisibility(View.GONE);
                        product.setIsNew(false);
                    }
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

        View getShowcaseView() {
            return showcase;
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case ID_DOWNLOAD_ITEM:
                    // A download already recorded as in progress for this product blocks a second
                    // one. When there is no network, a toast appears instead of the listener call.
                    Product productDownloading = CatalogDaoUtils.getProductDownloading(mContext, mProduct.getId());

                    if (mOnDownloadMenuClick != null && productDownloading == null) {
                        if(Utils.isInternetAvailable(mContext)){
                            mOnDownloadMenuClick.onDownloadClick(mProduct);
                        }else {
                            Toast.makeText(mContext, R.string.msg_download_no_allowed, Toast.LENGTH_LONG).show();
                        }
                    }
                    // false is returned in every case.
                    return false;
            }

            return false;
        }
    }

    /**
     * Downloads the image at params[0] and returns the color of its top-left pixel, which then
     * paints the background of the given view on the UI thread. On any failure it returns
     * pixelColor, which then holds null, its field default, and the background stays as it was.
     */
    private static class BannerColorTask extends AsyncTask<String, String, Integer> {
        private Integer pixelColor;
        private View mView;

        BannerColorTask(View view) {
            mView = view;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Integer doInBackground(String... params) {
            // try-with-resources closes the stream even when a later step throws. If decoding
            // fails, the bitmap is null and getPixel throws, and the catch below handles it.
            try (InputStream stream = (InputStream) new URL(params[0]).getContent()) {
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                pixelColor = bitmap.getPixel(0, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return pixelColor;
        }

        @Override
        protected void onPostExecute(Integer color) {
            if (color != null) {
                mView.setBackgroundColor(color);
            }
        }
    }

    class ViewHolderBanner extends RecyclerView.ViewHolder {

        @BindView(R.id.image_slider)
        SliderLayout mSlider;
        /**
         * The color task of the latest bind, kept so that the next bind can cancel it.
         */
        BannerColorTask mRunner;

        ViewHolderBanner(View v) {
            super(v);
            ButterKnife.bind(this, v);
        }

        public void bind(Context pContext, ArrayList<Banner> bannerList){
            // A download still running for an earlier bind is cancelled, so it cannot paint over
            // this one.
            if (mRunner != null) {
                mRunner.cancel(true);
            }
            // An AsyncTask can run only once, so each bind needs a new one.
            mRunner = new BannerColorTask(mSlider);
            // Clearing first stops a rebind from stacking new slides on top of the old ones.
            mSlider.removeAllSliders();
            SharedPreferences prefs = pContext.getSharedPreferences(FGVService.PREFS_ENDPOINT, Context.MODE_PRIVATE);
            String endPoint = prefs.getString(FGVService.PREFS_KEY_ENDPOINT, BuildConfig.URL_ENDPOINT);
            // A null list would throw here; updateBanner shows this row only for a non-empty list.
            for (final Banner banner : bannerList) {
                DefaultSliderView sliderView = new DefaultSliderView(pContext);

                sliderView.image(endPoint + banner.getImageUrl())
                        .setScaleType(BaseSliderView.ScaleType.FitCenterCrop)
                        .empty(R.drawable.img_banner_placeholder)
                        .error(R.drawable.img_banner_placeholder)
                        .setOnSliderClickListener(slider -> {

                            // 1: link externo, 2: publicação, 3: aplicativo
                            switch (banner.getType()) {
                                case 1:
                                    // Each case does nothing when its link or id is empty, and any
                                    // other type value is ignored.
                                    if (!TextUtils.isEmpty(banner.getLink())){
                                        Intent bannerIntent = new Intent(Intent.ACTION_VIEW);
                                        bannerIntent.setData(Uri.parse(banner.getLink()));
                                        pContext.startActivity(bannerIntent);
                                    }
                                    break;
                                case 2:
                                    if (!TextUtils.isEmpty(banner.getIdPublication())){
                                        Intent intent = new Intent(pContext, ProductDetailActivity.class);
                                        intent.putExtra(ProductDetailActivity.EXTRA_PRODUCT_ID, banner.getIdPublication());
                                        intent.putExtra(ProductDetailActivity.EXTRA_PRODUCT_TYPE, ProductType.PUBLICATION);
                                        pContext.startActivity(intent);
                                    }
                                    break;
                                case 3:
                                    if (!TextUtils.isEmpty(banner.getIdApplication())){
                                        Intent intent = new Intent(pContext, ProductDetailActivity.class);
                                        intent.putExtra(ProductDetailActivity.EXTRA_PRODUCT_ID, banner.getIdApplication());
                                        intent.putExtra(ProductDetailActivity.EXTRA_PRODUCT_TYPE, ProductType.APPLICATION);
                                        pContext.startActivity(intent);
                                    }
                                    break;
                            }
                        });
                mSlider.setCustomAnimation(new DescriptionAnimation());
                mSlider.addSlider(sliderView);
            }
            try {
                // The slider background takes the top-left pixel color of the current slide's
                // image once it has downloaded in the background; bind does not wait for it.
                mRunner.execute(mSlider.getCurrentSlider().getUrl());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public class DescriptionAnimation implements BaseAnimationInterface {

        /**
         * Only onPrepareNextItemShowInScreen has a body; the other three callbacks do nothing.
         */
        @Override
        public void onPrepareCurrentItemLeaveScreen(View view) {
        }

        @Override
        public void onPrepareNextItemShowInScreen(View view) {
            try {
                // Paints the incoming slide with the color of its image's top-left pixel. The
                // slide view must be a RelativeLayout whose first child is an ImageView holding a
                // BitmapDrawable; otherwise a cast or getPixel throws, the catch handles it, and
                // the background stays as it was.
                view.setBackgroundColor((((BitmapDrawable) ((ImageView) ((RelativeLayout) view).getChildAt(0)).getDrawable()).getBitmap()).getPixel(0, 0));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCurrentItemDisappear(View view) {
        }

        @Override
        public void onNextItemAppear(View view) {
        }
    }

}
