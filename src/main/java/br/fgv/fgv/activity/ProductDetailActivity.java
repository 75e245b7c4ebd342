/*
 * Shows one catalog product, either an application or a publication, and drives the actions a user
 * can take on it: download, open, buy, install, update, cancel and delete. onCreate reads the
 * product id and type from the intent, starts a web service request and looks up the locally saved
 * record, keeping the spinner up meanwhile. The service callback, or handleError when the call
 * fails, fills mProduct and mProductInstalled and then runs routineForApk, setProductInfo and
 * setLoading(false) in that order. Download progress is tied to the screen in onStart and released
 * in onStop, and OnDownloadComplete events arriving over EventBus refresh the action button once a
 * download finishes.
 */
package br.fgv.fgv.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.fgv.fgv.BuildConfig;
import br.fgv.fgv.R;
import br.fgv.fgv.activity.adapter.GalleryAdapter;
import br.fgv.fgv.activity.adapter.GallerySpaceDecorator;
import br.fgv.fgv.activity.enumerated.ApplicationType;
import br.fgv.fgv.activity.enumerated.ProductType;
import br.fgv.fgv.activity.event.OnDownloadComplete;
import br.fgv.fgv.activity.listener.Loadable;
import br.fgv.fgv.activity.listener.OnLoadErrorListener;
import br.fgv.fgv.activity.runnable.DownloadUpdateRunnable;
import br.fgv.fgv.model.Author;
import br.fgv.fgv.model.Category;
import br.fgv.fgv.model.Image;
import br.fgv.fgv.model.Language;
import br.fgv.fgv.model.Product;
import br.fgv.fgv.util.CatalogDaoUtils;
import br.fgv.fgv.util.ColorUtils;
import br.fgv.fgv.util.DownloadHelper;
import br.fgv.fgv.util.FGVDownloadManager;
import br.fgv.fgv.util.JSONHelper;
import br.fgv.fgv.util.MixPanelHelper;
import br.fgv.fgv.util.PermissionHelper;
import br.fgv.fgv.util.Utils;
import br.fgv.fgv.view.FGVButton;
import br.fgv.fgv.webservice.FGVService;

import butterknife.BindView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.JsonElement;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import me.zhanghai.android.materialprogressbar.HorizontalProgressDrawable;
import me.zhanghai.android.materialprogressbar.IndeterminateProgressDrawable;

import org.apache.commons.compress.archivers.ArchiveException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements the loading and error callbacks through setLoading and onError, which switch between
 * the content, the spinner and the error layout.
 */
public class ProductDetailActivity extends BaseActivity implements Loadable, OnLoadErrorListener {
    public static final String TAG = ProductDetailActivity.class.getSimpleName();
    /**
     * Intent extras: either a parceled product or an id plus a ProductType; onCreate checks the
     * parceled product first.
     */
    public static final String EXTRA_PRODUCT    = "extra_product"   ;
    public static final String EXTRA_PRODUCT_ID   = "extra_product_id";
    public static final String EXTRA_PRODUCT_TYPE = "extra_product_type";
    /**
     * onEvent uses this string as the whole preference key, so each completed download writes over
     * the same stored version.
     */
    public static final String PREFS_KEY_PRODUCT ="pref_key_product_";
    public static final String PREFS_PRODUCT = "prefs_product";

    /**
     * Keys for the values onSaveInstanceState writes and onRestoreInstanceState reads back.
     */
    public static final String KEY_PRODUCT                 = "product"        ;
    public static final String KEY_PRODUCT_INSTALLED       = "product_installed";
    public static final String KEY_HAS_INFO_TO_SHOW        = "has_info_to_show";
    public static final String KEY_CONTRAST_COLOR          = "contrast_color";
    public static final String KEY_FILE_NAME               = "file_name";

    @BindView(R.id.product_detail_parent_header)
    ViewGroup                           mHeader                     ;
    @BindView(R.id.product_detail_iv_image_discontinued)
    ImageView mImageDiscontinued;
    @BindView(R.id.product_detail_iv_image)
    ImageView                           mImage                      ;
    @BindView(R.id.product_detail_tv_name)
    TextView                            mName                       ;
    @BindView(R.id.product_detail_tv_description)
    TextView                            mDescription                ;
    @BindView(R.id.product_detail_tv_edition)
    TextView mEdition;
    @BindView(R.id.product_detail_btn_action)
    FGVButton                           mAction                     ;
    @BindView(R.id.product_detail_btn_delete)
    FGVButton                           mDelete                     ;
    @BindView(R.id.product_detail_pb_cancel)
    ImageView                           mCancel                   ;
    @BindView(R.id.product_detail_btn_update)
    TextView                            mUpdate                     ;
    @BindView(R.id.product_detail_tv_information)
    TextView                            mTitleInformation           ;
    @BindView(R.id.product_detail_lbl_screens)
    TextView                            mScreenLabel                ;
    @BindView(R.id.product_detail_rv_gallery)
    RecyclerView                        mGallery                    ;
    @BindView(R.id.product_ll_content)
    ViewGroup                           mContent                    ;
    @BindView(R.id.loading_progress_wheel)
    ProgressBar                         mLoading                    ;
    @BindView(R.id.error_tv_text)
    TextView                            mError                      ;
    @BindView(R.id.error_ll_error)
    LinearLayout                        mErrorLayout                ;
    @BindView(R.id.product_detail_tv_version)
    TextView                            mVersion                    ;
    @BindView(R.id.product_detail_tv_size)
    TextView                            mSize                       ;
    @BindView(R.id.product_detail_tv_publisher)
    TextView                            mPublisher                  ;
    @BindView(R.id.product_detail_tv_publication_date)
    TextView                            mPublicationDate            ;
    @BindView(R.id.product_detail_tv_pages)
    TextView                            mPages                      ;
    @BindView(R.id.product_detail_tv_category)
    TextView                            mCategory                   ;
    @BindView(R.id.product_detail_tv_language)
    TextView                            mLanguage                   ;
    @BindView(R.id.product_detail_tv_authors)
    TextView                            mAuthors                    ;
    @BindView(R.id.product_detail_pb_progress)
    ProgressBar mProgress;
    @BindView(R.id.product_detail_pb_content)
    ViewGroup mProgressContent;
    @BindView(R.id.product_detail_size_parent)
    LinearLayout                        mParentSize;
    @BindView(R.id.product_detail_publisher_parent)
    LinearLayout                        mParentPublisher;
    @BindView(R.id.product_detail_publication_date_parent)
    LinearLayout                        mParentPublicationDate;
    @BindView(R.id.product_detail_pages_parent)
    LinearLayout                        mParentPages;
    @BindView(R.id.product_detail_category_parent)
    LinearLayout                        mParentCategory;
    @BindView(R.id.product_detail_language_parent)
    LinearLayout                        mParentLanguage;
    @BindView(R.id.product_detail_authors_parent)
    LinearLayout                        mParentAuthors;
    @BindView(R.id.product_detail_version_parent)
    LinearLayout mParentVersion;
    @BindView(R.id.product_detail_edition_parent)
    LinearLayout mParentEdition;

