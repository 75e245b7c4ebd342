/*
 * Shows downloads still in progress as full-width rows above a grid of installed products and
 * default content, and opens a product when it is tapped. Each resume calls resetInfo. That starts
 * a background DownloadManager query for pending and running downloads, plus a posted UI-thread
 * load of installed and default products from the local catalog. On the first resume after
 * onCreate it also calls remote services for the application package list and the default content.
 * Their callbacks save results to the catalog, rebuild the installed list and push it to the
 * shared DownloadListAdapter. EventBus events for finished downloads and new app versions update
 * the same shared lists in place.
 */
package br.fgv.fgv.activity;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.fgv.fgv.R;
import br.fgv.fgv.activity.adapter.DownloadListAdapter;
import br.fgv.fgv.activity.adapter.MainListDecoration;
import br.fgv.fgv.activity.enumerated.ProductType;
import br.fgv.fgv.activity.event.OnDownloadComplete;
import br.fgv.fgv.activity.event.OnNewVersionApp;
import br.fgv.fgv.activity.listener.Loadable;
import br.fgv.fgv.activity.listener.OnLoadErrorListener;
import br.fgv.fgv.model.Product;
import br.fgv.fgv.util.CatalogDaoUtils;
import br.fgv.fgv.util.DownloadHelper;
import br.fgv.fgv.util.GcmUtil;
import br.fgv.fgv.util.JSONHelper;
import br.fgv.fgv.util.Utils;
import br.fgv.fgv.webservice.FGVService;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.JsonElement;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.LifecycleCallback;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.zhanghai.android.materialprogressbar.IndeterminateProgressDrawable;

import org.apache.commons.compress.archivers.ArchiveException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements Loadable and OnLoadErrorListener through setLoading and onError, which switch the
 * screen between the recycler, the progress wheel and the error layout.
 */
@SuppressWarnings("UnusedDeclaration")
public class DownloadedListFragment extends BaseFragment implements Loadable, OnLoadErrorListener {

