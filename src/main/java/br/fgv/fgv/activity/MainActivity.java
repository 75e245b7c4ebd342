/*
 * Hosts the main screen: a ViewPager of product pages under a sliding tab bar, and a navigation
 * drawer that a resource flag can lock open. onCreate starts crash reporting and analytics,
 * registers with the event bus and a connectivity receiver, may schedule a notification, and
 * requests a messaging registration when none is stored; it then wires up the drawer, pager and
 * tabs. onDestroy undoes those registrations. Showcase events build a tutorial overlay of arrows.
 * The arrows point at the first two tabs and, when online, at the first product card in page 0's
 * grid, using positions computed from where the views sit on screen.
 */
package br.fgv.fgv.activity;

import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import br.fgv.fgv.R;
import br.fgv.fgv.activity.adapter.MainAdapter;
import br.fgv.fgv.activity.adapter.ProductPageAdapter;
import br.fgv.fgv.activity.event.OnShowcaseMenuEvent;
import br.fgv.fgv.activity.receiver.ConnectivityReceiver;
import br.fgv.fgv.util.CatalogDaoUtils;
import br.fgv.fgv.util.GcmUtil;
import br.fgv.fgv.util.MixPanelHelper;
import br.fgv.fgv.util.NotificationHelper;
import br.fgv.fgv.util.Utils;
import br.fgv.fgv.view.Arrow;
import br.fgv.fgv.view.SlidingTabLayout;
import br.fgv.fgv.view.TutorialView;

import butterknife.BindView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.firebase.iid.FirebaseInstanceId;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import io.fabric.sdk.android.Fabric;

public class MainActivity extends BaseActivity {

    private MixPanelHelper mMixpanelHelper;
    /**
     * Tutorial overlay. An origin 1 event replaces it when it is absent or not visible; an origin
     * 2 event adds to it only while it is visible.
     */
    private TutorialView tutorialView;
    @BindView(R.id.fragment_main_sliding_tab)
    SlidingTabLayout mSlidingTab;
    @BindView(R.id.fragment_main_view_pager)
    ViewPager mPager;
    @BindView(R.id.main_drawer_layout)
    DrawerLayout mDrawerLayout;
    private ProductPageAdapter mAdapter;
    /**
     * Registered in onCreate and unregistered in onDestroy. It is final so both calls use the same
     * instance.
     */
    private final ConnectivityReceiver mConnectivityReceiver = new ConnectivityReceiver();
    /**
     * Read from R.bool.drawer_locked. When true, back presses and closeDrawers leave the drawer
     * open, and the landscape tutorial arrows shift to the other side.
     */
    private boolean				isDrawerLocked;

    @Override
    protected int getContentView() {
        return R.layout.activity_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        mMixpanelHelper = new MixPanelHelper(this);
        // Needed for onEvent to receive showcase events; it is paired with the unregister in
        // onDestroy.
        EventBus.getDefault().register(this);
        registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // The notification is scheduled only when CatalogDaoUtils.spentADayTimeNotification
        // returns true.
        if(CatalogDaoUtils.spentADayTimeNotification(this)){
            NotificationHelper.getSaveScheduleTimeNotification(this);
        }
        if(Utils.isPlayServiceInstalled(this)){
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String regid = GcmUtil.getRegistrationId(this);
            // Registers only when no id is stored, so launches after a successful registration
            // skip it.
            if (TextUtils.isEmpty(regid)) {
                GcmUtil.registerInBackground(this, gcm);
            }
        }
        isDrawerLocked = getResources().getBoolean(R.bool.drawer_locked);
        // Expects a NavigationDrawerFragment at main_navigation_drawer in this layout; the cast
        // fails otherwise. The lock flag and toolbar are passed into its setup.
        NavigationDrawerFragment navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.main_navigation_drawer);// Setup the Drawer
        navigationDrawerFragment.setUp(R.id.main_navigation_drawer, mDrawerLayout, isDrawerLocked, mToolbar);