    /**
     * Progress tracker for the current download, given to DownloadUpdateRunnable or
     * DownloadHelper; onStop stops it and drops the reference.
     */
    private DownloadUpdateRunnable.DownloadInfo mDownloadInfo;

    /**
     * Product as the service returns it; null from the end of onCreate until the service callback
     * or handleError sets it, and onResume renders nothing while it is null.
     */
    private Product mProduct            ;
    private String  idProduct           ;
    private String  mFileName           ;
    /**
     * Locally saved record of the product; when none exists it is set to the same object as
     * mProduct, so later code can read it without a null check.
     */
    private Product mProductInstalled   ;

    private boolean             hasInfoToShow   = false;
    /**
     * Contrast color picked from the header color in setProductInfo; stays 0 when the product has
     * no color.
     */
    private int                 mContrastColor  = 0;
    private GalleryAdapter      mAdapter        ;
    private MixPanelHelper mMixpanelHelper      ;
    /**
     * Built when the field is initialized, with this activity as its argument.
     */
    private PermissionHelper    mPermission     = new PermissionHelper(this);
    private SharedPreferences preferencesProduct;
    /**
     * Set when the remote and saved versions differ and cleared by initDownload; only together
     * with isUpdateRequired does it make the action button show the update prompt.
     */
    private boolean updateAvailable = false;