    private static final String TAG = DownloadedListFragment.class.getSimpleName();
    @BindView(R.id.downloaded_recycler_title) TextView mTitleInProgress;
    @BindView(R.id.downloaded_recycler_parent) LinearLayout mRecyclerParent;
    @BindView(R.id.downloaded_recycler) RecyclerView mRecycler;
    @BindView(R.id.loading_progress_wheel) ProgressBar mLoading;
    @BindView(R.id.error_ll_error) LinearLayout mErrorLayout;
    @BindView(R.id.error_tv_text) TextView mError;
    @BindView(R.id.error_iv_logo) ImageView mLogoImage;
    private DownloadListAdapter mAdapter;
    /**
     * Products matched to pending or running DownloadManager entries, shown as list rows; replaced
     * as a whole in resetInfo and in the UI-thread post of initDownloadListAsync.
     */
    private ArrayList<Product> mDownloadList = new ArrayList<>();
    /**
     * Default content; removeFromList prunes it in place so it keeps only items whose id is not in
     * the installed list, and it is then appended to mInstalledList.
     */
    private ArrayList<Product> mDefaultList = new ArrayList<>();
    /**
     * Null between a reset and the next load; the event handlers and callbacks check for null
     * before using it.
     */
    private ArrayList<Product> mInstalledList;
    /**
     * True from onCreate until the first resetInfo, so only the first resume after creation passes
     * false and fetches remote data.
     */
    private boolean isFirstCreated = false;
    /**
     * Pairs from the application list reply: the second value is checked with
     * CatalogDaoUtils.isInstalled and the first is collected as a product id.
     */
    private List<Pair<String, String>> mPackageList;
    /**
     * Last product parsed from a remote detail reply; set to null when that request fails.
     */
    private Product productUpdated = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration spans onCreate to onDestroy, so the onEvent handlers can run whenever the
        // fragment exists, not only while it is resumed.
        EventBus.getDefault().register(this);
        // Read by the next onResume, which passes !isFirstCreated to resetInfo and so takes the
        // remote-fetch path once.
        isFirstCreated = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_downloaded_list, container, false);
        ButterKnife.bind(this, view);
        mLoading.setIndeterminateDrawable(new IndeterminateProgressDrawable(getActivity()));

        // Must follow ButterKnife.bind because it uses mRecycler; it also creates mAdapter, which
        // every later async step writes to.
        setupRecyclerView();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Example: the first resume after onCreate calls resetInfo(false) and fetches remote data;
        // a later resume, such as returning from ProductDetailActivity, calls resetInfo(true) and
        // only reloads local data.
        resetInfo(!isFirstCreated);
    }

    /**
     * Discards the download and installed lists and starts both local loads; mDefaultList is not
     * cleared here and keeps its last value until initListAsync reloads it from the catalog.
     */
    public void resetInfo(boolean forceReset) {
        isFirstCreated = false;
        mDownloadList = new ArrayList<>();
        mInstalledList = null;
        mPackageList = null;
        initDownloadListAsync();
        initListAsync();

        //fetches remote data only when forceReset is false
        if (!forceReset) {
            // The loading crouton stays up while the remote requests run and is cancelled by
            // setLoading(false).
            showCrouton();
            getApplicationList();
            getDefaultContent();
        }
    }

    private void showCrouton() {

        // DURATION_INFINITE keeps the crouton until something cancels it, which setLoading(false)
        // does through cancelAllCroutons.
        Configuration configuration = new Configuration.Builder().setDuration(Configuration.DURATION_INFINITE).build();

        Style style = new Style.Builder()
                .setBackgroundColor(R.color.gray_3)
                .setTextColor(R.color.gray_4)
                .setConfiguration(configuration)
                .build();

        // Attached inside mRecyclerParent, so it appears over the list area instead of at the top
        // of the activity.
        Crouton crouton = Crouton.makeText(getActivity(), R.string.msg_loading, style, mRecyclerParent);
        crouton.setLifecycleCallback(new LifecycleCallback() {

            @Override
            public void onDisplayed() {

            }

            @Override
            public void onRemoved() {
                // When this crouton goes away, any others still queued are cancelled too, so none
                // shows after it.
                Crouton.cancelAllCroutons();
            }
        });
        crouton.show();
    }

    private void initListAsync() {
        mRecycler.post(new Runnable() {
            @Override
            public void run() {
                // The post may run after the fragment is detached, when getActivity would return
                // null.
                if (!isAdded()) return;

                mInstalledList = CatalogDaoUtils.getProductDownloadedListWithIntegration(getActivity());

                mDefaultList = CatalogDaoUtils.getDefaultContent(getActivity());

                // Drops from mDefaultList each item whose id is already installed, so the joined
                // grid does not show the same id twice.
                removeFromList(mInstalledList, mDefaultList);

                mInstalledList.addAll(mDefaultList);

                mAdapter.setGridItems(mInstalledList);

                // The empty message appears only when both lists are empty. If the download query
                // has not posted yet, mDownloadList is still the empty list from resetInfo. Its
                // later post calls setLoading(false) when it finds downloads, which hides the
                // error layout again.
                if (!mInstalledList.isEmpty()) {
                    setLoading(false);
                } else if (mDownloadList == null || mDownloadList.isEmpty()) {
                    onError(getString(R.string.msg_no_download_found));
                }
            }
        });
    }

    /**
     * Saves whatever mDefaultList holds when the thread runs; callers prune it first, so items
     * already installed are not saved as default content.
     */
    private void saveDefaultContentAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                CatalogDaoUtils.saveDefaultContent(getActivity(), mDefaultList);
            }
        }).start();
    }

    private void initDownloadListAsync() {

        new Thread(new Runnable() {

            @Override
            public void run() {
                // Checked before getActivity is used on this background thread.
                if (!isAdded()) return;

                // Filled here and handed to mDownloadList on the UI thread, where events change it.
                final ArrayList<Product> downloadList = new ArrayList<>();

                DownloadManager.Query query = new DownloadManager.Query();
                DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

                //only pending and running downloads
                query.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING);

                // Query the download manager about downloads that have been requested.
                Cursor cursor = downloadManager.query(query);

                // moveToFirst returns false on an empty cursor, leaving downloadList empty, and
                // the post below then hides the download icon and title.
                if (cursor.moveToFirst()) {
                    do {

                        //get the download ID to find the matching product
                        long downloadId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                        // Downloads with no matching product in the catalog are skipped.
                        Product product = CatalogDaoUtils.getProductFromIdDownload(getActivity(), downloadId);

                        if (product != null) {
                            downloadList.add(product);
                        }

                    } while (cursor.moveToNext());
                }
                cursor.close();

                mRecycler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) return;

                        // Replaced as a whole on the UI thread, where onEvent also edits it,
                        // rather than filled from the worker thread.
                        mDownloadList = downloadList;
                        mAdapter.setListItems(mDownloadList);

                        if (mDownloadList != null && !mDownloadList.isEmpty()
                                && getActivity() != null) {
                            // The download icon and the in-progress title are shown only while at
                            // least one download is listed; the else branch hides both.
                            setLoading(false);
                            ((MainActivity) getActivity()).showIcon(1, android.R.drawable.stat_sys_download);
                            mTitleInProgress.setVisibility(View.VISIBLE);

                        } else {
                            ((MainActivity) getActivity()).hideIcon(1);
                            mTitleInProgress.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }).start();
    }

    private void setupRecyclerView() {
        // Minimum gap between items in pixels; it feeds the item count, the spacing and the
        // dynamic span count below.
        int minSpace = (int) getResources().getDimension(R.dimen.item_product_min_space);
        final int itemsOnScreenWithMargin = getItemsOnScreenWithMargin(minSpace);

        // Three columns is only the starting span count; calcDynamicSpanCount at the end of this
        // method sets it from the device size.
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        mRecycler.setLayoutManager(layoutManager);
        // The decoration receives the computed gap and the number of items that fit in a row, both
        // derived from the screen width.
        mRecycler.addItemDecoration(new MainListDecoration(calculateSpace(minSpace), itemsOnScreenWithMargin));

        mAdapter = new DownloadListAdapter(getActivity());
        mRecycler.setAdapter(mAdapter);

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Download rows span the full row and grid items take one column, so rows of
                // downloads sit above the product grid.
                switch (mAdapter.getItemViewType(position)) {
                    case DownloadListAdapter.TYPE_LIST:
                        return layoutManager.getSpanCount();

                    case DownloadListAdapter.TYPE_GRID:
                        return 1;
                }
                return -1;
            }
        });

        mAdapter.setOnItemClickListener(new DownloadListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final Product product) {

                // Products that are not installed go to the detail screen. Installed ones are
                // checked against the remote version when the internet is available; otherwise
                // they open from stored data.
                if (!product.isInstalled()) {
                    Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
                    intent.putExtra(ProductDetailActivity.EXTRA_PRODUCT, product);
                    startActivity(intent);
                } else {
                    if (getActivity() != null && Utils.isInternetAvailable(getActivity())) {
                        getProductFromRemote(product);
                    } else {
                        openProduct(product);
                    }
                }

            }
        });

        //calcula e seta o numero de colunas de acordo com o tamanho do dispositivo
        Utils.calcDynamicSpanCount(getActivity(), mRecycler, layoutManager, minSpace);
    }

    /**
     * Both choices end here: the positive button opens the detail screen for the product and the
     * negative one only dismisses the dialog.
     */
    private void alertUpdatedRequired(final Product product) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle("Atualização");
        builder.setMessage("Este aplicativo precisa ser atualizado para continuar sendo utilizado.\nDeseja atualizar agora?");
        builder.setPositiveButton("Atualizar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
                intent.putExtra(ProductDetailActivity.EXTRA_PRODUCT, product);
                startActivity(intent);
            }
        });
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        // AlertDialog creates its buttons when shown, so getButton is called after show to
        // recolour them.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.primary));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.primary));
    }

    /**
     * Sends a single (id, type value) pair to the detail service. The reply decides whether the
     * product opens, is blocked by the update alert or is shown as discontinued.
     */
    private void getProductFromRemote(final Product product) {

        Callback<JsonElement> callback = new Callback<JsonElement>() {
            @Override
            public void success(JsonElement jsonElement, Response response) {
                // The reply may arrive after the fragment is detached.
                if (!isAdded()) return;

                // Kept in a field so the failure path can reset it to null.
                productUpdated = JSONHelper.getProduct(jsonElement);

                // A version check needs the parsed product and both versions; if any is missing,
                // the product is opened without updating the stored flags.
                if (productUpdated != null
                        && product.getVersion() != null
                        && productUpdated.getVersion() != null) {

                    // Copies the remote discontinued flag onto the stored product, which is saved
                    // at the end of this callback.
                    if (productUpdated.isDiscontinued()) {
                        product.setDiscontinued(true);
                    } else {
                        product.setDiscontinued(false);
                    }

                    product.setUpdateRequired(productUpdated.isUpdateRequired());

                    // Example: stored version 1.0, remote 1.1 and updateRequired true shows the
                    // alert and locks the product. Equal versions, or a remote that does not
                    // require the update, unlock it and open it.
                    if (!product.getVersion().equals(productUpdated.getVersion()) && productUpdated.isUpdateRequired()) {
                        alertUpdatedRequired(product);
                        product.setLockProductForUpdate(true);

                    } else {
                        //Nova versão opcional
                        product.setLockProductForUpdate(false);

                        // Opens the remote object, whose own discontinued flag openProduct checks
                        // first, so a discontinued remote product still leads to the detail
                        // screen.
                        openProduct(productUpdated);
                    }

                } else {

                    //senão rodar através do banco de dados
                    openProduct(productUpdated != null ? productUpdated : product);
                }

                //Atualiza o objeto após ver se há uma atualização
                CatalogDaoUtils.saveProductDownloaded(getActivity(), product);
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure the product opens from its stored state, including any lock saved by
                // an earlier check.
                if (!isAdded()) return;

                productUpdated = null;

                //senão rodar através do banco de dados
                openProduct(product);
            }
        };

        List<Pair<String, String>> request = new ArrayList<>();
        // The type is sent as the string form of its numeric value.
        request.add(new Pair<>(product.getId(), String.valueOf(product.getType().getValue())));

        FGVService.getInstance(getActivity()).applicationDetailList(request, callback);
    }

    /**
     * Checks in order: discontinued products open the detail screen, locked ones show the update
     * alert, and the rest open by type. A publication that is unavailable or has no downloaded
     * record does nothing, as does a type other than these two.
     */
    private void openProduct(Product product) {

        if (product.isDiscontinued()) {
            Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
            intent.putExtra(ProductDetailActivity.EXTRA_PRODUCT, product);
            startActivity(intent);

        } else if (product.isLockProductForUpdate()) {
            alertUpdatedRequired(product);

        } else {
            switch (product.getType()) {
                case PUBLICATION:

                    String path = CatalogDaoUtils.getPathToFile(product);
                    // Installed means the catalog holds a downloaded record for this id.
                    boolean isInstalled = CatalogDaoUtils.getProductDownloaded(getActivity(), product.getId()) != null;

                    //Only opens products that are available and already downloaded
                    if (product.isAvailable() && isInstalled) {
                        try {
                            CatalogDaoUtils.openPublication(getActivity(), product, path);
                        } catch (IOException e) {
                            Log.e(TAG, "onActionClick: ", e);
                            // IOException and ArchiveException both end in the same decompress
                            // toast after logging.
                            showToast(R.string.msg_decompress_error, Toast.LENGTH_LONG);
                        } catch (ArchiveException e) {
                            Log.e(TAG, "onActionClick: ", e);
                            showToast(R.string.msg_decompress_error, Toast.LENGTH_LONG);
                        }
                    }
                    break;

                case APPLICATION:
                    // Applications only need a downloaded record; availability is not checked for
                    // them.
                    if (CatalogDaoUtils.getProductDownloaded(getActivity(), product.getId()) != null) {
                        try {
                            CatalogDaoUtils.openApplication(getActivity(), product);

                        } catch (IOException e) {
                            Log.e(TAG, "onActionClick: ", e);
                            showToast(R.string.msg_decompress_error, Toast.LENGTH_LONG);

                        } catch (ArchiveException e) {
                            Log.e(TAG, "onActionClick: ", e);
                            showToast(R.string.msg_decompress_error, Toast.LENGTH_LONG);
                        }
                    }
                    break;
            }

        }
    }

    /**
     * Função que atualiza as listas quando um download termina.
     *
     * @param complete Tarefa acabou de ser concluida, seja com sucesso ou não
     */
    public void onEvent(OnDownloadComplete complete) {

        // Events without a product are ignored before any list is touched.
        if (complete.getProduct() == null) {
            return;
        }

        // When getStatusResult returns 1 the installed entry with this id is removed, and the
        // reload below brings it back from the catalog. Otherwise a download error toast is shown.
        // The download row is removed in both cases.
        if (DownloadHelper.getStatusResult(complete.getStatus()) == 1) {
            // Removendo aplicativo que possivel esteja atualizando
            removeFromInstalledList(complete.getProduct().getId());

        } else {
            // Avisando erro no download
            Toast.makeText(getActivity(), R.string.msg_error_downloading, Toast.LENGTH_SHORT).show();
        }

        // Removendo Download concluido da Lista
        removeFromDownloadList(complete.getProduct().getId());

        // Carregando Lista novamente
        mInstalledList = CatalogDaoUtils.getProductDownloadedListWithIntegration(getActivity());

        // Same prune-then-append order as initListAsync, so default items already installed are
        // not shown twice.
        removeFromList(mInstalledList, mDefaultList);
        mInstalledList.addAll(mDefaultList);

        // Both adapter lists are refreshed so the finished download leaves the rows and its
        // product can appear in the grid.
        mAdapter.setListItems(mDownloadList);
        mAdapter.setGridItems(mInstalledList);

        // The download icon and title are hidden once no downloads remain.
        if (mDownloadList == null || mDownloadList.size() == 0) {
            ((MainActivity) getActivity()).hideIcon(1);
            mTitleInProgress.setVisibility(View.GONE);
        }

        // The empty message is shown only when neither downloads nor installed products remain.
        if ((mDownloadList == null || mDownloadList.size() == 0)
                && (mInstalledList == null || mInstalledList.size() == 0)) {
            onError(getString(R.string.msg_no_download_found));
        }
    }

    /**
     * Função que substitui o produto instalado pela nova versão recebida.
     *
     * @param event Evento com o produto na nova versão
     */
    public void onEvent(OnNewVersionApp event) {

        // Events can arrive while the fragment is not attached, or after a reset before the
        // installed list is loaded again.
        if (event.getProduct() == null || !isAdded() || mInstalledList == null) {
            return;
        }

        // Substituindo pelo produto com a nova versão
        for (Product product : mInstalledList) {
            // Only the first product with a matching id is replaced; later duplicates are left as
            // they are.
            if (event.getProduct().getId().equals(product.getId())) {
                // set does not change the list size, so the for-each iterator is not invalidated,
                // and the break ends the loop anyway.
                mInstalledList.set(mInstalledList.indexOf(product), event.getProduct());
                break;
            }
        }

        mAdapter.setGridItems(mInstalledList);
    }

    /**
     * Removes the first product whose id matches. The break exits before the iterator advances
     * again, so the removal through the list does not trigger a ConcurrentModificationException.
     */
    public void removeFromDownloadList(String productId) {

        if (mDownloadList == null) {
            return;
        }

        for (Iterator<Product> iterator = mDownloadList.iterator(); iterator.hasNext(); ) {
            Product product = iterator.next();
            if (product.getId().equals(productId)) {
                mDownloadList.remove(product);
                break;
            }
        }
    }

    /**
     * Same first-match removal as removeFromDownloadList, applied to the installed list; does
     * nothing when that list is not loaded.
     */
    private void removeFromInstalledList(String productId) {
        if (mInstalledList == null) {
            return;
        }

        for (Iterator<Product> iterator = mInstalledList.iterator(); iterator.hasNext(); ) {
            Product product = iterator.next();
            if (product.getId().equals(productId)) {
                mInstalledList.remove(product);
                break;
            }
        }
    }

    private void removeFromList(List<Product> list, String productId) {

        if (list == null) {
            return;
        }

        // Removal goes through the iterator, which is the supported way to remove during
        // iteration.
        for (Iterator<Product> iterator = list.iterator(); iterator.hasNext(); ) {
            Product product = iterator.next();
            if (product.getId().equals(productId)) {
                iterator.remove();
                break;
            }
        }
    }

    /**
     * Items are removed from listToPrune, the second argument, not from listToKeep. Ids are compared,
     * and at most one match is removed for each product in listToKeep. Callers pass (installed,
     * default), so default content already installed is dropped before the two lists are joined.
     */
    private void removeFromList(List<Product> listToKeep, List<Product> listToPrune) {
        if (listToKeep == null || listToPrune == null) {
            return;
        }

        // Example: installed [A, B] and default [B, C] leave default as [C]; after addAll the grid
        // gets [A, B, C].
        for (Product product : listToKeep) {
            for (Iterator<Product> i = listToPrune.iterator(); i.hasNext(); ) {
                Product item = i.next();
                if (product.getId().equals(item.getId())) {
                    i.remove();
                    break;
                }
            }
        }
    }

    /**
     * Counts how many items of item_product_width plus minSpace fit across the screen width.
     * Example: 1080 px wide with 300 px items and a 20 px gap gives 1080 / 320 = 3. An orientation
     * that is neither portrait nor landscape leaves maxWidth at 0 and returns 0.
     */
    private int getItemsOnScreenWithMargin(int minSpace) {
        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);

        float base = getResources().getDimension(R.dimen.item_product_width) + minSpace;
        boolean isPortrait = (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT);
        float maxWidth = 0;                                                                         //largura maxima (px)
        if (isPortrait || getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            maxWidth = size.x;
        }

        return (int) (maxWidth / base);
    }

    /**
     * Computes an even gap so that the items that fit, plus their gaps, fill the screen width. An
     * orientation that is neither portrait nor landscape returns minSpace unchanged.
     */
    private int calculateSpace(int minSpace) {
        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);

        float base = getResources().getDimension(R.dimen.item_product_width);
        float maxWidth = 0;                                                                         //largura maxima (px)
        boolean isPortrait = (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT);
        if (isPortrait || getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            maxWidth = size.x;
        } else {
            return minSpace;
        }

        int itemsInOneLine = (int) (maxWidth / base);
        int itemsInMinLine = itemsInOneLine - 1;

        // If reserving minSpace between the items drops the count, one fewer item is used.
        // Example: 960 px with 320 px items and a 20 px gap gives 3, then (960 - 40) / 320 = 2, so
        // 2 items are used. With 1080 px, 300 px items and a 20 px gap, both give 3 and 3 is kept.
        if (itemsInOneLine != (int) ((maxWidth - itemsInMinLine * minSpace) / base)) {
            itemsInOneLine = itemsInMinLine;
        }

        // n items leave n + 1 gaps, one at each edge. Example: 1080 px with three 300 px items
        // gives (1080 - 900) / 4 = 45 px; the 960 px case with 2 items gives (960 - 640) / 3 = 106
        // px.
        return (int) ((maxWidth - itemsInOneLine * base) / (itemsInOneLine + 1));
    }

    //*****ENVIO DE DOWNLOAD PARA ESTATISTICA*****//

    private void insertDownloadHistoryWS(String id, int type) {

        // The reply is only logged, so nothing on screen depends on this request.
        Callback<JsonElement> callback = new Callback<JsonElement>() {

            @Override
            public void success(JsonElement jsonElement, Response response) {
                Log.i("DownloadHistory", "Done.");
            }

            @Override
            public void failure(RetrofitError error) {
                Log.i("DownloadHistory", "Error.");
            }
        };

        // Sends the product id and numeric type together with the device registration id from
        // GcmUtil.
        FGVService.getInstance(getActivity()).insertDownloadHistory("", id, type, GcmUtil.getRegistrationId(getActivity()), callback);
    }

    //*****WEBSERVICES*****//

    private void getApplicationList() {

        final Callback<JsonElement> callback = new Callback<JsonElement>() {
            @Override
            public void success(JsonElement jsonElement, Response response) {

                if (!isAdded()) return;

                if (Utils.isResponseSuccessful(jsonElement)) {
                    // Each pair whose second value CatalogDaoUtils.isInstalled accepts adds its
                    // first value to the ids whose details are fetched next.
                    mPackageList = JSONHelper.getPackageMap(jsonElement);

                    ArrayList<String> installedIds = new ArrayList<>();
                    for (int i = 0; i < mPackageList.size(); i++) {
                        Pair<String, String> pair = mPackageList.get(i);
                        if (CatalogDaoUtils.isInstalled(getActivity(), pair.second)) {
                            installedIds.add(pair.first);
                        }
                    }

                    // An empty id list sends no request, so the screen then depends only on the
                    // local loads and the default content request.
                    getDetailForInstalled(installedIds);

                } else {
                    showError();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (!isAdded()) return;
                showError();
            }
        };

        // Only the request call is moved to a new thread; the callback is the one built above.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FGVService.getInstance(getActivity()).applicationList(getActivity(), callback);
            }
        }).start();

    }

    /**
     * The empty message is shown only when neither list has anything to display; otherwise the
     * current content stays.
     */
    private void showError() {
        if ((mInstalledList == null || mInstalledList.isEmpty())
                && (mDownloadList == null || mDownloadList.isEmpty())) {
            onError(getString(R.string.msg_no_download_found));
        }
    }

    private void getDefaultContent() {

        Callback<JsonElement> callback = new Callback<JsonElement>() {

            @Override
            public void success(final JsonElement jsonElement, Response response) {
                if (!isAdded()) return;

                if (Utils.isResponseSuccessful(jsonElement)) {
                    // Parsing and catalog reads run on a worker thread, and the adapter update is
                    // posted back through mRecycler.post.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            if (mInstalledList == null) {
                                mInstalledList = new ArrayList<>();
                            }

                            // Each default item is flagged as integration and as default content
                            // before it is pruned, saved and shown.
                            mDefaultList = JSONHelper.getDefaultContentList(jsonElement);
                            for (Product product : mDefaultList) {
                                product.setIsIntegration(true);
                                product.setIsDefaultContent(true);
                            }

                            // The catalog reload replaces the empty list created above, and it is
                            // read before pruning so the prune uses the current installed ids.
                            mInstalledList = CatalogDaoUtils.getProductDownloadedListWithIntegration(getActivity());
                            removeFromList(mInstalledList, mDefaultList);

                            // Started after pruning, so the saved default content excludes items
                            // already installed.
                            saveDefaultContentAsync();

                            mInstalledList.addAll(mDefaultList);

                            mRecycler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isAdded()) return;
                                    mAdapter.setGridItems(mInstalledList);

                                    // An empty result shows the no-download message; otherwise the
                                    // grid replaces the loading state.
                                    if (mInstalledList != null && mInstalledList.isEmpty()) {
                                        onError(getString(R.string.msg_no_download_found));
                                    } else {
                                        setLoading(false);
                                    }
                                }
                            });
                        }
                    }).start();

                } else {
                    // Both a failed response and a network failure fall back to the locally stored
                    // list through handleError.
                    handleError();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (!isAdded()) return;
                handleError();
            }
        };

        FGVService.getInstance(getActivity()).getDefaultContent(getActivity(), callback);
    }

    private void getDetailForInstalled(ArrayList<String> installedIds) {
        Callback<JsonElement> callback = new Callback<JsonElement>() {
            @Override
            public void success(JsonElement jsonElement, Response response) {
                if (!isAdded()) return;

                if (Utils.isResponseSuccessful(jsonElement)) {
                    if (mInstalledList == null) {
                        mInstalledList = new ArrayList<>();
                    }

                    final List<Product> packageList = JSONHelper.getProductList(jsonElement);
                    for (Product product : packageList) {
                        // Each returned product is marked installed and reported to the download
                        // history service, one request per product.
                        product.setIsInstalled(true);
                        insertDownloadHistoryWS(product.getId(), product.getType().getValue());
                    }
                    // Saved before the reload below so that the catalog read includes these
                    // products.
                    CatalogDaoUtils.saveProductDownloadedList(getActivity(), packageList);

                    mInstalledList = CatalogDaoUtils.getProductDownloadedListWithIntegration(getActivity());
                    removeFromList(mInstalledList, mDefaultList);
                    mInstalledList.addAll(mDefaultList);

                    mRecycler.post(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.setGridItems(mInstalledList);

                            if (mInstalledList.isEmpty()) {
                                onError(getString(R.string.msg_no_download_found));
                            } else {
                                setLoading(false);
                            }
                        }
                    });

                } else {
                    handleError();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (!isAdded()) return;

                handleError();
            }
        };

        ArrayList<Pair<String, String>> request = new ArrayList<>();
        for (String id : installedIds) {
            request.add(new Pair<>(id, String.valueOf(ProductType.APPLICATION.getValue())));
        }

        // With no ids, no request is sent and the callback never runs.
        if (!request.isEmpty()) {
            FGVService.getInstance(getActivity()).applicationDetailList(request, callback);
        }
    }

    /**
     * Reads the catalog on the calling thread and posts only the adapter and visibility update to
     * the UI thread.
     */
    private void loadDownloadedList() {
        if (mInstalledList == null) {
            mInstalledList = new ArrayList<>();
        }

        mInstalledList = CatalogDaoUtils.getProductDownloadedListWithIntegration(getActivity());
        removeFromList(mInstalledList, mDefaultList);
        mInstalledList.addAll(mDefaultList);

        mRecycler.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.setGridItems(mInstalledList);

                if (mInstalledList.isEmpty()) {
                    onError(getString(R.string.msg_no_download_found));
                } else {
                    setLoading(false);
                }
            }
        });
    }

    /**
     * The runnable posted by loadDownloadedList runs after this method returns. For a non-empty
     * list, its setLoading(false) hides the error layout shown here.
     */
    private void handleError() {
        loadDownloadedList();

        if (mInstalledList != null && !mInstalledList.isEmpty()) {
            onError(getString(R.string.msg_connection_error_server));
            // Set after onError, because onError always hides the logo.
            mLogoImage.setVisibility(View.VISIBLE);
        } else {
            onError(getString(R.string.msg_no_download_found));
        }
    }

    //*****FUNCOES E OVERRIDES*****//

    @Override
    public void setLoading(boolean loading) {
        // Finishing the load also cancels the loading crouton; both branches hide the error
        // layout.
        if (loading) {
            mRecycler.setVisibility(View.GONE);
            mLoading.setVisibility(View.VISIBLE);
        } else {
            mRecycler.setVisibility(View.VISIBLE);
            mLoading.setVisibility(View.GONE);
            Crouton.cancelAllCroutons();
        }
        mErrorLayout.setVisibility(View.GONE);
    }

    @Override
    public void onError(String message) {
        // Hides the list and the progress wheel and shows only the message; callers that want the
        // logo must show it after this call.
        mRecycler.setVisibility(View.GONE);
        mLoading.setVisibility(View.GONE);
        mErrorLayout.setVisibility(View.VISIBLE);
        mLogoImage.setVisibility(View.GONE);
        mError.setText(message);
    }
}
