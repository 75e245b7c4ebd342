/*
 * Shows a paged grid of catalog products below a banner strip. It fetches pages from FGVService
 * and reconciles each product with the locally stored download and integration records. Search
 * criteria arrive as OnFilterEvent over EventBus and are stored in the m-prefixed filter fields,
 * which later page loads, pull-to-refresh and saved instance state all reuse, while start and
 * previousStart track the next page window. A first-page result that the server flags as unrefined
 * waits behind a confirmation dialog, and declining it restores the earlier criteria and page
 * position. Tapping an installed product first asks the server for its latest details and then
 * opens it, shows its detail screen or asks for an update, while the download menu fetches details
 * before starting a download.
 */
package br.fgv.fgv.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.fgv.fgv.R;
import br.fgv.fgv.activity.adapter.MainAdapter;
import br.fgv.fgv.activity.adapter.MainListDecoration;
import br.fgv.fgv.activity.enumerated.ApplicationType;
import br.fgv.fgv.activity.enumerated.ProductType;
import br.fgv.fgv.activity.event.OnConnectionChanged;
import br.fgv.fgv.activity.event.OnDownloadComplete;
import br.fgv.fgv.activity.event.OnFilterEvent;
import br.fgv.fgv.activity.event.OnShowcaseMenuEvent;
import br.fgv.fgv.activity.listener.EndlessRecyclerOnScrollListener;
import br.fgv.fgv.activity.listener.OnLoadErrorListener;
import br.fgv.fgv.activity.runnable.DownloadUpdateRunnable;
import br.fgv.fgv.model.Banner;
import br.fgv.fgv.model.Product;
import br.fgv.fgv.util.CatalogDaoUtils;
import br.fgv.fgv.util.DownloadHelper;
import br.fgv.fgv.util.JSONHelper;
import br.fgv.fgv.util.PermissionHelper;
import br.fgv.fgv.util.Utils;
import br.fgv.fgv.webservice.FGVService;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonElement;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import me.zhanghai.android.materialprogressbar.IndeterminateProgressDrawable;

import org.apache.commons.compress.archivers.ArchiveException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Receives product and banner results, filter and connection events, and download completion, and
 * serves as the adapter's download-menu handler and the pull-to-refresh listener.
 */
