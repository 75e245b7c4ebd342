/*
 * Exercises the main screen against the local catalogue server in a tall test window. The
 * scenarios are the tabs and drawer, push registration, the absence-interval alarm, drawer search
 * and filters, coach marks, and reloading after connectivity returns. Each test first takes a mark
 * of the server's request count. It then starts one or more activities and counts only the
 * requests made since that mark. Every started controller is kept, so that tearDown can destroy it
 * and await can draw the latest one's window. Waiting is done by stepping the main looper and
 * drawing, because scrolling and the drawer animation only advance when drawn.
 */
package br.fgv.fgv.activity;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import br.fgv.fgv.R;
import br.fgv.fgv.TestSupport;
import br.fgv.fgv.activity.adapter.MainAdapter;
import br.fgv.fgv.activity.adapter.ProductPageAdapter;
import br.fgv.fgv.util.GcmUtil;
import br.fgv.fgv.util.UuidManager;
import br.fgv.fgv.view.Arrow;
import br.fgv.fgv.view.SlidingTabLayout;
import br.fgv.fgv.view.TutorialView;
import server.CatalogServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 (main screen and start-up work), 4 (drawer search and filters), 16 (coach marks), 19 (reconnect). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class MainActivityTest {

    /**
     * Request-line prefixes that requests() counts: the catalogue list call and the
     * absence-interval call.
     */
    private static final String LIST = "GET /Home/GetListMobile";
    private static final String INTERVAL = "GET /TempoAusente/RetornaTempo";

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * In start order; the last one is the window that await draws.
     */
    private final List<ActivityController<MainActivity>> mControllers = new ArrayList<>();
    private CatalogServer mServer;
    // The server lives as long as the sandbox: only requests after this index belong to the test.
    private int mMark;

    /**
     * Destroys every activity the test started, so that none outlive it into the next test.
     */
    @After
    public void tearDown() {
        for (ActivityController<MainActivity> controller : mControllers) {
            // Runs the lifecycle in order, pause then stop then destroy, on each controller.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void mainScreenHasBothTabsAndTheDrawerAndDoesItsStartUpWork() {
        // The mark must be taken before start, or the activity's own requests would fall before it
        // and go uncounted.
        serve();
        // Installed before start, because registration happens only when the app finds Play
        // services present.
        installPlayServices();
        MainActivity main = start();

        SlidingTabLayout tabs = main.findViewById(R.id.fragment_main_sliding_tab);
        assertEquals(Arrays.asList("Catálogo", "Downloads"), TestSupport.shownTexts(tabs));
        ViewPager pager = main.findViewById(R.id.fragment_main_view_pager);
        ProductPageAdapter pages = (ProductPageAdapter) pager.getAdapter();
        assertTrue(pages.getFragment(0) instanceof ProductListFragment);
        assertTrue(pages.getFragment(1) instanceof DownloadedListFragment);
        tabs.getTabByIndex(0).performClick();
        assertEquals(0, pager.getCurrentItem());
        tabs.getTabByIndex(1).performClick();
        assertEquals(1, pager.getCurrentItem());

        // The toolbar's toggle opens the drawer.
        DrawerLayout drawer = main.findViewById(R.id.main_drawer_layout);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The drawer toggle is an ImageButton child of the toolbar, so every ImageButton child is
        // clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(await(() -> drawer.isDrawerOpen(GravityCompat.START), 5000));

        // Push registration: the server holds this device with the token kept on it.
        String device = UuidManager.getUUID(mApp);
        // Waits until a token exists locally and the server holds exactly one record for this
        // device's UUID.
        assertTrue(await(() -> !GcmUtil.getRegistrationId(mApp).isEmpty() && mServer.getDevices(device).size() == 1, 10000));
        JsonObject posted = mServer.getDevices(device).get(0);
        assertEquals(GcmUtil.getRegistrationId(mApp), posted.get("tokenFcm").getAsString());

        // The absence interval fetched (7 days) and the repeating alarm set with it.
        ShadowAlarmManager alarms = shadowOf(mApp.getSystemService(AlarmManager.class));
        assertTrue(await(() -> alarms.peekNextScheduledAlarm() != null, 10000));
        assertEquals(1, requests(INTERVAL));
        // Seven days is 604,800,000 ms, the repeat interval the alarm must carry.
        assertEquals(TimeUnit.DAYS.toMillis(7), alarms.peekNextScheduledAlarm().getIntervalMs());
        assertEquals("com.handcom.FGV012.ACTION_ALARM_NOTIFICATION",
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getAction());
    }

    @Test
    public void laterStartsRegisterOnlyOnceWithPlayServicesAndFetchTheIntervalOncePerDay() {
        serve();
        start();
        String device = UuidManager.getUUID(mApp);
        // The first start fetches the interval once; with Play services absent, no device record
        // may appear.
        assertTrue(await(() -> requests(INTERVAL) == 1, 10000));
        idle(500);
        assertTrue(mServer.getDevices(device).isEmpty());   // no Play services, no registration

        installPlayServices();
        // The server fails the call: the token is not kept as registered, so the next start sends one.
        SharedPreferences.Editor endpoint = mApp.getSharedPreferences("prefs_endpoint", Context.MODE_PRIVATE).edit();
        // The endpoint points at a path on the same server that fails, so registration is tried
        // but not kept, and the token stays empty.
        endpoint.putString("prefs_key_endpoint", mServer.getUrl() + "/fora").commit();
        start();
        idle(1000);
        assertTrue(GcmUtil.getRegistrationId(mApp).isEmpty());
        endpoint.putString("prefs_key_endpoint", mServer.getUrl()).commit();
        // With the working endpoint restored, this start registers and keeps the token.
        start();
        assertTrue(await(() -> mServer.getDevices(device).size() == 1 && !GcmUtil.getRegistrationId(mApp).isEmpty(), 10000));
        // A fourth start must not register again. The interval must still have been fetched only
        // once over the four starts, all on the same day.
        start();
        idle(500);
        assertEquals(1, mServer.getDevices(device).size());
        assertEquals(1, requests(INTERVAL));
    }

    @Test
    public void drawerSearchSortFilterClearAndRefine() {
        serve();
        MainActivity main = start();
        ProductListFragment list = catalogue(main);
        MainAdapter adapter = (MainAdapter) list.mRecycler.getAdapter();
        // The full catalogue is ten products; also waiting for the list to be shown keeps the
        // later searches from racing the first load.
        assertTrue(await(() -> adapter.getItemProductCount() == 10 && list.mRecycler.isShown(), 10000));
        View drawer = main.findViewById(R.id.main_navigation_drawer);
        ViewGroup filters = drawer.findViewById(R.id.drawer_ll_filters);
        // Three configurable filters arrive from the server and are shown in this order.
        assertTrue(await(() -> filters.getChildCount() == 3, 10000));
        for (int i = 0; i < 3; i++) {
            assertEquals(Arrays.asList("Economia", "Direito e Administração", "Educação").get(i), ((CheckBox) filters.getChildAt(i)).getText().toString());
        }
        EditText name = drawer.findViewById(R.id.drawer_et_name);

        // A name search sends FNomeStr and shows only the match.
        name.setText("Revista");
        drawer.findViewById(R.id.drawer_btn_search).performClick();
        assertTrue(await(() -> shows(list, 1, "Revista de Administração Pública"), 10000));
        assertTrue(lastFilter().contains("{\"property\":\"FNomeStr\",\"value\":\"Revista\"}"));

        // A configurable filter sorted by date sends FConfiguraveis and FOrdenacao.
        name.setText("");
        ((CheckBox) filters.getChildAt(0)).setChecked(true);
        drawer.findViewById(R.id.drawer_rb_date).performClick();
        drawer.findViewById(R.id.drawer_btn_apply).performClick();
        assertTrue(await(() -> shows(list, 4, "Calculadora Financeira"), 10000));
        // The end of the sent filter is compared exactly, so the sort property must come before
        // the configurable one.
        assertTrue(lastFilter(), lastFilter().endsWith("{\"property\":\"FOrdenacao\",\"value\":\"data\"},{\"property\":\"FConfiguraveis\",\"value\":\"1\"}]"));
        List<String> texts = TestSupport.shownTexts(list.mRecycler);
        // The date sort puts these pairs in this relative order in the shown list.
        assertTrue(texts.indexOf("Simulador de Investimentos") < texts.indexOf("Relatório de Conjuntura Econômica"));
        assertTrue(texts.indexOf("Guia Interativo de Finanças Pessoais") < texts.indexOf("Calculadora Financeira"));

        // Clear empties the drawer and restores the whole catalogue.
        drawer.findViewById(R.id.drawer_btn_clear).performClick();
        assertTrue(await(() -> adapter.getItemProductCount() == 10 && list.mRecycler.isShown(), 10000));
        assertFalse(((CheckBox) filters.getChildAt(0)).isChecked());
        // After clear, neither property may appear in the next list request.
        assertFalse(lastFilter().contains("FConfiguraveis") || lastFilter().contains("FOrdenacao"));

        // A broad search asks to refine: Refinar keeps the list and opens the drawer...
        name.setText("de");
        drawer.findViewById(R.id.drawer_btn_search).performClick();
        MaterialDialog dialog = refineDialog();
        assertEquals(mApp.getString(R.string.msg_unrefined), dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        DrawerLayout layout = main.findViewById(R.id.main_drawer_layout);
        assertTrue(await(() -> layout.isDrawerOpen(GravityCompat.START) && !dialog.isShowing(), 5000));
        assertEquals(10, adapter.getItemProductCount());
        // ...and with it the list's own criteria, which a refresh asks for again.
        int asked = requests(LIST);
        list.onRefresh();
        assertTrue(await(() -> requests(LIST) > asked, 10000));
        assertFalse(lastFilter(), lastFilter().contains("FNomeStr"));

        // ...Mostrar resultado shows the six matches.
        drawer.findViewById(R.id.drawer_btn_search).performClick();
        refineDialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(await(() -> adapter.getItemProductCount() == 6 && list.mRecycler.isShown(), 10000));
    }

    @Test
    public void tipsEntryShowsCoachMarksOverTheTabsAndCardUntilTouched() {
        serve();
        // Asked for before the pager has made its pages: the tabs' arrows, with no card to point at.
        ActivityController<MainActivity> early = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        mControllers.add(early);
        early.get().findViewById(R.id.drawer_tv_tips).performClick();
        TutorialView first = (TutorialView) ((ViewGroup) early.get().findViewById(R.id.Vtutorial)).getChildAt(0);
        // The arrow list is private, so it is read by reflection: two arrows, one per tab.
        assertEquals(2, ((List<?>) ReflectionHelpers.getField(first, "mArrows")).size());

        MainActivity main = start();
        ProductListFragment list = catalogue(main);
        MainAdapter adapter = (MainAdapter) list.mRecycler.getAdapter();
        assertTrue(await(() -> adapter.getItemProductCount() == 10 && list.mRecycler.isShown(), 10000));
        ((ViewPager) main.findViewById(R.id.fragment_main_view_pager)).setCurrentItem(1, false);

        main.findViewById(R.id.drawer_tv_tips).performClick();
        // Gives the overlay a moment to be added and laid out before it is inspected.
        idle(100);
        ViewGroup overlay = main.findViewById(R.id.Vtutorial);
        assertEquals(1, overlay.getChildCount());
        TutorialView tips = (TutorialView) overlay.getChildAt(0);
        assertTrue(tips.isShown());
        List<Arrow> arrows = ReflectionHelpers.getField(tips, "mArrows");
        assertEquals(3, arrows.size());
        SlidingTabLayout tabs = main.findViewById(R.id.fragment_main_sliding_tab);
        for (int tab = 0; tab < 2; tab++) {
            int[] at = new int[2];
            tabs.getTabByIndex(tab).getLocationOnScreen(at);
            // Each tab arrow's head sits at the tab's screen x plus half its width; for example, a
            // tab at x=180 that is 180 wide gives 270.
            assertEquals(at[0] + tabs.getTabByIndex(tab).getWidth() / 2, arrows.get(tab).getHead().x);
        }
        assertTrue(arrows.get(0).getDescription().contains("todo o\nconteúdo"));
        assertTrue(arrows.get(1).getDescription().contains("instalado"));
        assertTrue(arrows.get(2).getDescription().contains("detalhes sobre o\nconteúdo"));

        // Asked again while shown, no second overlay; a touch dismisses it.
        main.findViewById(R.id.drawer_tv_tips).performClick();
        assertEquals(1, overlay.getChildCount());
        // A single ACTION_DOWN at (20, 20) is enough to hide the overlay.
        tips.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        assertFalse(tips.getVisibility() == View.VISIBLE);
    }

    @Test
    public void catalogueReloadsWhenTheConnectionComesBack() {
        serve();
        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, the list shows its error layout and makes no list request.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ProductListFragment list = catalogue(start());
        assertTrue(await(() -> list.mErrorLayout.isShown(), 10000));
        assertEquals(0, requests(LIST));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The restored network plus the connectivity broadcast makes the catalogue load, with
        // exactly one list request.
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        MainAdapter adapter = (MainAdapter) list.mRecycler.getAdapter();
        assertTrue(await(() -> shows(list, 10, "Relatório de Conjuntura Econômica"), 10000));
        assertEquals(1, requests(LIST));
        assertFalse(list.mErrorLayout.isShown());
    }

    /**
     * Runs the main looper until the condition holds, moving its clock on and drawing the screen,
     * as scrolls and the drawer's slide advance only when drawn.
     */
    private boolean await(BooleanSupplier condition, long timeoutMillis) {
        // The timeout uses wall-clock time, while idleFor moves the looper's own clock, so the two
        // advance separately.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Each pass moves the main looper's clock on by 20 ms and runs whatever falls due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Only the last started activity is drawn, into a throwaway bitmap; this is skipped
            // until its decor view has a width.
            View root = mControllers.isEmpty() ? null : mControllers.get(mControllers.size() - 1).get().getWindow().getDecorView();
            if (root != null && root.getWidth() > 0) {
                root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            }
            try {
                // The short real sleep lets wall time pass between passes, so the timeout can run
                // out.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupted wait is reported as not met.
                return false;
            }
        }
        return true;
    }

    private void idle(long millis) {
        // The condition never holds, so this simply steps and draws for the full time; the false
        // result is ignored.
        await(() -> false, millis);
    }

    /** The catalogue shows this many products, this one among them. */
    private static boolean shows(ProductListFragment list, int count, String name) {
        // True only when the adapter holds exactly this count and the given name is among the
        // texts shown in the recycler.
        return ((MainAdapter) list.mRecycler.getAdapter()).getItemProductCount() == count
                && TestSupport.shownTexts(list.mRecycler).contains(name);
    }

    private void serve() {
        mServer = TestSupport.server();
        // The server persists across tests, so this count separates earlier traffic from this
        // test's traffic.
        mMark = mServer.getRequests().size();
    }

    private void installPlayServices() {
        // A bare PackageInfo with the Play services package name, installed in the shadow package
        // manager, is what the app's check finds.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(mApp.getPackageManager()).installPackage(gms);
    }

    private MainActivity start() {
        // setup runs the full start-up lifecycle; the controller is kept for tearDown and for
        // await's drawing.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        mControllers.add(controller);
        return controller.get();
    }

    /** The catalogue page, selected. */
    private static ProductListFragment catalogue(MainActivity main) {
        ((SlidingTabLayout) main.findViewById(R.id.fragment_main_sliding_tab)).getTabByIndex(0).performClick();
        ViewPager pager = main.findViewById(R.id.fragment_main_view_pager);
        return (ProductListFragment) ((ProductPageAdapter) pager.getAdapter()).getFragment(0);
    }

    private MaterialDialog refineDialog() {
        // Waits until the latest dialog is a MaterialDialog and is showing; an earlier dialog or a
        // dismissed one does not count.
        assertTrue(await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private String lastFilter() {
        // The filter text the server recorded for the most recent list request.
        return mServer.getLastFilter("/Home/GetListMobile");
    }

    /** How many requests since the mark start with this text. */
    private int requests(String start) {
        List<String> all = mServer.getRequests();
        int count = 0;
        // Only entries from the mark onwards are counted; for example, with a mark of 5 and 7
        // requests in all, just the last 2 are checked.
        for (String request : all.subList(mMark, all.size())) {
            if (request.startsWith(start)) {
                count++;
            }
        }
        return count;
    }
}
