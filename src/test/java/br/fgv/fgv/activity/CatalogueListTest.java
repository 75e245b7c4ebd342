package br.fgv.fgv.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import br.fgv.fgv.R;
import br.fgv.fgv.TestSupport;
import br.fgv.fgv.activity.adapter.MainAdapter;
import br.fgv.fgv.activity.event.OnFilterEvent;
import br.fgv.fgv.model.Product;
import br.fgv.fgv.util.CatalogDaoUtils;
import br.fgv.fgv.view.SlidingTabLayout;
import de.greenrobot.event.EventBus;
import server.CatalogServer;

import com.daimajia.slider.library.SliderLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: the catalogue tab of the main screen against the catalogue server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class CatalogueListTest {

    private ActivityController<MainActivity> mController;
    // The server lives as long as the sandbox: only requests after this index belong to the test.
    private int mMark;

    @After
    public void tearDown() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
    }

    @Test
    public void showsPhoneCatalogueWithBannersPagesOnlyWithCriteriaAndRefreshes() throws Exception {
        CatalogServer server = TestSupport.server();
        mMark = server.getRequests().size();
        Product outdated = TestSupport.catalogProduct("201");
        outdated.setVersion("1.0.0");
        outdated.setIsInstalled(true);
        CatalogDaoUtils.saveProductDownloaded(RuntimeEnvironment.getApplication(), outdated);
        // Background work waits until the list has shown.
        CountDownLatch listShown = new CountDownLatch(1);
        ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
            try {
                listShown.await(3, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            task.run();
        }).start());
        ProductListFragment list = openCatalogue();
        MainAdapter adapter = (MainAdapter) list.mRecycler.getAdapter();
        // banner row + the 10 products offered to a phone
        assertTrue(TestSupport.waitFor(() -> adapter.hasBanner() && adapter.getItemCount() == 11 && list.mRecycler.isShown(), 10000));

        // The banner shows without waiting for its image's download; the image's colour then fills it.
        SliderLayout slider = list.getView().findViewById(R.id.image_slider);
        assertNull(slider.getBackground());
        listShown.countDown();
        assertTrue(TestSupport.waitFor(() -> slider.getBackground() instanceof ColorDrawable, 10000));
        assertTrue(slider.isShown());
        assertTrue(slider.getCurrentSlider().getUrl().startsWith(server.getUrl() + "/Imagens/Banners/banner-"));

        // Scrolling through it shows the phone's products; without criteria that is all: no next page.
        Set<String> seen = scrollThrough(list);
        assertTrue(seen.toString(), seen.containsAll(Arrays.asList("Relatório de Conjuntura Econômica",
                "História do Brasil Contemporâneo", "Guia Interativo de Finanças Pessoais",
                "Revista de Administração Pública", "Anuário Jurídico 2024", "Manual de Boas-vindas",
                "Calculadora Financeira", "Portal de Notícias", "Simulador de Investimentos", "Tour do Catálogo")));
        assertFalse(seen.contains("Atlas Econômico do Brasil"));      // tablet only
        assertFalse(seen.contains("Central de Atendimento"));        // needs telephony
        assertFalse(seen.contains("Boletim Macroeconômico 2015"));   // discontinued
        assertFalse(listRequested(server, "start=31"));

        // With criteria (sorted by name) the scroll asks for the next page with the same criteria.
        EventBus.getDefault().post(new OnFilterEvent(null, null, null, null, false, true));
        assertTrue(TestSupport.waitFor(() -> listRequested(server, "FOrdenacao") && list.mRecycler.isShown(), 10000));
        List<String> changes = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                changes.add("+" + start);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                changes.add("-" + start);
            }
        });
        scrollThrough(list);
        assertTrue(TestSupport.waitFor(() -> listRequested(server, "\"nome\"}]&start=31&limit=60") && adapter.getItemCount() == 11, 10000));
        // The loading row went in, and out, after the banner and the 10 products.
        assertEquals(Arrays.asList("+11", "-11"), changes);
        // Only the outdated app's tile trades its download menu for the downloaded icon, whichever
        // tile showed it before and however often it was shown.
        assertEquals(Arrays.asList("Calculadora Financeira"), withoutMenu(list.mRecycler));

        // Pull to refresh reloads everything paged so far in one request, replacing the list.
        list.mSwipeLayout.setRefreshing(true);
        list.onRefresh();
        assertTrue(TestSupport.waitFor(() -> !list.mSwipeLayout.isRefreshing(), 10000));
        assertTrue(listRequested(server, "\"nome\"}]&start=1&limit=60"));
        assertEquals(11, adapter.getItemCount());

        // Sorted by date, the order outlives a rotation: a refresh after it asks for the same order.
        EventBus.getDefault().post(new OnFilterEvent(null, null, null, null, true, false));
        assertTrue(TestSupport.waitFor(() -> listRequested(server, "\"data\"}]&start=1") && list.mRecycler.isShown(), 10000));
        mController.recreate();
        mMark = server.getRequests().size();
        catalogue(mController.get()).onRefresh();
        assertTrue(TestSupport.waitFor(() -> listRequested(server, "\"data\"}]&start=1"), 10000));
    }

    @Test
    public void offlineAndServerErrorShowTheirPanels() {
        CatalogServer server = TestSupport.server();
        mMark = server.getRequests().size();
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();

        shadowOf(connectivity).setActiveNetworkInfo(null);
        ProductListFragment list = openCatalogue();
        assertTrue(TestSupport.waitFor(() -> list.mErrorLayout.isShown(), 10000));
        assertEquals(Arrays.asList("Sem conexão com a internet. Verifique sua conexão e tente novamente."),
                TestSupport.shownTexts(list.getView()));
        assertFalse(listRequested(server, "start"));
        mController.pause().stop().destroy();

        // Online, but the endpoint answers the list with an error.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        app.getSharedPreferences("prefs_endpoint", Context.MODE_PRIVATE).edit()
                .putString("prefs_key_endpoint", server.getUrl() + "/fora").commit();
        ProductListFragment failed = openCatalogue();
        assertTrue(TestSupport.waitFor(() -> failed.mErrorLayout.isShown(), 10000));
        assertEquals(Arrays.asList("Não foi possível acessar o servidor. Tente novamente mais tarde."),
                TestSupport.shownTexts(failed.getView()));
        assertFalse(failed.mRecycler.isShown());
    }

    /** The main screen with its catalogue tab selected. */
    private ProductListFragment openCatalogue() {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mController.get();
        ((SlidingTabLayout) main.findViewById(R.id.fragment_main_sliding_tab)).getTabByIndex(0).performClick();
        // The pager moves to the tab's page as frames are drawn, which Robolectric leaves to us.
        for (int frame = 0; frame < 3; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            main.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        }
        return catalogue(main);
    }

    private static ProductListFragment catalogue(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ProductListFragment) {
                return (ProductListFragment) fragment;
            }
        }
        throw new AssertionError("no catalogue fragment");
    }

    /** The texts shown while scrolling the list from its top to its end. */
    private static Set<String> scrollThrough(ProductListFragment list) {
        Set<String> seen = new LinkedHashSet<>();
        for (int step = 0; step < 20; step++) {
            seen.addAll(TestSupport.shownTexts(list.mRecycler));
            if (!list.mRecycler.canScrollVertically(1)) {
                break;
            }
            list.mRecycler.scrollBy(0, 200);
            TestSupport.waitFor(() -> true, 100);
        }
        return seen;
    }

    /** The names of the tiles whose download menu is hidden, going through the whole list. */
    private static List<String> withoutMenu(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View tile = TestSupport.itemView(list, i);
            View menu = tile == null ? null : tile.findViewById(R.id.item_product_iv_overflow);
            if (menu != null && menu.getVisibility() != View.VISIBLE) {
                names.add(((TextView) tile.findViewById(R.id.item_product_tv_name)).getText().toString());
            }
        }
        return names;
    }

    private boolean listRequested(CatalogServer server, String part) {
        List<String> requests = server.getRequests();
        for (String request : requests.subList(mMark, requests.size())) {
            if (request.startsWith("GET /Home/GetListMobile") && request.contains(part)) {
                return true;
            }
        }
        return false;
    }
}