        mAdapter = new ProductPageAdapter(getSupportFragmentManager(), this);
        mPager.setAdapter(mAdapter);
        // The pager opens on page 2, not on the product list at page 0.
        mPager.setCurrentItem(2);
        mSlidingTab.setTextColor(R.color.tab_text);
        mSlidingTab.setSelectedIndicatorColors(ContextCompat.getColor(this, R.color.tab_indicator));
        mSlidingTab.setDividerColors(ContextCompat.getColor(this, R.color.tab_divider));
        mSlidingTab.setDistributeEvenly(true);
        mSlidingTab.setCustomTabView(R.layout.view_tab, R.id.tab_title, R.id.tab_icon);
        // The colours, even spacing and custom tab view are set before setViewPager, which builds
        // the tabs from the pager.
        mSlidingTab.setViewPager(mPager);
        mSlidingTab.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Selecting page 1 calls resetInfo(false) on the DownloadedListFragment. The null
                // check covers a page whose fragment has not been created yet.
                if (position == 1) {
                    if (mAdapter.getFragment(1) != null) {
                        ((DownloadedListFragment) mAdapter.getFragment(1)).resetInfo(false);
                    }
                }
            }

        });
        // The result is used only to log success; the token itself is not read here.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        return;
                    }
                    Log.e("!!!!!", "Instance ID token received");
                });


    }

    @Override
    public void onBackPressed() {
        // Back closes an open, unlocked drawer. In every other case the default back behaviour
        // runs.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START) && !isDrawerLocked) {
            mDrawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Does nothing when the drawer is locked, so a locked drawer stays visible.
     */
    protected void closeDrawers() {
        if(!isDrawerLocked) {
            mDrawerLayout.closeDrawers();
        }
    }

    @Override
    public void onDestroy() {
        // Reverses the onCreate registrations: event bus, receiver, pending Crouton messages and
        // the analytics helper.
        EventBus.getDefault().unregister(this);
        unregisterReceiver(mConnectivityReceiver);
        Crouton.cancelAllCroutons();
        mMixpanelHelper.onDestroy();
        super.onDestroy();
    }

    /**
     * Hides the icon of the tab at this index in the sliding tab bar.
     */
    public void hideIcon(int index) {
        mSlidingTab.hideIcon(index);
    }

    public void showIcon(int index, @DrawableRes int drawable) {
        mSlidingTab.showIcon(index, drawable);
    }

    /**
     * Origin 1 builds a new overlay and returns. Origin 2 only adds the card arrow to an overlay
     * that is already visible.
     */
    public void onEvent(OnShowcaseMenuEvent event){
        if(event.getOrigin() == 1){
            if(tutorialView == null || tutorialView.getVisibility() != View.VISIBLE){
                // Static text size, set before the view is constructed so the new overlay uses it.
                TutorialView.textSize = 14f;
                tutorialView = new TutorialView(this);
                RelativeLayout verticalTutorialLayout = (RelativeLayout) findViewById(R.id.Vtutorial);
                RelativeLayout horizontalTutorialLayout = (RelativeLayout) findViewById(R.id.Htutorial);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                tutorialView.setLayoutParams(params);
                boolean isTabletPortrait = getResources().getBoolean(R.bool.is_tablet_portrait);
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    int statusHeight = Utils.getStatusBarHeight(this);
                    int[] location = new int[2];
                    Arrow arrow = new Arrow();
                    mSlidingTab.getTabByIndex(0).getLocationOnScreen(location);
                    // The head sits at the tab's top plus its height divided by 1.3, minus the
                    // status-bar height. For example, a top of 200, a height of 130 and a status
                    // bar of 50 give 200 + 100 − 50 = 250.
                    int tailY = Math.round(location[1] + mSlidingTab.getTabByIndex(0).getMeasuredHeight() / 1.3f - statusHeight);
                    // Horizontal centre of the tab; a tab at x 0 with width 180 gives 90.
                    int x = location[0] + mSlidingTab.getTabByIndex(0).getMeasuredWidth() / 2;
                    arrow.setHead(new Point(x, tailY));
                    // The tail drops straight down by half the arrow height below the head.
                    arrow.setTail(new Point(x, tailY + tutorialView.getArrowHeight() / 2));
                    arrow.setCurved(false);
                    if(isTabletPortrait){
                        arrow.setTextPosition(3);
                        // On tablets in portrait the tail moves right by convertDpToPixel(50),
                        // and text position 3 is used.
                        arrow.setTail(new Point(x + Math.round(Utils.convertDpToPixel(this, 50)), tailY + tutorialView.getArrowHeight() / 2));
                    } else {
                        arrow.setTextPosition(2);
                    }
                    arrow.setDescription("Aqui voc\u00EA tem\nacesso a todo o\nconte\u00FAdo\npresente no app");
                    tutorialView.addArrow(arrow);

                    arrow = new Arrow();
                    mSlidingTab.getTabByIndex(1).getLocationOnScreen(location);
                    tailY = Math.round(location[1] + mSlidingTab.getTabByIndex(1).getMeasuredHeight() / 1.3f - statusHeight);
                    x = location[0] + mSlidingTab.getTabByIndex(1).getMeasuredWidth() / 2;
                    arrow.setHead(new Point(x, tailY));
                    arrow.setTail(new Point(x, tailY + tutorialView.getArrowHeight() / 2));
                    arrow.setCurved(false);
                    arrow.setTextPosition(2);
                    arrow.setDescription("Aqui voc\u00EA tem\nacesso ao\nconte\u00FAdo j\u00E1\ninstalado");
                    tutorialView.addArrow(arrow);

                    if(Utils.isInternetAvailable(this)) {
                        // The card arrow's tail drops 1.5 times the arrow height, so a height of
                        // 100 gives 150; there is no horizontal offset and no banner handling.
                        Arrow cardArrow = getCardArrow(Math.round(tutorialView.getArrowHeight() * 1.5f), 0, 2, false);
                        if (cardArrow != null) {
                            tutorialView.addArrow(cardArrow);
                        }
                    }
                    // In portrait the overlay always goes into the vertical layout.
                    verticalTutorialLayout.addView(tutorialView);
                } else {
                    int statusHeight = Utils.getStatusBarHeight(this);
                    int[] location = new int[2];
                    Arrow arrow = new Arrow();
                    mSlidingTab.getTabByIndex(0).getLocationOnScreen(location);
                    int tailY = Math.round(location[1] + mSlidingTab.getTabByIndex(0).getMeasuredHeight() / 1.3f - statusHeight);
                    int x = location[0] + mSlidingTab.getTabByIndex(0).getMeasuredWidth() / 2;
                    arrow.setHead(new Point(x, tailY));
                    arrow.setCurved(false);
                    // When locked, subtracting convertDpToPixel(-50) moves the tail 50dp right;
                    // when unlocked, it moves 60dp left. Either way the tail drops the arrow
                    // height divided by 1.3, so 130 gives 100.
                    if (isDrawerLocked) {
                        arrow.setTextPosition(3);
                        arrow.setTail(new Point(x - Math.round(Utils.convertDpToPixel(this, -50)), tailY + Math.round(tutorialView.getArrowHeight() / 1.3f)));
                    } else {
                        arrow.setTextPosition(2);
                        arrow.setTail(new Point(x - Math.round(Utils.convertDpToPixel(this, 60)), tailY + Math.round(tutorialView.getArrowHeight() / 1.3f)));
                    }
                    arrow.setDescription("Aqui voc\u00EA tem\nacesso a todo o\nconte\u00FAdo\npresente no app");
                    tutorialView.addArrow(arrow);

                    arrow = new Arrow();
                    mSlidingTab.getTabByIndex(1).getLocationOnScreen(location);
                    tailY = Math.round(location[1] + mSlidingTab.getTabByIndex(1).getMeasuredHeight() / 1.3f - statusHeight);
                    x = location[0] + mSlidingTab.getTabByIndex(1).getMeasuredWidth() / 2;
                    arrow.setHead(new Point(x, tailY));
                    arrow.setTail(new Point(x, tailY + tutorialView.getArrowHeight() / 2));
                    arrow.setCurved(false);
                    arrow.setTextPosition(2);
                    arrow.setDescription("Aqui voc\u00EA tem\nacesso ao\nconte\u00FAdo j\u00E1\ninstalado");
                    tutorialView.addArrow(arrow);

                    if(Utils.isInternetAvailable(this)){
                    Arrow cardArrow;
                    // The card tail moves 60dp left when the drawer is locked and 80dp right when
                    // it is not; hasBanner true lets a banner flip the tail upward.
                    if(isDrawerLocked) {
                         cardArrow = getCardArrow(tutorialView.getArrowHeight(), Math.round(Utils.convertDpToPixel(this, -60)) , 2, true);
                    } else {
                        cardArrow = getCardArrow(tutorialView.getArrowHeight(), Math.round(Utils.convertDpToPixel(this, 80)) , 2, true);
                    }
                        if (cardArrow != null) {
                            tutorialView.addArrow(cardArrow);
                        }
                    }
                    // Uses the vertical layout when the current layout has no horizontal
                    // container.
                    if (horizontalTutorialLayout == null) {
                        verticalTutorialLayout.addView(tutorialView);
                    } else {
                        horizontalTutorialLayout.addView(tutorialView);
                    }
                }
                return;
            }
        }
        // Repeats the card-arrow step from origin 1 on the overlay already showing, with the same
        // offsets for each orientation and lock state. Nothing is added when offline.
        if(event.getOrigin() == 2){
            if(tutorialView != null && tutorialView.getVisibility() == View.VISIBLE){
                if(!Utils.isInternetAvailable(this)){
                    return;
                }
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    Arrow cardArrow = getCardArrow(Math.round(tutorialView.getArrowHeight() * 1.5f), 0, 2, false);
                    if (cardArrow != null) {
                        tutorialView.addArrow(cardArrow);
                    }
                } else {
                    Arrow cardArrow;
                    if (isDrawerLocked) {
                        cardArrow = getCardArrow(tutorialView.getArrowHeight(), Math.round(Utils.convertDpToPixel(this, -60)), 2, true);
                    } else {
                        cardArrow = getCardArrow(tutorialView.getArrowHeight(), Math.round(Utils.convertDpToPixel(this, 80)), 2, true);
                    }
                    if (cardArrow != null) {
                        tutorialView.addArrow(cardArrow);
                    }
                }
            }
        }
    }

    /**
     * Returns null if the pager's adapter is not a ProductPageAdapter, if page 0's fragment is not
     * created yet, if page 0's adapter is not a MainAdapter, or if no view is found. Page 0 is assumed to be a ProductListFragment with a
     * GridLayoutManager.
     */
    private Arrow getCardArrow(int offsetY, int offsetX, int textPosition, boolean hasBanner) {
        // Stays null unless every lookup below succeeds and the target view is laid out.
        Arrow arrow = null;
        if(mPager != null && mPager.getAdapter() != null && mPager.getAdapter() instanceof ProductPageAdapter){
            ProductPageAdapter pageAdapter = (ProductPageAdapter) mPager.getAdapter();
            if(pageAdapter == null || pageAdapter.getFragment(0) == null){
                return null;
            }
            RecyclerView recycler = ((ProductListFragment)pageAdapter.getFragment(0)).getRecycler();

            if(recycler.getAdapter() instanceof MainAdapter){
                MainAdapter adapter = (MainAdapter) recycler.getAdapter();
                if(adapter == null && adapter.getItemCount() > 0){
                    return null;
                }
                // Starts from the first fully visible position. If the first item visible even in
                // part is the image slider, the item after it is used instead; for example, a
                // partly visible slider at 0 selects position 1.
                int firstVisibleItem = ((GridLayoutManager)recycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                int firstVisibleItemPosition = ((GridLayoutManager)recycler.getLayoutManager()).findFirstVisibleItemPosition();
                if (adapter.getItemViewType(firstVisibleItemPosition) == MainAdapter.TYPE_IMAGE_SLIDER) {
                    firstVisibleItem = firstVisibleItemPosition + 1;
                }
                // Returns null when the chosen position has no laid-out view, for example one
                // scrolled off screen.
                View view = recycler.getLayoutManager().findViewByPosition(firstVisibleItem);
                if (view != null) {
                    arrow = new Arrow();
                    int[] coordinates = new int[2];
                    view.getLocationOnScreen(coordinates);
                    int y = coordinates[1];
                    // The arrow head sits at the card's top-right corner on screen.
                    int x = coordinates[0] + view.getMeasuredWidth();
                    arrow.setHead(new Point(x, y));
                    // With a banner, the tail goes above the head by offsetY and uses text
                    // position 3. Otherwise it goes below the head and uses the given text
                    // position.
                    if(hasBanner && adapter.hasBanner()){
                        arrow.setTail(new Point(x + offsetX, y - offsetY));
                        arrow.setTextPosition(3);
                    } else {
                        arrow.setTail(new Point(x + offsetX, y + offsetY));
                        arrow.setTextPosition(textPosition);
                    }
                    arrow.setCurved(false);
                    arrow.setDescription("Aqui voc\u00EA acessa\ndetalhes sobre o\nconte\u00FAdo, como\ndescri\u00E7\u00E3o e\nespecifica\u00E7\u00F5es\nt\u00E9cnicas");
                }
            }
        }
        return arrow;
    }

    /**
     * Switches the pager to page 0, the product list page that getCardArrow reads from.
     */
    public void selectProductListTab() {
        mPager.setCurrentItem(0);
    }

    public void openNavigationDrawer(){
        // Opens the left drawer only when it is not already open.
        if(mDrawerLayout != null && !mDrawerLayout.isDrawerOpen(Gravity.LEFT)){
            mDrawerLayout.openDrawer(Gravity.LEFT);
        }
    }


}