public class ProductListFragment extends BaseFragment implements OnLoadErrorListener,
    SwipeRefreshLayout.OnRefreshListener, MainAdapter.OnDownloadMenuClick {
  private static final String TAG = "ProductListFragment";

  // region Constants
  private static final String KEY_PRODUCT_LIST = "product_list";
  /**
   * Bundle keys under which onSaveInstanceState stores the lists, paging position and filter
   * criteria that onViewStateRestored reads back.
   */
  private static final String KEY_BANNER_LIST = "banner_list";
  private static final String KEY_START = "start";
  private static final String KEY_PREVIOUS_START = "previous_start";
  private static final String KEY_FILTER_NAME = "filter_name";
  private static final String KEY_FILTER_TYPES = "filter_types";
  private static final String KEY_FILTER_FILTERS = "filter_filters";
  private static final String KEY_FILTER_ALPHABETIC = "filter_alphabetic";
  private static final String KEY_FILTER_BY_DATE = "filter_by_date";
  private static final String KEY_PUBLICATION_PAID_ARRAY = "publication_paid_array";

  private static final String KEY_LAYOUT_MANAGER_STATE = "key_layout_manager_state";
  /**
   * Added to start to get the inclusive end of a page window, so a page spans LIMIT + 1 positions:
   * with start 1 the request asks for 1 to 30, and a successful non-refresh load then moves start
   * to 31.
   */
  private static final int LIMIT = 29;
  // endregion

  // region Views
  @BindView(R.id.product_list_recycler_view)
  RecyclerView mRecycler;

  @BindView(R.id.loading_progress_wheel)
  ProgressBar mLoading;

  @BindView(R.id.error_iv_logo)
  ImageView mLogoImage;

  @BindView(R.id.error_ll_error)
  LinearLayout mErrorLayout;

  @BindView(R.id.error_tv_text)
  TextView mError;

  /**
   * Shown only with the empty-result message; hidden again with server and connection errors.
   */
  @BindView(R.id.limpar_button)
  TextView mButtonLimpar;

  @BindView(R.id.product_list_swipe_refresh)
  SwipeRefreshLayout mSwipeLayout;
  // endregion

  private GridLayoutManager mLayoutManager;
  private MainAdapter mAdapter;
  /**
   * Triggers onLoadMore for the next page; this class's result handlers mark it loaded or complete
   * after each request.
   */
  private EndlessRecyclerOnScrollListener mEndlessListener;

  // region Data
  private ArrayList<Product> mProductList = new ArrayList<>();
  private ArrayList<Banner> mBannerList = new ArrayList<>();
  /**
   * 1-based position where the next page request starts; advanced by LIMIT + 1 each time a
   * non-refresh page is accepted, and reset to 1 by a new filter.
   */
  private int start = 1;
  /**
   * Value of start after the last accepted page, copied back into start when an unrefined result
   * is declined.
   */
  private int previousStart = 1;
  /**
   * Stays true until fillProductList reuses a cached banner or product list, and decides whether
   * the spinner stays up after fillProductList.
   */
  private boolean showLoad = true;
  // endregion

  // region Filter
  private String mName = "";
  /**
   * Current type and filter values; isEmptyParams treats empty and null arrays alike as no
   * criterion.
   */
  private String[] mApplication = new String[]{};
  private String[] mFilters = new String[]{};
  private boolean mByDate;
  private boolean mAlphabetic;
  /**
   * Null until a filter supplies it; written to the bundle only when non-null.
   */
  private Integer[] mPublicationPaidArray;
  // endregion

  private PermissionHelper mPermission;
  /**
   * mProduct and mDownloadInfo carry the download chosen in downloadProduct over to initDownload,
   * which may run later from onRequestPermissionsResult after the permission prompt.
   */
  private Product mProduct;
  private DownloadUpdateRunnable.DownloadInfo mDownloadInfo;
  /**
   * Kept so that an unrefined result arriving while this dialog is open is ignored instead of
   * opening a second dialog.
   */
  private MaterialDialog unrefinedDialog;
  /**
   * Set when an accepted result is empty; setLoading then shows the error layout instead of
   * leaving only the grid.
   */
  private boolean hasErrorOnList = false;
  /**
   * Latest server copy fetched by getProductFromRemote, or null after a failed request.
   */
  private Product productUpdated = null;

  public ProductListFragment() {
    this.mPermission = new PermissionHelper(getContext());
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Registers the onEvent methods with the default EventBus until onDestroy unregisters them, so
    // events may arrive while no view exists; the filter and download handlers check isAdded
    // before touching views.
    EventBus.getDefault().register(this);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater,
      ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_product_list, container, false);
    // The BindView fields must be bound before setupRecyclerView and the lines below use them.
    ButterKnife.bind(this, view);

    setupRecyclerView();

    mLoading.setIndeterminateDrawable(new IndeterminateProgressDrawable(getActivity()));

    // NEW_TASK with CLEAR_TASK removes the current back stack, including this fragment's host, and
    // starts MainActivity as the only activity of a new task.
    mButtonLimpar.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        getContext().startActivity(intent);
      }
    });

    // Pull-to-refresh calls onRefresh, which reloads every page already loaded.
    mSwipeLayout.setOnRefreshListener(this);
    mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
        android.R.color.holo_green_light, android.R.color.holo_orange_light,
        android.R.color.holo_red_light);

    return view;
  }

  /**
   * mLayoutManager and mAdapter must exist before the span lookup and listeners below refer to
   * them.
   */
  private void setupRecyclerView() {
    int minSpace = (int) getResources().getDimension(R.dimen.item_product_min_space);
    // Tile count across the screen, given to MainListDecoration together with the gap from
    // calculateSpace.
    int itemsTotal = getItemsOnScreenWithMargin(minSpace);
    // 3 is only the starting span count; calcDynamicSpanCount at the end of this method receives
    // the same manager and the minimum space.
    mLayoutManager = new GridLayoutManager(getActivity(), 3);
    mRecycler.setLayoutManager(mLayoutManager);
    mRecycler.addItemDecoration(new MainListDecoration(calculateSpace(minSpace), itemsTotal));

    mAdapter = new MainAdapter(getActivity());
    mRecycler.setAdapter(mAdapter);

    mEndlessListener = new EndlessRecyclerOnScrollListener(mLayoutManager) {
      @Override
      public void onLoadMore() {
        // Posting to the window handler runs the adapter change after the current scroll callback
        // returns rather than inside it; the next page uses the stored criteria and is not a
        // refresh.
        getActivity().getWindow().getDecorView().getHandler().post(new Runnable() {
          @Override
          public void run() {
            mAdapter.addLoader();
            getProductFromService(mName, mByDate, mAlphabetic, mApplication, mFilters,
                mPublicationPaidArray, false);
          }
        });
      }
    };
    mEndlessListener.setVisibleThreshold(8);
    mRecycler.addOnScrollListener(mEndlessListener);

    mAdapter.setOnItemClickListener(new MainAdapter.OnItemClickListener() {
      @Override
      public void onItemClick(Product product) {
        // Uninstalled products open their detail screen; installed ones are checked against the
        // server when online and opened directly when offline.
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

    mAdapter.setOnDownloadMenuClick(this);
    mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        // view types 1 and 3 take the whole row, type 2 takes a single cell
        switch (mAdapter.getItemViewType(position)) {
          case MainAdapter.TYPE_IMAGE_SLIDER:
          case MainAdapter.TYPE_PROGRESS: {
            return mLayoutManager.getSpanCount();
          }
          case MainAdapter.TYPE_TILE:
            return 1;
        }
        return -1;
      }
    });

    Utils.calcDynamicSpanCount(getActivity(), mRecycler, mLayoutManager, minSpace);
  }

  /**
   * Chooses the action in order: a discontinued product shows its detail screen, a product locked
   * for an update shows the update dialog, and otherwise applications and publications open from
   * local storage. Nothing happens when there is no local download record, or when a publication
   * is not available.
   */
  private void openProduct(Product product) {
    if(product.isDiscontinued()) {
      Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
      intent.putExtra(ProductDetailActivity.EXTRA_PRODUCT, product);
      startActivity(intent);
    } else if(product.isLockProductForUpdate()) {
      alertUpdatedRequired(product);
    } else {
      switch (product.getType()) {
        case APPLICATION:
          // IOException and ArchiveException from unpacking both end in the same decompress-error
          // toast.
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
        case PUBLICATION:
          // Local file location derived from the product and handed to openPublication.
          String path = CatalogDaoUtils.getPathToFile(product);
          boolean download = CatalogDaoUtils.getProductDownloaded(getActivity(), product.getId()) != null;
          if (product.isAvailable() && download) {
            try {
              CatalogDaoUtils.openPublication(getActivity(), product, path);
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
   * Reconciles the server's current details with the local copy before opening. The local product
   * takes the server's discontinued and update-required flags. It is locked and the update dialog
   * shown when the versions differ and the server requires the update; otherwise the server copy
   * opens. When either version is missing, the server copy opens if it parsed, else the local one,
   * and a failed request opens the local one unchanged.
   */
  private void getProductFromRemote(final Product product) {
      Callback<JsonElement> productDetailCallback = new Callback<JsonElement>() {
          @Override
          public void success(JsonElement jsonElement, Response response) {
              productUpdated = JSONHelper.getProduct(jsonElement);

              if (productUpdated != null && product.getVersion() != null
                      && productUpdated.getVersion() != null) {
                  if(productUpdated.isDiscontinued()) {
                      product.setDiscontinued(true);
                  } else {
                      product.setDiscontinued(false);
                  }
                  product.setUpdateRequired(productUpdated.isUpdateRequired());
                  // For instance, local 1.0 against server 1.1 with update required shows the
                  // dialog and sets the lock; equal versions, or no update required, clear the
                  // lock and open the server copy.
                  if(!product.getVersion().equals(productUpdated.getVersion())
                          && productUpdated.isUpdateRequired()) {
                      alertUpdatedRequired(product);
                      product.setLockProductForUpdate(true);
                  } else {
                      product.setLockProductForUpdate(false);
                      openProduct(productUpdated);
                  }
              } else {
                  openProduct(productUpdated != null ? productUpdated : product);
              }

              // Runs on every successful response, including the branches that opened the server
              // copy, so the stored record carries the flags set above.
              CatalogDaoUtils.saveProductDownloaded(getActivity(), product);
          }

          @Override
          public void failure(RetrofitError error) {
              productUpdated = null;
              openProduct(product);
          }
      };

      List<Pair<String, String>> productArray = new ArrayList<>();
      // The request takes a list of id and type-value pairs; here it holds only this product.
      productArray.add(new Pair<>(product.getId(), String.valueOf(product.getType().getValue())));
      FGVService.getInstance(getActivity()).applicationDetailList(productArray, productDetailCallback);
  }

  /**
   * Two-button update prompt: the positive button opens this product's detail screen, the negative
   * one only closes the dialog.
   */
  private void alertUpdatedRequired(final Product product) {
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(),
              R.style.Theme_AppCompat_Light_Dialog_Alert);
      alertDialogBuilder.setTitle("Atualização");
      alertDialogBuilder.setMessage("Este aplicativo precisa ser atualizado para continuar sendo utilizado.\nDeseja atualizar agora?");

      alertDialogBuilder.setPositiveButton("Atualizar", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
              Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
              intent.putExtra(ProductDetailActivity.EXTRA_PRODUCT, product);
              startActivity(intent);
          }
      });
      alertDialogBuilder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
          }
      });
      AlertDialog alert = alertDialogBuilder.create();
      alert.show();

      // AlertDialog buttons exist only after show(), so recoloring them has to follow it.
      Button buttonPositive = alert.getButton(AlertDialog.BUTTON_POSITIVE);
      buttonPositive.setTextColor(getResources().getColor(R.color.primary));
      Button buttonNegative = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
      buttonNegative.setTextColor(getResources().getColor(R.color.primary));
  }

  /**
   * Counts how many tiles of item width plus minMargin fit across the display; with a 1080 px
   * width, 300 px items and a 20 px margin that is 1080 / 320 = 3.375, truncated to 3. An
   * orientation other than portrait or landscape leaves the width at 0 and yields 0.
   */
  private int getItemsOnScreenWithMargin(int minMargin) {
    Point size = new Point();
    getActivity().getWindowManager().getDefaultDisplay().getSize(size);
    float itemWidthWithMargin = getResources().getDimension(R.dimen.item_product_width) + minMargin;
    int screenWidth = 0;

    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ||
        getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      screenWidth = size.x;
    }

    return (int) (screenWidth / itemWidthWithMargin);
  }

  /**
   * Computes an even gap around the tiles of a row. It counts how many item widths fit, checks
   * that they still fit once the gaps between them are subtracted, drops one tile if not, and
   * spreads the leftover width over itemsPerRow + 1 gaps. Other orientations return minMargin
   * unchanged.
   */
  private int calculateSpace(int minMargin) {
    Point size = new Point();
    getActivity().getWindowManager().getDefaultDisplay().getSize(size);
    float width = getResources().getDimension(R.dimen.item_product_width);
    float space = minMargin;
    int screenWidth = 0;

    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ||
        getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      screenWidth = size.x;
    } else {
      return (int) space;
    }

    int itemsPerRow = (int) (screenWidth / width);
    float totalWidth = itemsPerRow * width;
    int totalSpaceUsed = (int) ((itemsPerRow - 1) * space);

    // With 300 px items and a 20 px margin, a 1080 px screen fits 3, (1080 - 40) / 300 still gives
    // 3, and the gap is (1080 - 900) / 4 = 45; a 900 px screen fits 3, but (900 - 40) / 300 gives
    // 2, so the gap becomes (900 - 600) / 3 = 100.
    if (itemsPerRow != (int) ((screenWidth - totalSpaceUsed) / width)) {
      totalWidth = ((itemsPerRow - 1) * width);
      itemsPerRow--;
    }

    return (int) ((screenWidth - totalWidth) / (itemsPerRow + 1));
  }

  @Override
  public void onDestroy() {
    EventBus.getDefault().unregister(this);

    super.onDestroy();
  }

  // region Event subscribe

  public void onEvent(OnFilterEvent event) {
    // A filter event is ignored while the fragment is not attached.
    if (!isAdded()) {
      return;
    }

    // Scroll position, listener state and start are reset before the request, because
    // getProductFromService reads start and must build the first window from 1 to 30.
    mLayoutManager.scrollToPosition(0);
    mEndlessListener.reset();
    start = 1;

    // An event with every criterion empty, null or false clears the stored criteria and searches
    // with the defaults; otherwise the event's own values go to getProductFromService, which
    // stores them.
    if (TextUtils.isEmpty(event.getName()) &&
        (event.getTypes() == null || event.getTypes().length == 0) &&
        (event.getPublicationPaidArray() == null || event.getPublicationPaidArray().length == 0) &&
        event.isByDate() == false && event.isAlphabetic() == false &&
        (event.getFilters() == null ||
            event.getFilters().length == 0)) {
      resetFilters();
      getProductFromService(mName, mByDate, mAlphabetic, mApplication, mFilters,
          mPublicationPaidArray, false);
    } else {
      getProductFromService(event.getName(), event.isByDate(), event.isAlphabetic(),
          event.getTypes(), event.getFilters(), event.getPublicationPaidArray(), false);
    }

    // The spinner covers the grid until showProductListResult posts setLoading(false).
    setLoading(true);
    ((MainActivity) getActivity()).closeDrawers();
    // Keeps subscribers after this one from receiving the same filter event.
    EventBus.getDefault().cancelEventDelivery(event);
  }

  /**
   * Puts back the criteria captured before a declined request, so later page loads, refreshes and
   * saved state match the results on screen.
   */
  private void restoreCriteria(OnFilterEvent criteria) {
    mName = criteria.getName();
    mAlphabetic = criteria.isAlphabetic();
    mByDate = criteria.isByDate();
    mApplication = criteria.getTypes();
    mFilters = criteria.getFilters();
    mPublicationPaidArray = criteria.getPublicationPaidArray();
  }

  /**
   * Restores the defaults that isEmptyParams treats as empty; the paid array returns to null, not
   * to an empty array.
   */
  private void resetFilters() {
    mName = "";
    mAlphabetic = false;
    mByDate = false;
    mApplication = new String[]{};
    mFilters = new String[]{};
    mPublicationPaidArray = null;
  }

    // endregion

  @Override
  public void onResume() {
    super.onResume();

    // Without a connection the no-connection layout is shown; otherwise the spinner appears and
    // fillProductList runs, fetching only what is not already held.
    if (!checkInternetAvailable()) {
      return;
    }

    setLoading(true);

    fillProductList();
  }

  // region Service
  private void getBannerFromService() {
    // On a successful response the adapter receives the banners and the spinner is hidden; an
    // unsuccessful response does nothing and a failure only logs, leaving mBannerList as it was.
    FGVService.getInstance(getActivity()).bannerList(getActivity(), new Callback<JsonElement>() {
      @Override
      public void success(JsonElement response, Response httpResponse) {
        if (Utils.isResponseSuccessful(response)) {
          mBannerList = JSONHelper.getBannerList(response.getAsJsonObject());
          mAdapter.updateBanner(mBannerList);
          setLoading(false);
        }
      }

      @Override
      public void failure(RetrofitError error) {
        Log.i("getBannerFromService", "Error.");
      }
    });
  }

  /**
   * True when there is no name, no types, no paid values and no filters and neither sort flag is
   * set. It reads the stored fields, so inside getProductFromService it reflects the criteria just
   * assigned.
   */
  private boolean isEmptyParams() {
    if (TextUtils.isEmpty(mName) && (mApplication == null || mApplication.length == 0) &&
        (mPublicationPaidArray == null || mPublicationPaidArray.length == 0) &&
        !mByDate && !mAlphabetic && (mFilters == null || mFilters.length == 0)) {
      return true;
    }

    return false;
  }

  /**
   * Requests one window of products. A normal load asks for start to start + LIMIT; a refresh asks
   * from 1 up to the last position already loaded. isRefreshing also decides how
   * showProductListResult merges the result and whether the swipe indicator stops.
   */
  private void getProductFromService(String name, Boolean byDate, Boolean alphabetic,
      String[] types, String[] filters, Integer[] publicationPaidArray,
      final boolean isRefreshing) {
    // The criteria are stored before the request, so that paging, pull-to-refresh and saved state
    // use the latest search. Those of the list on screen come back if its result is declined.
    final OnFilterEvent shownCriteria = new OnFilterEvent(mName, mApplication, mFilters,
        mPublicationPaidArray, mByDate, mAlphabetic);
    mName = name;
    mAlphabetic = alphabetic;
    mByDate = byDate;
    mApplication = types;
    mFilters = filters;
    mPublicationPaidArray = publicationPaidArray;
    int startFinal;
    int endFinal;

    if (!isRefreshing) {
      startFinal = start;
      endFinal = start + LIMIT;
    } else {
      // a refresh reloads everything that was already loaded
      startFinal = 1;
      // After two accepted pages start is 61, so a refresh asks for 1 to 60; while start is still
      // 1 the refresh asks for 1 to 30.
      if (start == 1) {
        endFinal = start + LIMIT;
      } else {
        endFinal = start - 1;
      }
    }

    // With no criteria at all the scroll listener is marked complete, the same call showError
    // makes.
    if (isEmptyParams()) {
      mEndlessListener.setLoadComplete();
    }

    hasErrorOnList = false;

    // Final copy for the callback: an unrefined warning applies only to a request that began at
    // position 1.
    final int from = startFinal;

    Callback<JsonElement> productListCallback = new Callback<JsonElement>() {
      @Override
      public void success(JsonElement jsonElement, Response response) {
        // The response may arrive after the fragment is detached; views and getActivity are not
        // touched then.
        if (!isAdded()) {
          return;
        }
        if (Utils.isResponseSuccessful(jsonElement)) {
          boolean isUnrefined = JSONHelper.getIsUnrefined(jsonElement);

          // Only a first-page, non-refresh result flagged unrefined waits for the user's choice;
          // later pages and refreshes are shown directly.
          if (isUnrefined && !isRefreshing && from == 1) {
            showDialogUnrefined(jsonElement, isRefreshing, shownCriteria);
          } else {
            showProductListResult(jsonElement, isRefreshing);
          }
        } else {
          // A response rejected by isResponseSuccessful gets a dialog plus the same handling as a
          // network failure.
          showDialog(R.string.msg_server_not_found_dialog, R.string.msg_server_error_dialog,
              getActivity());
          showError(isRefreshing);
        }
      }

      @Override
      public void failure(RetrofitError error) {
        if (!isAdded()) {
          return;
        }
        showError(isRefreshing);

        if (error.getResponse() != null) {
          Log.i("productList Reason ::: ", error.getResponse().getReason());
        }
      }
    };

    // mPublicationPaidArray already equals publicationPaidArray after the assignment above.
    FGVService.getInstance(getActivity())
        .productList(getActivity(), name, byDate, alphabetic, types, filters,
            mPublicationPaidArray, startFinal, endFinal, productListCallback);
  }

  /**
   * Ends a failed load: the listener is marked complete, the loader tile is removed when products
   * exist, and the swipe indicator stops on a refresh. The server-error message and logo appear
   * only with a connection; without one, checkInternetAvailable shows the no-connection layout.
   */
  private void showError(boolean isRefreshing) {
    mEndlessListener.setLoadComplete();

    if (mProductList.size() > 0) {
      mAdapter.removeLoader();
    }

    if (isRefreshing) {
      mSwipeLayout.setRefreshing(false);
    }

    if (checkInternetAvailable()) {
      onErrorOnList(getString(R.string.msg_connection_error_server));
      mLogoImage.setVisibility(View.VISIBLE);
      mButtonLimpar.setVisibility(View.GONE);
    }
  }

  /**
   * The first page or a refresh starts a new list, and other pages are appended. Installed state
   * comes from the set of downloaded ids, and integration flags are copied from the stored
   * integration product with the same id.
   */
  private void showProductListResult(JsonElement jsonElement, boolean isRefreshing) {
    hasErrorOnList = false;

    if (start == 1 || isRefreshing) {
      mProductList = new ArrayList<>();
    }

    if (isRefreshing) {
      mSwipeLayout.setRefreshing(false);
    } else {
      // A normal page moves start and previousStart forward by LIMIT + 1, e.g. from 31 to 61; a
      // refresh leaves them alone because it reloads positions already counted.
      start = start + (LIMIT + 1);
      previousStart = start;
    }

    final List<Product> productList = JSONHelper.getProductList(jsonElement.getAsJsonObject());
    Set<String> productDownloadedIdList = CatalogDaoUtils.getProductDownloadedIdList(getActivity());
    HashMap<String, Product> productIntegrationHash = CatalogDaoUtils.getProductIntegrationHash(getActivity());

    for (Product product : productList) {
      if (productDownloadedIdList.contains(product.getId())) {
        product.setIsInstalled(true);
      } else {
        product.setIsInstalled(false);
      }

      if (productIntegrationHash.containsKey(product.getId())) {
        Product productIntegration = productIntegrationHash.get(product.getId());
        product.setIsIntegration(true);
        product.setIsOlderThanCloud(productIntegration.isOlderThanCloud());
        product.setIsNew(productIntegration.isNew());
        product.setIsNewVersion(productIntegration.isNewVersion());
      } else {
        product.setIsIntegration(false);
      }
    }

    mEndlessListener.setLoaded();
    // Merging and the adapter update run in a posted runnable; the trailing loader tile is removed
    // first so new products follow the previous ones directly.
    mRecycler.post(new Runnable() {
      @Override
      public void run() {
        if (mAdapter.getItemProductCount() > 0) {
          mAdapter.removeLoader();
        }
        mProductList.addAll(productList);
        mAdapter.updateProductList(mProductList);

        // An empty list after the merge shows the no-items message with the clear button, and
        // hasErrorOnList makes setLoading keep the error layout visible.
        if (mProductList == null || mProductList.isEmpty()) {
          onErrorOnList(getString(R.string.msg_no_item_found));
          mLogoImage.setVisibility(View.GONE);
          mButtonLimpar.setVisibility(View.VISIBLE);
          hasErrorOnList = true;
        }

        setLoading(false);

        EventBus.getDefault().post(new OnShowcaseMenuEvent(2));
      }
    });
  }

  /**
   * Show result merges the flagged result as a normal page. Refine or cancelling drops it, opens
   * the drawer for Refine, and restores the start position and criteria of the list on screen so
   * the scroll listener can load again.
   */
  private void showDialogUnrefined(final JsonElement jsonElement,
      final boolean isRefreshing, final OnFilterEvent shownCriteria) {
    // While a dialog is showing, any further flagged result is dropped.
    if (unrefinedDialog != null && unrefinedDialog.isShowing()) {
      return;
    }

    unrefinedDialog = new MaterialDialog.Builder(getActivity())
        .contentColor(Color.WHITE)
        .backgroundColorRes(R.color.dialog_bg)
        .positiveColorRes(R.color.dialog_btn)
        .negativeColorRes(R.color.dialog_btn)
        .contentColorRes(R.color.dialog_content)
        .btnSelector(R.drawable.selector_btn_dialog)
        .titleColor(getResources().getColor(R.color.dialog_title))
        .title(R.string.msg_confirmation)
        .content(getString(R.string.msg_unrefined))
        .positiveText(R.string.btn_show_result)
        .negativeText(R.string.btn_refine)
        .cancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            if (dialogInterface != null) {
              dialogInterface.dismiss();
            }
            setLoading(false);
            // Declining keeps the list that is already shown and goes back to the page position
            // and criteria saved from it.
            start = previousStart;
            restoreCriteria(shownCriteria);
            mEndlessListener.setLoaded();
          }
        })
        .callback(new MaterialDialog.ButtonCallback() {
          @Override
          public void onPositive(MaterialDialog dialog) {
            showProductListResult(jsonElement, isRefreshing);
          }

          @Override
          public void onNegative(MaterialDialog dialog) {
            ((MainActivity) getActivity()).openNavigationDrawer();
            if (dialog != null && dialog.isShowing()) {
              dialog.dismiss();
            }
            setLoading(false);
            start = previousStart;
            restoreCriteria(shownCriteria);
            mEndlessListener.setLoaded();
          }
        })
        .show();
  }

  // endregion

  private void fillProductList() {
    // Reuses banners and products already held, refreshing the products' installed and integration
    // flags, and requests from the server only whichever list is empty. setLoading runs in a
    // posted runnable, after the adapter has received the updates above.
    if (mBannerList != null && !mBannerList.isEmpty()) {
      mAdapter.updateBanner(mBannerList);
      showLoad = false;
    } else {
      getBannerFromService();
    }

    if (mProductList != null && !mProductList.isEmpty()) {
      setupProductListInfo();
      showLoad = false;
    } else {
      getProductFromService(mName, mByDate, mAlphabetic, mApplication, mFilters,
          mPublicationPaidArray, false);
    }

    mRecycler.post(new Runnable() {
      @Override
      public void run() {
        setLoading(showLoad);
      }
    });
  }

  private void setupProductListInfo() {
    // Unlike showProductListResult, this sets only the installed and integration flags and clears
    // older-than-cloud for products no longer integrated; the new and new-version flags are left
    // as they were.
    Set<String> productDownloadedIdList = CatalogDaoUtils.getProductDownloadedIdList(getActivity());
    Set<String> productIntegrationIdList = CatalogDaoUtils.getProductIntegrationIdList(getActivity());

    for (Product product : mProductList) {
      if (product == null) {
        continue;
      }
      // indexOf returns the first equal element, which is this product when the list holds no
      // equal duplicates.
      int index = mProductList.indexOf(product);

      if (productDownloadedIdList.contains(product.getId())) {
        product.setIsInstalled(true);
      } else {
        product.setIsInstalled(false);
      }

      if (productIntegrationIdList.contains(product.getId())) {
        product.setIsIntegration(true);
      } else {
        product.setIsIntegration(false);
        product.setIsOlderThanCloud(false);
      }

      mProductList.set(index, product);
    }

    mAdapter.updateProductList(mProductList);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putParcelableArrayList(KEY_PRODUCT_LIST, mProductList);
    outState.putParcelableArrayList(KEY_BANNER_LIST, mBannerList);
    outState.putInt(KEY_START, start);
    outState.putInt(KEY_PREVIOUS_START, previousStart);
    outState.putString(KEY_FILTER_NAME, mName);
    outState.putBoolean(KEY_FILTER_ALPHABETIC, mAlphabetic);
    outState.putBoolean(KEY_FILTER_BY_DATE, mByDate);
    outState.putStringArray(KEY_FILTER_TYPES, mApplication);
    outState.putStringArray(KEY_FILTER_FILTERS, mFilters);
    outState.putParcelable(KEY_LAYOUT_MANAGER_STATE, mRecycler.getLayoutManager()
        .onSaveInstanceState());

    // A Bundle holds Integer lists rather than Integer arrays, so the paid array is converted; a
    // null array is not written, and the restore then leaves the field unchanged.
    if (mPublicationPaidArray != null) {
      outState.putIntegerArrayList(KEY_PUBLICATION_PAID_ARRAY, new ArrayList<>(
          Arrays.asList(mPublicationPaidArray)));
    }
  }

  @Override
  public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);

    // Runs after onCreateView has built the layout manager, so its scroll state can be restored
    // here; the restored lists let the fillProductList call in onResume skip the network for each
    // list that is non-empty.
    if (savedInstanceState != null) {
      mProductList = savedInstanceState.getParcelableArrayList(KEY_PRODUCT_LIST);
      mBannerList = savedInstanceState.getParcelableArrayList(KEY_BANNER_LIST);
      start = savedInstanceState.getInt(KEY_START);
      previousStart = savedInstanceState.getInt(KEY_PREVIOUS_START);
      mName = savedInstanceState.getString(KEY_FILTER_NAME);
      mAlphabetic = savedInstanceState.getBoolean(KEY_FILTER_ALPHABETIC);
      mByDate = savedInstanceState.getBoolean(KEY_FILTER_BY_DATE);
      mApplication = savedInstanceState.getStringArray(KEY_FILTER_TYPES);
      mFilters = savedInstanceState.getStringArray(KEY_FILTER_FILTERS);
      Parcelable layoutManagerState = savedInstanceState.getParcelable(KEY_LAYOUT_MANAGER_STATE);
      mRecycler.getLayoutManager().onRestoreInstanceState(layoutManagerState);

      List<Integer> intList = savedInstanceState.getIntegerArrayList(KEY_PUBLICATION_PAID_ARRAY);

      if (intList != null) {
        mPublicationPaidArray = intList.toArray(new Integer[intList.size()]);
      }
    }
  }

  public void onEvent(OnConnectionChanged event) {
    // A lost connection shows the no-connection layout; a regained one runs fillProductList to
    // fetch whatever is still missing.
    if (!event.getConnected()) {
      onNoConnectionMessage();
    } else {
      fillProductList();
    }
  }

  public void onEvent(OnDownloadComplete event) {
    if (event.getProduct() != null && isAdded()) {
      // getStatusResult returns an int, and only 1 counts as success. Other statuses only close the
      // popup menu.
      if (DownloadHelper.getStatusResult(event.getStatus()) == 1) {
        int index = getIndexOnList(event.getProduct().getId());

        if (index > -1) {
          mProductList.set(index, event.getProduct());
        }

        mAdapter.notifyDataSetChanged();
      }
      mAdapter.dismissPopupMenu();
    }
  }

  /**
   * Linear search by id that skips null entries; returns -1 when no product matches.
   */
  public int getIndexOnList(String id) {
    for (int i = 0; i < mProductList.size(); i++) {
      if (mProductList.get(i) != null && mProductList.get(i).getId().equals(id)) {
        return i;
      }
    }

    return -1;
  }

  public void setLoading(boolean activate) {
    // true shows only the spinner; false shows the grid and, when the last result was empty, the
    // error layout with padding that clears the banner when one is shown.
    if (activate) {
      mRecycler.setVisibility(View.GONE);
      mLoading.setVisibility(View.VISIBLE);
      mErrorLayout.setVisibility(View.GONE);
    } else {
      mRecycler.setVisibility(View.VISIBLE);
      mLoading.setVisibility(View.GONE);
      mErrorLayout.setVisibility(View.GONE);

      if (hasErrorOnList) {
        if (mAdapter.hasBanner()) {
          int padding = Math.round(getResources().getDimension(R.dimen.banner_height));
          mErrorLayout.setPadding(0, padding, 0, 0);
        } else {
          int padding = Math.round(getResources().getDimension(R.dimen.default_spacing_3));
          mErrorLayout.setPadding(padding, padding, padding, padding);
        }
        mErrorLayout.setVisibility(View.VISIBLE);
      }
    }

  }

  @Override
  public void onError(String message) {
    // Replaces grid and spinner with the message, keeping the error layout's current padding.
    mRecycler.setVisibility(View.GONE);
    mLoading.setVisibility(View.GONE);
    mErrorLayout.setVisibility(View.VISIBLE);
    mError.setText(message);
  }

  /**
   * Like onError, but first pads the top by the banner height when the adapter has a banner,
   * otherwise pads all sides by the default spacing.
   */
  public void onErrorOnList(String message) {
    mRecycler.setVisibility(View.GONE);
    mLoading.setVisibility(View.GONE);

    if (mAdapter.hasBanner()) {
      int padding = Math.round(getResources().getDimension(R.dimen.banner_height));
      mErrorLayout.setPadding(0, padding, 0, 0);
    } else {
      int padding = Math.round(getResources().getDimension(R.dimen.default_spacing_3));
      mErrorLayout.setPadding(padding, padding, padding, padding);
    }

    mErrorLayout.setVisibility(View.VISIBLE);
    mError.setText(message);
  }

  private void onNoConnectionMessage() {
    // The dialog appears only when the error layout was hidden, so repeated connection checks do
    // not stack dialogs.
    if (mErrorLayout.getVisibility() == View.GONE) {
      showDialog(R.string.msg_warning_dialog, R.string.msg_no_internet_connection, getActivity());
    }
    mRecycler.setVisibility(View.GONE);
    mLoading.setVisibility(View.GONE);
    mErrorLayout.setVisibility(View.VISIBLE);
    mError.setText(R.string.msg_connection_error_internet);
    mLogoImage.setVisibility(View.VISIBLE);
    mButtonLimpar.setVisibility(View.GONE);
    mSwipeLayout.setRefreshing(false);
  }

  /**
   * Returns whether the network is reachable and shows the no-connection layout when it is not.
   */
  private boolean checkInternetAvailable() {
    if (!Utils.isInternetAvailable(getActivity())) {
      onNoConnectionMessage();
      return false;
    }

    return true;
  }

  @Override
  public void onRefresh() {
    // A refresh reloads the banners and re-requests every position loaded so far under the stored
    // criteria.
    if (!checkInternetAvailable()) {
      return;
    }

    getBannerFromService();
    getProductFromService(mName, mByDate, mAlphabetic, mApplication, mFilters,
        mPublicationPaidArray, true);
  }

  @Override
  public void onDownloadClick(final Product product) {
    // Downloads use fresh details from the server rather than the list copy; nothing downloads
    // when the response is unsuccessful or the product cannot be parsed, and both error paths show
    // the same toast.
    showToast(String.format(getString(R.string.msg_starting_download), product.getName()),
        Toast.LENGTH_SHORT);

    Callback<JsonElement> productDetailCallback = new Callback<JsonElement>() {
      @Override
      public void success(JsonElement jsonElement, Response response) {
        if (Utils.isResponseSuccessful(jsonElement)) {
          Product tmpProduct = JSONHelper.getProduct(jsonElement);
          if (tmpProduct != null) {
            downloadProduct(tmpProduct);
          }
        } else {
          showToast(String.format(getString(R.string.msg_error_download), product.getName()),
              Toast.LENGTH_SHORT);
        }
      }

      @Override
      public void failure(RetrofitError error) {
        showToast(String.format(getString(R.string.msg_error_download), product.getName()),
            Toast.LENGTH_SHORT);
      }
    };

    List<Pair<String, String>> productArray = new ArrayList<>();
    productArray.add(new Pair<>(product.getId(), String.valueOf(product.getType().getValue())));
    FGVService.getInstance(getActivity()).applicationDetailList(productArray, productDetailCallback);
  }

  /**
   * Available publications, and application subtypes other than APK and link, go through the
   * storage-permission check before initDownload. An unavailable publication is recorded as
   * installed and its file URL opened. An APK goes to downloadApp with its store URL, and a link
   * is recorded as installed and announced as a completed download.
   */
  private void downloadProduct(Product product) {
    switch (product.getType()) {
      case PUBLICATION:
        if (product.isAvailable()) {
          mDownloadInfo = new DownloadUpdateRunnable.DownloadInfo(getActivity(), null, 0L);
          mProduct = product;

          if (mPermission.checkWritePermission(getActivity())) {
            initDownload();
          } else {
            // The request code REQUEST_WRITE_STORAGE must match the check in onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PermissionHelper.REQUEST_WRITE_STORAGE);
          }
        } else {
          product.setIsInstalled(true);
          CatalogDaoUtils.saveProductDownloaded(getActivity(), product);
          CatalogDaoUtils.openPaidPublication(getActivity(), product.getFileUrl());
        }
        break;
      case APPLICATION:
        if (product.getSubtype() == ApplicationType.APK.getValue()) {
          DownloadHelper.downloadApp(getActivity(), product.getStoreUrl());
        } else if (product.getSubtype() == ApplicationType.LINK_URL.getValue()) {
          product.setIsInstalled(true);
          CatalogDaoUtils.saveProductDownloaded(getActivity(), product);
          CatalogDaoUtils.insertDownloadHistoryWS(getActivity(), product.getId(), product.getType()
              .getValue());
          // onEvent(OnDownloadComplete) updates this list only when DownloadHelper.getStatusResult
          // returns 1 for the status given here.
          EventBus.getDefault().post(new OnDownloadComplete(-1L, DownloadManager.STATUS_SUCCESSFUL, product));
        } else {
          mDownloadInfo = new DownloadUpdateRunnable.DownloadInfo(getActivity(), null, 0L);
          mProduct = product;

          if (mPermission.checkWritePermission(getActivity())) {
            initDownload();
          } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PermissionHelper.REQUEST_WRITE_STORAGE);
          }
        }
        break;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    // Only the write-storage request from downloadProduct continues, and only when its first
    // permission was granted.
    if (requestCode == PermissionHelper.REQUEST_WRITE_STORAGE && grantResults.length > 0 &&
        permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      initDownload();
    }
  }

  private void initDownload() {
    // Publications and HTML applications download their file using mDownloadInfo; other
    // applications go to downloadApp with the store package name. mProduct must have been set by
    // downloadProduct first, and the host then shows the download icon.
    if (mProduct.getType().equals(ProductType.PUBLICATION) ||
        mProduct.getSubtype() == ApplicationType.HTML.getValue()) {
      DownloadHelper.downloadPublication(getActivity(), mProduct.getFileUrl(), mProduct,
          mDownloadInfo);
    } else if (mProduct.getType().equals(ProductType.APPLICATION)) {
      DownloadHelper.downloadApp(getActivity(), mProduct.getStorePackage());
    }

    ((MainActivity) getActivity()).showIcon(1, android.R.drawable.stat_sys_download);
  }

  /**
   * Gives callers outside this fragment access to the product grid.
   */
  public RecyclerView getRecycler() {
    return mRecycler;
  }
}