    @Override
    protected int getContentView() {
        return R.layout.activity_product_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMixpanelHelper = new MixPanelHelper(this);

        // A parceled product only supplies the id and type here; its data is dropped at the
        // mProduct = null line below and fetched again.
        mProduct = getIntent().getParcelableExtra(EXTRA_PRODUCT);

        ProductType type;

        if(mProduct == null){
            idProduct = getIntent().getStringExtra(EXTRA_PRODUCT_ID);
            type = (ProductType) getIntent().getSerializableExtra(EXTRA_PRODUCT_TYPE);

            // getProductFromService returns without sending a request when the id is empty or the
            // type is null.
            getProductFromService(idProduct, type);
        }else{
            idProduct = mProduct.getId();
            type = mProduct.getType();
            getProductFromService(idProduct, type);
        }

        // May be null when the product has never been saved on the device.
        mProductInstalled = CatalogDaoUtils.getProductDownloadedWithIntegration(this, idProduct);

        if(mProductInstalled != null && mProductInstalled.isDiscontinued()){
            showDiscontinued();
        }

        // Clearing mProduct makes every render wait for fresh service data, because onResume
        // renders only when mProduct is non-null.
        mProduct = null;
        if(mProductInstalled != null) sendMixpanelStats(mProductInstalled);

        setupActionBar();

        // Content stays hidden until the callback or handleError calls setLoading(false), so the
        // buttons that read mProduct cannot be tapped before then.
        setLoading(true);

        // Screenshots scroll horizontally, with a fixed gap from R.dimen.gallery_space between
        // items.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mGallery.setLayoutManager(layoutManager);
        mGallery.setItemAnimator(new DefaultItemAnimator());
        mAdapter = new GalleryAdapter(type);
        mGallery.setAdapter(mAdapter);
        mGallery.addItemDecoration(new GallerySpaceDecorator((int) getResources().getDimension(R.dimen.gallery_space)));
        mLoading.setIndeterminateDrawable(new IndeterminateProgressDrawable(this));
        // Registration comes after preferencesProduct is set because onEvent writes to those
        // preferences.
        preferencesProduct = getSharedPreferences(PREFS_PRODUCT, MODE_PRIVATE);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onRestoreInstanceState runs before onResume, so a restored product is shown at once
        // while the request from onCreate is still pending; routineForApk first syncs APK state
        // with what is installed on the device.
        if(mProduct != null){
            routineForApk();
            setProductInfo();
            setLoading(false);
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        // A download id of 0 means no download is recorded for this product; any other id gets a
        // progress runnable tied to mProgress and shows the progress row.
        long downloadId = CatalogDaoUtils.getIdDownloadFromProduct(this, idProduct);

        if(downloadId != 0){
            mDownloadInfo = new DownloadUpdateRunnable.DownloadInfo(this, mProgress, downloadId);

            FGVDownloadManager.getInstance().add(new DownloadUpdateRunnable(mDownloadInfo));
            if(mProgressContent != null){
                mProgressContent.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops progress updates to this screen's bar while it is not visible; onStart attaches a
        // new tracker if the download is still recorded.
        if(mDownloadInfo != null){
            mDownloadInfo.setDownloading(false);
            mDownloadInfo = null;
        }
    }

    @Override
    protected void onDestroy(){
        // Unregistering before super.onDestroy stops EventBus from delivering events to a
        // destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mProduct may still be null here if the service has not answered yet; the restored null
        // then leaves onResume with nothing to render.
        outState.putParcelable(KEY_PRODUCT, mProduct);
        outState.putParcelable(KEY_PRODUCT_INSTALLED, mProductInstalled);
        outState.putBoolean(KEY_HAS_INFO_TO_SHOW, hasInfoToShow);
        outState.putInt(KEY_CONTRAST_COLOR, mContrastColor);
        outState.putString(KEY_FILE_NAME, mFileName);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mProduct = savedInstanceState.getParcelable(KEY_PRODUCT);
        mProductInstalled = savedInstanceState.getParcelable(KEY_PRODUCT_INSTALLED);
        hasInfoToShow = savedInstanceState.getBoolean(KEY_HAS_INFO_TO_SHOW);
        mContrastColor = savedInstanceState.getInt(KEY_CONTRAST_COLOR);
        mFileName = savedInstanceState.getString(KEY_FILE_NAME);
    }

    private void setupActionBar() {
        // The toolbar back arrow acts like the system back button.
        mToolbar.setNavigationIcon(R.drawable.ic_action_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * A null or empty list hides both the screenshots label and the list; otherwise the adapter
     * gets the links and both are shown.
     */
    private void setupGallery(ArrayList<Image> links){
        if(links == null || links.size() == 0){
            mScreenLabel.setVisibility(View.GONE);
            mGallery.setVisibility(View.GONE);
        }else{
            mAdapter.setLinkList(links);
            mScreenLabel.setVisibility(View.VISIBLE);
            mGallery.setVisibility(View.VISIBLE);
        }
    }

    /**
     * EventBus calls this by the method name onEvent. An event for a different product is ignored;
     * when the event or the screen has no product yet, the id check is skipped and only the
     * progress row is hidden. A match makes the finished product the saved one and records its
     * version.
     */
    public void onEvent(OnDownloadComplete event){
        if(event.getProduct() != null && mProduct != null){
            if(!event.getProduct().getId().equals(mProduct.getId()))
                return;
            mProduct = event.getProduct();
            mProductInstalled = mProduct;
            preferencesProduct.edit().putString(PREFS_KEY_PRODUCT, mProduct.getVersion()).apply();
        }

        if(mProgressContent != null){
            // Posting to the view queues the UI change on the main thread, whatever thread
            // delivered the event.
            mProgressContent.post(new Runnable() {
                @Override
                public void run() {
                    // While details are loading mProduct is null; the button is then set when they
                    // arrive.
                    if(mProductInstalled != null && mProduct != null){
                        setButtonText(mProductInstalled);
                    }
                    mProgressContent.setVisibility(View.GONE);
                    mAction.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Asks the service for one product as a single (id, type value) pair. On success the product
     * is parsed and rendered, and the block after the if/else then compares versions, syncs the
     * discontinued flag and renders again, so a good response renders twice. A failed response or
     * a network failure goes to handleError, which picks what to show.
     */
    private void getProductFromService(String productId, ProductType type) {
        if(TextUtils.isEmpty(productId) || type == null) return;

        Callback<JsonElement> callback = new Callback<JsonElement>() {
            @Override
            public void success(JsonElement result, Response response) {
                if (Utils.isResponseSuccessful(result)) {
                    mProduct = JSONHelper.getProduct(result);
                    // A successful response that still parses to no product falls back to the
                    // saved record, or shows the server error when there is none.
                    if(mProduct == null){
                        if(mProductInstalled == null){
                            // The return skips the version check below, which needs a product.
                            onError(getString(R.string.msg_connection_error_server));
                            return;
                        }else{
                            mProduct = mProductInstalled;
                        }
                    }

                    // The first fetch of a product that was never saved uses the remote copy as
                    // the saved one, so the version comparison below sees equal versions.
                    if (mProductInstalled == null) {
                        mProductInstalled = mProduct;
                        sendMixpanelStats(mProductInstalled);
                    }
                    routineForApk();
                    setProductInfo();
                    setLoading(false);
                } else {
                    // handleError may set mProduct from the saved record, in which case the code
                    // below still runs.
                    handleError();
                }

                // nothing to compare when neither a remote nor an installed product is known
                if (mProduct == null) {
                    return;
                }

                if (mProductInstalled == null) {
                    mProductInstalled = mProduct;
                    sendMixpanelStats(mProductInstalled);
                }
                // Example: remote version "2.0" and saved "1.0" set updateAvailable; a null on
                // either side leaves it unchanged.
                if (mProduct.getVersion() != null && mProductInstalled.getVersion() != null && !mProduct.getVersion().equals(mProductInstalled.getVersion())) {
                    updateAvailable = true;
                }
                // The service's discontinued flag is copied into the saved record and written to
                // local storage, so the next onCreate can show the discontinued state before any
                // network reply.
                if (mProductInstalled.isDiscontinued() != mProduct.isDiscontinued()) {
                    mProductInstalled.setDiscontinued(mProduct.isDiscontinued());
                    CatalogDaoUtils.saveProductDownloaded(ProductDetailActivity.this, mProductInstalled);
                }
                routineForApk();
                setProductInfo();
                setLoading(false);
            }

            @Override
            public void failure(RetrofitError error) {
                handleError();
            }
        };

        ArrayList<Pair<String, String>> request = new ArrayList<>();
        // The type goes as the string form of its numeric value.
        request.add(new Pair<>(productId, String.valueOf(type.getValue())));

        FGVService.getInstance(this).applicationDetailList(request, callback);
    }

    /**
     * With neither a remote nor a saved product the error layout is shown. Otherwise the saved
     * record takes priority; the last branch covers a remote product with no saved record and
     * mirrors it so both fields are set.
     */
    private void handleError(){
        if(mProduct == null && mProductInstalled == null){
            onError(getString(R.string.msg_connection_error_server));
            return;
        }else if(mProductInstalled != null){
            mProduct = mProductInstalled;
            setProductInfo();
            setLoading(false);
        }else{
            mProductInstalled = mProduct;
            setProductInfo();
            setLoading(false);
        }

    }

    /**
     * Applications report the installed app's version, then the catalog version, or null;
     * publications report their edition. Other product types send nothing.
     */
    private void sendMixpanelStats(Product product) {

        if (product != null) {
            // Within each case label the enum constant needs no ProductType prefix, as Java
            // requires.
            switch (product.getType()) {
                case APPLICATION:
                    String versionApp = null;

                    if (product.getVersionInstalledApp() != null) versionApp = product.getVersionInstalledApp();
                    else if (product.getVersion() != null) versionApp = product.getVersion();

                    mMixpanelHelper.trackApplicationAccess(product.getName(), versionApp, product.getSubtype());
                    break;

                case PUBLICATION:
                    mMixpanelHelper.trackPublicationAccess(product.getName(), product.getEdition(), product.getSubtype());
                    break;
            }
        }
    }

    /**
     * Only APK applications are affected; installed state is checked on the device by store URL. A
     * saved record whose app is no longer installed is deleted, and an app installed while no
     * record exists gets a new record and becomes mProductInstalled.
     */
    private void routineForApk(){
        if(mProduct != null && mProduct.getType() == ProductType.APPLICATION && mProduct.getSubtype() == ApplicationType.APK.getValue()){
            if(CatalogDaoUtils.getProductDownloaded(this, mProduct.getId()) != null){
                if(!CatalogDaoUtils.isInstalled(this, mProduct.getStoreUrl())){
                    CatalogDaoUtils.deleteProductDownloaded(this, mProduct.getId());
                    mProduct.setIsInstalled(false);
                }
            }else{
                if(CatalogDaoUtils.isInstalled(this, mProduct.getStoreUrl())){
                    mProduct.setIsInstalled(true);
                    mProductInstalled = mProduct;
                    CatalogDaoUtils.saveProductDownloaded(this, mProductInstalled);

                }
            }
        }
    }

    /**
     * Darkens the product color by 5 on each channel that is at least 5. Example: "#3366CC" gives
     * 51, 102, 204 and returns 46, 97, 199, that is #2E61C7; a channel of 3 stays 3. Color.rgb
     * makes the result opaque, dropping any alpha. A string Color.parseColor rejects falls back to
     * the primary color.
     */
    private int getFGVBgDarker(String color) {
        try {
            int colorNormal = Color.parseColor(color);
            float r, g, b, amount;

            r = (colorNormal >> 16) & 0xFF;
            g = (colorNormal >> 8) & 0xFF;
            b = colorNormal & 0xFF;

            amount = 5;
            if (r >= amount) r -= amount;
            if (g >= amount) g -= amount;
            if (b >= amount) b -= amount;

            return Color.rgb((int)r, (int)g, (int)b);
        } catch (IllegalArgumentException ex) {
            return getResources().getColor(R.color.primary);
        }
    }

    /**
     * Renders only when the product has an id and, for publications, a file URL; otherwise the
     * views stay as they were.
     */
    private void setProductInfo() {
        if (mProduct != null && !TextUtils.isEmpty(mProduct.getId()) &&
           (mProduct.getType() != ProductType.PUBLICATION || !TextUtils.isEmpty(mProduct.getFileUrl()))) {

            int placeholderImage = 0;

            if (!TextUtils.isEmpty(mProduct.getColor())) {
                // Colors stored without a leading '#' get one so Color.parseColor accepts them.
                int productColor = getFGVBgDarker(mProduct.getColor().contains("#") ? mProduct.getColor() : "#" + mProduct.getColor());

                mHeader.setBackgroundColor(productColor);
                mToolbar.setBackgroundColor(productColor);
                mContrastColor = ColorUtils.contrastColor(productColor);
                // mutate() gives the icon its own drawable state, so the tint does not reach other
                // users of the same drawable resource.
                mToolbar.getNavigationIcon().mutate().setColorFilter(mContrastColor, PorterDuff.Mode.MULTIPLY);

                ImageView toolbarImage = (ImageView) mToolbar.findViewById(R.id.toolbar_logo);
                toolbarImage.getDrawable().mutate().setColorFilter(mContrastColor, PorterDuff.Mode.MULTIPLY);

                mName.setTextColor(mContrastColor);
                mAction.setButtonColor(mContrastColor);
                mAction.setTextColor(mContrastColor);
                mDelete.setButtonColor(mContrastColor);
                mDelete.setTextColor(mContrastColor);
                mCancel.setColorFilter(mContrastColor);
                mUpdate.setTextColor(mContrastColor);
                HorizontalProgressDrawable drawableBar = new HorizontalProgressDrawable(this);
                drawableBar.setTint(mContrastColor);
                mProgress.setProgressDrawable(drawableBar);
                // Rebuilds the options menu so it matches the recolored toolbar.
                supportInvalidateOptionsMenu();
            }

            // Any other type keeps placeholder 0, meaning no placeholder image.
            switch (mProduct.getType()) {
                case APPLICATION:
                    placeholderImage = R.drawable.img_application;
                    break;

                case PUBLICATION:
                    placeholderImage = R.drawable.img_publication;
                    break;
            }
            try {
                // The image URL is relative to the endpoint saved in preferences, or to the build
                // default when none is saved.
                SharedPreferences preferences = getSharedPreferences(FGVService.PREFS_ENDPOINT, MODE_PRIVATE);
                String endpoint = preferences.getString(FGVService.PREFS_KEY_ENDPOINT, BuildConfig.URL_ENDPOINT);
                // Glide throws IllegalArgumentException when a load starts for a destroyed
                // activity, which the catch below absorbs.
                Glide.with(this)
                     .load(endpoint + mProduct.getImageUrl())
                     .diskCacheStrategy(DiskCacheStrategy.ALL)
                     .error(placeholderImage)
                     .placeholder(placeholderImage)
                     .into(mImage);
            } catch (IllegalArgumentException e) {
                //ignoring
            }

            mName.setText(mProduct.getName());
            mDescription.setText(mProduct.getDescription());

            ArrayList<Image> galleryList = new ArrayList<>(mProduct.getImageList());
            setupGallery(galleryList);
            // The button reflects the saved record, while the screen data comes from mProduct.
            setButtonText(mProductInstalled);

            boolean showInformation = false;

            // Publications show an edition and applications show a version; the other row is
            // hidden, and both are hidden when the value is empty.
            switch (mProduct.getType()) {
                case PUBLICATION:
                    if (TextUtils.isEmpty(mProduct.getEdition())) {
                        mParentEdition.setVisibility(View.GONE);
                        mParentVersion.setVisibility(View.GONE);
                    } else {
                        mParentVersion.setVisibility(View.GONE);
                        mEdition.setText(mProduct.getEdition());
                        showInformation = true;
                    }
                    break;
                case APPLICATION:
                    if (TextUtils.isEmpty(mProduct.getVersion())) {
                        mParentVersion.setVisibility(View.GONE);
                        mParentEdition.setVisibility(View.GONE);
                    } else {
                        mParentEdition.setVisibility(View.GONE);
                        mVersion.setText(mProduct.getVersion());
                        showInformation = true;
                    }
                    break;
            }

            if (TextUtils.isEmpty(mProduct.getSize())) {
                mParentSize.setVisibility(View.GONE);
            } else {
                mSize.setText(mProduct.getSize());
                showInformation = true;
            }

            if (TextUtils.isEmpty(mProduct.getPublisher())) {
                mParentPublisher.setVisibility(View.GONE);
            } else {
                mPublisher.setText(mProduct.getPublisher());
                showInformation = true;
            }

            if (TextUtils.isEmpty(mProduct.getPublicationDateFormatted())) {
                mParentPublicationDate.setVisibility(View.GONE);
            } else {
                mPublicationDate.setText(mProduct.getPublicationDateFormatted());
                showInformation = true;
            }

            if (TextUtils.isEmpty(mProduct.getPages())) {
                mParentPages.setVisibility(View.GONE);
            } else {
                mPages.setText(mProduct.getPages());
                showInformation = true;
            }

            if (mProduct.getCategoryList() == null || mProduct.getCategoryList().size() == 0) {
                mParentCategory.setVisibility(View.GONE);
            } else {
                // Joins the names with commas and " e " before the last. Example: A, B, C gives
                // "A, " then "A, B, "; at C the trailing ", " is cut and " e C" added, giving "A,
                // B e C". A single name is used as it is.
                StringBuilder categoryBuilder = new StringBuilder();
                for(Iterator<Category> categoryIterator = mProduct.getCategoryList().iterator(); categoryIterator.hasNext();) {
                    Category category = categoryIterator.next();
                    if (categoryIterator.hasNext()) {
                        categoryBuilder.append(category.getName()).append(", ");
                    } else {
                        if (mProduct.getCategoryList().size() > 1) {
                            categoryBuilder = new StringBuilder(categoryBuilder.substring(0, categoryBuilder.length() - 2));
                            categoryBuilder.append(" e ").append(category.getName());
                        } else {
                            categoryBuilder.append(category.getName());
                        }
                    }
                }
                mCategory.setText(categoryBuilder.toString());
                showInformation = true;
            }

            if (mProduct.getLanguageList() == null || mProduct.getLanguageList().size() == 0) {
                mParentLanguage.setVisibility(View.GONE);
            } else {
                // Languages follow the same joining rule as categories, for example "X e Y" for
                // two.
                String languageBuilder = "";
                for (Iterator<Language> languageIterator = mProduct.getLanguageList().iterator(); languageIterator.hasNext();) {
                    Language language = languageIterator.next();
                    if (languageIterator.hasNext()) {
                        languageBuilder += language.getName() + ", ";
                    } else {
                        if (mProduct.getLanguageList().size() > 1) {
                            languageBuilder = languageBuilder.substring(0, languageBuilder.length() - 2) + " e " + language.getName();
                        } else {
                            languageBuilder += language.getName();
                        }
                    }
                }
                mLanguage.setText(languageBuilder);
                showInformation = true;
            }

            if (mProduct.getAuthorList() == null || mProduct.getAuthorList().size() == 0) {
                mParentAuthors.setVisibility(View.GONE);
            } else {
                // Authors are joined the same way as categories and languages.
                String authorBuilder = "";
                for (Iterator<Author> authorIterator = mProduct.getAuthorList().iterator(); authorIterator.hasNext();) {
                    Author author = authorIterator.next();
                    if (authorIterator.hasNext()) {
                        authorBuilder += author.getName() + ", ";
                    } else {
                        if (mProduct.getAuthorList().size() > 1) {
                            authorBuilder = authorBuilder.substring(0, authorBuilder.length() - 2) + " e " + author.getName();
                        } else {
                            authorBuilder += author.getName();
                        }
                    }
                }
                mAuthors.setText(authorBuilder);
                showInformation = true;
            }

            // The information heading shows only when at least one row above was filled.
            if (showInformation) {
                mTitleInformation.setVisibility(View.VISIBLE);
            } else {
                mTitleInformation.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A product locked for update always gets the update prompt. Applications saved locally are
     * opened, unless an update is both required and available. Unsaved ones need internet: APKs go
     * to the store URL, links are marked saved and opened, and any other subtype downloads a file
     * after the write permission check. Publications open when available and saved, download when
     * available and unsaved, and when not available are marked saved and opened through their file
     * URL.
     */
    @OnClick(R.id.product_detail_btn_action)
    protected void onActionClick() {
        if (!mProduct.isLockProductForUpdate()) {
            switch (mProduct.getType()) {
                case APPLICATION:
                    // Saved state comes from local storage, not from the isInstalled flag on the
                    // product.
                    if (CatalogDaoUtils.getProductDownloaded(ProductDetailActivity.this, mProduct.getId()) != null) {
                        try {
                            if (mProduct.isUpdateRequired() && updateAvailable) {
                                alertUpdateRequired();
                            } else {
                                CatalogDaoUtils.openApplication(ProductDetailActivity.this, mProductInstalled);
                            }
                        } catch (IOException e) {
                            Log.e(TAG, "onActionClick: ", e);
                            showToast(R.string.msg_decompress_error, Toast.LENGTH_LONG);
                        } catch (ArchiveException e) {
                            Log.e(TAG, "onActionClick: ", e);
                            showToast(R.string.msg_decompress_error, Toast.LENGTH_LONG);
                        }
                    } else {
                        if (Utils.isInternetAvailable(ProductDetailActivity.this)) {
                            if (mProduct.getSubtype() == ApplicationType.APK.getValue()) {
                                DownloadHelper.downloadApp(ProductDetailActivity.this, mProduct.getStoreUrl());
                            } else if (mProduct.getSubtype() == ApplicationType.LINK_URL.getValue()) {
                                mProduct.setIsInstalled(true);
                                CatalogDaoUtils.saveProductDownloaded(this, mProduct);
                                CatalogDaoUtils.insertDownloadHistoryWS(this, mProduct.getId(), mProduct.getType().getValue());
                                // Download id -1 marks this event as coming from no
                                // DownloadManager job. EventBus's default mode runs onEvent during
                                // this post, which makes mProductInstalled the same object as
                                // mProduct before the open call below.
                                EventBus.getDefault().post(new OnDownloadComplete(-1, DownloadManager.STATUS_SUCCESSFUL, mProduct));

                                try {
                                    CatalogDaoUtils.openApplication(this, mProductInstalled);
                                } catch (IOException | ArchiveException e) {
                                    Log.e(TAG, "onActionClick: ", e);
                                }
                            } else {
                                if (mProduct.isUpdateRequired() && updateAvailable) {
                                    alertUpdateRequired();
                                } else {
                                    // The progress row replaces the button before the permission
                                    // check, and onRequestPermissionsResult brings the button back
                                    // if permission is refused.
                                    mProgressContent.setVisibility(View.VISIBLE);
                                    mAction.setVisibility(View.GONE);
                                    // When permission must be requested first, initDownload later
                                    // replaces this tracker with a new one.
                                    mDownloadInfo = new DownloadUpdateRunnable.DownloadInfo(ProductDetailActivity.this);
                                    mDownloadInfo.setBar(mProgress);
                                    if (mPermission.checkWritePermission(ProductDetailActivity.this)) {
                                        DownloadHelper.downloadPublication(ProductDetailActivity.this, mProduct.getFileUrl(), mProduct, mDownloadInfo);
                                    } else {
                                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PermissionHelper.REQUEST_WRITE_STORAGE);
                                    }
                                }
                            }
                        } else {
                            showToast(R.string.msg_no_internet_connection, Toast.LENGTH_LONG);
                        }
                    }
                    break;

                case PUBLICATION:

                    // The path and the saved check come from the saved record, which is mProduct
                    // itself when the product was never saved.
                    String openPath = CatalogDaoUtils.getPathToFile(mProductInstalled);
                    boolean isInstalled = CatalogDaoUtils.getProductDownloaded(ProductDetailActivity.this, mProductInstalled.getId()) != null;

                    if (mProduct.isAvailable()) {
                        if (isInstalled) {
                            if (mProduct.isUpdateRequired() && updateAvailable) {
                                alertUpdateRequired();
                            } else {
                                try {
                                    CatalogDaoUtils.openPublication(ProductDetailActivity.this, mProductInstalled, openPath);
                                } catch (IOException e) {
                                    Log.e(TAG, "onActionClick: ", e);
                                    showToast(R.string.msg_decompress_error, Toast.LENGTH_LONG);
                                } catch (ArchiveException e) {
                                    Log.e(TAG, "onActionClick: ", e);
                                    showToast(R.string.msg_decompress_error, Toast.LENGTH_LONG);
                                }
                            }
                        } else {
                            if (Utils.isInternetAvailable(ProductDetailActivity.this)) {
                                mProgressContent.setVisibility(View.VISIBLE);
                                mAction.setVisibility(View.GONE);
                                mDownloadInfo = new DownloadUpdateRunnable.DownloadInfo(ProductDetailActivity.this);
                                mDownloadInfo.setBar(mProgress);
                                if (mPermission.checkWritePermission(ProductDetailActivity.this)) {
                                    initDownload();
                                } else {
                                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PermissionHelper.REQUEST_WRITE_STORAGE);
                                }
                            } else {
                                showToast(R.string.msg_download_no_allowed, Toast.LENGTH_LONG);
                            }
                        }
                    } else {
                        if (Utils.isInternetAvailable(ProductDetailActivity.this)) {
                            // Publications that are not available are recorded as saved before
                            // opening, so the button and delete option treat them as downloaded
                            // afterwards.
                            mProduct.setIsInstalled(true);
                            CatalogDaoUtils.saveProductDownloaded(ProductDetailActivity.this, mProduct);
                            CatalogDaoUtils.openPaidPublication(ProductDetailActivity.this, mProduct.getFileUrl());
                        } else {
                            showToast(R.string.msg_download_no_allowed, Toast.LENGTH_LONG);
                        }
                    }
                    break;
            }
        } else {
            alertUpdateRequired();
        }
    }

    /**
     * Starts the publication download from mProduct's file URL with a new progress tracker, and
     * hides delete and update while it runs. Clearing updateAvailable keeps the update prompt from
     * blocking the next open.
     */
    private void initDownload(){
        mProgressContent.setVisibility(View.VISIBLE);
        mAction.setVisibility(View.GONE);
        mDelete.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the update link's space in the layout.
        mUpdate.setVisibility(View.INVISIBLE);
        mDownloadInfo = new DownloadUpdateRunnable.DownloadInfo(ProductDetailActivity.this);
        mDownloadInfo.setBar(mProgress);
        DownloadHelper.downloadPublication(ProductDetailActivity.this, mProduct.getFileUrl(), mProduct, mDownloadInfo);
        updateAvailable = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The request code REQUEST_WRITE_STORAGE matches every permission request in this class. The download starts only
        // if write permission is now granted; otherwise the action button comes back.
        if(requestCode == PermissionHelper.REQUEST_WRITE_STORAGE && mPermission.checkWritePermission(this)){
            initDownload();
        } else if (requestCode == PermissionHelper.REQUEST_WRITE_STORAGE) {
            mProgressContent.setVisibility(View.GONE);
            mAction.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks for confirmation, using a type-specific ending for the message, before deleting.
     */
    @OnClick(R.id.product_detail_btn_delete)
    protected void onDeleteClick() {
        String title = "";
        switch (mProduct.getType()) {
            case APPLICATION:
                title = " o Aplicativo";
                break;

            case PUBLICATION:
                title = " a Publicação";
                break;
        }

        new MaterialDialog.Builder(this)
                .contentColor(Color.WHITE)
                .backgroundColorRes(R.color.dialog_bg)
                .positiveColorRes(R.color.dialog_btn)
                .negativeColorRes(R.color.dialog_btn)
                .contentColorRes(R.color.dialog_content)
                .btnSelector(R.drawable.selector_btn_dialog)
                .titleColor(getResources().getColor(R.color.dialog_title))
                .title(R.string.msg_confirmation)
                .content(getString(R.string.msg_delete_confirmation) + title + "?")
                .positiveText(R.string.btn_yes)
                .negativeText(R.string.btn_no)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Paid publications, those not marked available, have their own delete
                        // routine.
                        switch (mProduct.getType()) {
                            case APPLICATION:
                                CatalogDaoUtils.deleteApplication(ProductDetailActivity.this, mProduct);
                                break;

                            case PUBLICATION:
                                if (mProduct.isAvailable()) {
                                    CatalogDaoUtils.deletePublication(ProductDetailActivity.this, mProduct);
                                } else {
                                    CatalogDaoUtils.deletePaidPublication(ProductDetailActivity.this, mProduct);
                                }
                                break;
                        }

                        setButtonText(mProduct);

                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        // Closing the screen after deletion leaves no stale product data on view.
                        finish();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                })
                .show();
    }

    /**
     * Removes the DownloadManager job only while it is still running, then forces a button
     * refresh; the flag makes setButtonText skip its download-in-progress check, since the local
     * record may still list the download.
     */
    @OnClick(R.id.product_detail_pb_cancel)
    protected void cancelDownload() {
        long downloadId = CatalogDaoUtils.getIdDownloadFromProduct(this, mProduct.getId());
        if (DownloadHelper.isDownloading(ProductDetailActivity.this, downloadId)) {
            DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            downloadManager.remove(downloadId);
        }
        setButtonText(mProductInstalled, true);
        mProgressContent.setVisibility(View.GONE);
        mAction.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.product_detail_btn_update)
    protected void onUpdateClick(){
        updateProduct();
    }

    /**
     * Removes the saved record first in both branches. APKs are sent to the store and saved again
     * at once as installed; other products download the file after the write permission check.
     * Both branches clear the update lock. Without internet only a toast is shown.
     */
    private void updateProduct() {
        if (Utils.isInternetAvailable(this)) {
            CatalogDaoUtils.deleteApplication(this, mProductInstalled);
            if (mProduct.getSubtype() == ApplicationType.APK.getValue()) {
                DownloadHelper.downloadApp(ProductDetailActivity.this, mProduct.getStoreUrl());
                mProduct.setIsInstalled(true);
                mProduct.setLockProductForUpdate(false);
                CatalogDaoUtils.saveProductDownloaded(ProductDetailActivity.this, mProduct);
            } else {
                // This tracker is replaced by the one initDownload creates when permission is
                // already granted.
                mDownloadInfo = new DownloadUpdateRunnable.DownloadInfo(ProductDetailActivity.this);
                mDownloadInfo.setBar(mProgress);
                mProduct.setLockProductForUpdate(false);
                if (mPermission.checkWritePermission(ProductDetailActivity.this)) {
                    initDownload();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PermissionHelper.REQUEST_WRITE_STORAGE);
                }
            }
        } else {
            Toast.makeText(this, "Conecte-se à internet para realizar a atualização", Toast.LENGTH_LONG).show();
        }
    }

    private void setButtonText(Product product){
        setButtonText(product, false);
    }

    /**
     * Updates the button only when forced by a cancel or when no download is recorded as in
     * progress for the product; && binds tighter than ||, so the product null check applies only
     * to the second case. Discontinued state is read from mProduct, not from the argument.
     */
    private void setButtonText(Product product, boolean isBtnCancelClick){
        if(isBtnCancelClick ||
          (CatalogDaoUtils.getProductDownloading(ProductDetailActivity.this, product.getId()) == null) && product != null){

            if (mProduct.isDiscontinued()) {
                showDiscontinued();
            } else {
                if(product.getType() == ProductType.PUBLICATION){
                    //Publication
                    mAction.setVisibility(View.VISIBLE);

                    // Publications: not available and not downloaded shows Buy; not available and
                    // downloaded shows the buy-download text with Delete; available and downloaded
                    // shows Read with Delete; available and not downloaded shows Download.
                    boolean isDownload = CatalogDaoUtils.getProductDownloaded(ProductDetailActivity.this, product.getId()) != null;

                    if (!product.isAvailable() && !isDownload) {
                        //Btn Buy
                        mAction.setText(getString(R.string.btn_buy));
                        mDelete.setVisibility(View.GONE);
                    } else if (!product.isAvailable() && isDownload) {
                        //Btn Buy Download
                        mAction.setText(getString(R.string.btn_buy_download));
                        mDelete.setVisibility(View.VISIBLE);
                    } else if (product.isAvailable() && isDownload) {
                        //Read Delete
                        mAction.setText(getString(R.string.btn_read));
                        mDelete.setVisibility(View.VISIBLE);
                    } else if (product.isAvailable() && !isDownload) {
                        //Download
                        mAction.setText(getString(R.string.btn_download));
                        mDelete.setVisibility(View.GONE);
                    }
                } else if(product.getType() == ProductType.APPLICATION){
                    //Application
                    mAction.setVisibility(View.VISIBLE);

                    // An application counts as installed when its id is in the list of saved
                    // product ids.
                    boolean isInstalled = CatalogDaoUtils.getProductDownloadedIdList(ProductDetailActivity.this).contains(product.getId());
                    ApplicationType applicationType = ApplicationType.getType(product.getSubtype());

                    // A subtype that maps to no ApplicationType closes the screen unless the
                    // product is saved.
                    if (applicationType == null) {
                        if (isInstalled) {
                            mAction.setText(getString(R.string.btn_open));
                            mDelete.setVisibility(View.VISIBLE);
                        } else finish();
                    } else {
                        switch (applicationType) {
                            case APK:
                                if (isInstalled) {
                                    //Open - Delete
                                    mAction.setText(getString(R.string.btn_open));
                                    mDelete.setVisibility(View.VISIBLE);
                                } else {
                                    if (product.isAvailable()) {
                                        //Install
                                        mAction.setText(getString(R.string.btn_install));
                                        mDelete.setVisibility(View.GONE);
                                    } else {
                                        //Buy
                                        mAction.setText(getString(R.string.btn_buy));
                                        mDelete.setVisibility(View.GONE);
                                    }
                                }
                                break;

                            case LINK_URL:
                                if (isInstalled) {
                                    //Open - Delete
                                    mAction.setText(getString(R.string.btn_access));
                                    mDelete.setVisibility(View.VISIBLE);
                                } else {
                                    //Acessar
                                    mAction.setText(getString(R.string.btn_access_download));
                                    mDelete.setVisibility(View.GONE);
                                }
                                break;

                            case HTML:
                                if (isInstalled) {
                                    //Open - Delete
                                    mAction.setText(getString(R.string.btn_open));
                                    mDelete.setVisibility(View.VISIBLE);
                                } else {
                                    //Install
                                    mAction.setText(getString(R.string.btn_install));
                                    mDelete.setVisibility(View.GONE);
                                }
                                break;
                        }
                    }
                }
            }
            // A product without a version takes mProduct's, so comparing them makes the two equal.
            if(product.getVersion() == null){
                product.setVersion(mProduct.getVersion());
            }
            if(!TextUtils.isEmpty(product.getVersion())){
                // The update link shows only when Utils.versionCompare returns -1 for the
                // argument's version against mProduct's; an empty version leaves the link as it
                // was.
                if(Utils.versionCompare(product.getVersion(), mProduct.getVersion()) != -1){
                    mUpdate.setVisibility(View.GONE);
                }else{
                    mUpdate.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void setLoading(boolean loading) {
        if (loading) {
            mContent.setVisibility(View.GONE);
            mLoading.setVisibility(View.VISIBLE);
            mErrorLayout.setVisibility(View.GONE);
        } else {
            mContent.setVisibility(View.VISIBLE);
            mLoading.setVisibility(View.GONE);
            mErrorLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onError(String message) {
        mContent.setVisibility(View.GONE);
        mLoading.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.VISIBLE);
        mError.setText(message);
    }

    /**
     * Prompts for an update; confirming calls updateProduct and cancelling only dismisses the
     * dialog.
     */
    public void alertUpdateRequired() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
        alertDialogBuilder.setTitle("Atualização");
        alertDialogBuilder.setMessage("Este aplicativo precisa ser atualizado para continuar sendo utilizado.\nDeseja atualizar agora?");
        alertDialogBuilder.setPositiveButton("Atualizar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateProduct();
            }
        });
        alertDialogBuilder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        // Dialog buttons exist only after show(), so they are colored afterwards.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.primary));
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.primary));
    }

    /**
     * Overlays the discontinued image and hides the action button and update link; INVISIBLE keeps
     * their layout space.
     */
    public void showDiscontinued() {
        mImageDiscontinued.setVisibility(View.VISIBLE);
        mAction.setVisibility(View.INVISIBLE);
        mUpdate.setVisibility(View.INVISIBLE);

    }
}
