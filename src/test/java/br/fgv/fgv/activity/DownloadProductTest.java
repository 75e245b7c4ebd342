package br.fgv.fgv.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import br.fgv.fgv.R;
import br.fgv.fgv.TestSupport;
import br.fgv.fgv.activity.adapter.ProductPageAdapter;
import br.fgv.fgv.activity.enumerated.ProductType;
import br.fgv.fgv.model.Product;
import br.fgv.fgv.util.CatalogDaoUtils;
import br.fgv.fgv.util.UuidManager;
import server.CatalogServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6 (download a publication or HTML app) and 10 (the Downloads tab). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadProductTest.DownloadManagerShadow.class)
public class DownloadProductTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<ActivityController<?>> mStarted = new ArrayList<>();
    private CatalogServer mServer;

    @Before
    public void setUp() {
        mServer = TestSupport.server();
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void detailScreenDownloadInstallsAndUnzipsHtmlApp() throws Exception {
        TextView action = detailAction("203", ProductType.APPLICATION, "Instalar");

        action.performClick();
        assertEquals(1, finishDownloads(DownloadManager.STATUS_SUCCESSFUL));

        assertTrue(TestSupport.waitFor(() -> history().contains("203"), 10000));
        Product stored = CatalogDaoUtils.getProductDownloaded(mApp, "203");
        assertNotNull(stored);
        assertEquals("1.2.0", stored.getVersionInstalledApp());
        String zip = CatalogDaoUtils.getPathToFile(stored);
        assertTrue(new File(zip.replace(".zip", "/index.html")).isFile());
        assertFalse(new File(zip).exists());
        assertTrue(action.isShown());
        assertEquals("Abrir", action.getText().toString());
    }

    @Test
    public void failedDownloadStoresNothingAndCanBeRetried() throws Exception {
        TextView action = detailAction("101", ProductType.PUBLICATION, "Baixar");

        action.performClick();
        assertEquals(1, finishDownloads(DownloadManager.STATUS_FAILED));
        assertTrue(action.isShown());
        assertEquals("Baixar", action.getText().toString());
        assertNull(CatalogDaoUtils.getProductDownloaded(mApp, "101"));
        assertNull(CatalogDaoUtils.getProductDownloading(mApp, "101"));
        assertFalse(history().contains("101"));

        action.performClick();
        assertNotNull(CatalogDaoUtils.getProductDownloading(mApp, "101"));
    }

    /** Job 10, fed by a download started from a catalogue tile's overflow menu (job 6). */
    @Test
    public void downloadsTabShowsRunningDownloadsThenTheGridWithDetectedAppsAndDefaultContent() throws Exception {
        PackageInfo calculator = new PackageInfo();
        calculator.packageName = "br.example.catalogo.calculadora";
        shadowOf(mApp.getPackageManager()).installPackage(calculator);
        MainActivity main = start(MainActivity.class, null);
        ViewPager pager = main.findViewById(R.id.fragment_main_view_pager);

        pager.setCurrentItem(0);
        RecyclerView catalogue = ((ProductListFragment) fragment(main, 0)).getRecycler();
        View tile = tile(catalogue, "Revista de Administração Pública");
        tile.findViewById(R.id.item_product_iv_overflow).performClick();
        PopupMenu popup = ReflectionHelpers.getField(catalogue.getAdapter(), "mPopupMenu");
        popup.getMenu().performIdentifierAction(popup.getMenu().getItem(0).getItemId(), 0);
        assertTrue(TestSupport.waitFor(() -> CatalogDaoUtils.getProductDownloading(mApp, "104") != null, 10000));

        pager.setCurrentItem(1);
        View tab = fragment(main, 1).getView();
        RecyclerView downloads = tab.findViewById(R.id.downloaded_recycler);
        assertTrue(TestSupport.waitFor(() -> names(downloads).contains("Calculadora Financeira"), 10000));
        List<String> shown = names(downloads);
        assertEquals("Revista de Administração Pública", shown.get(0));
        assertTrue(tab.findViewById(R.id.downloaded_recycler_title).isShown());
        assertTrue(shown.containsAll(List.of("Manual de Boas-vindas", "Tour do Catálogo")));
        assertTrue(TestSupport.waitFor(() -> history().contains("201"), 10000));
        assertNotNull(CatalogDaoUtils.getProductDownloaded(mApp, "201"));

        assertEquals(1, finishDownloads(DownloadManager.STATUS_SUCCESSFUL));
        assertTrue(TestSupport.waitFor(() -> history().contains("104"), 10000));
        String journal = CatalogDaoUtils.getPathTo("/Publicacoes/Jornais/revista-administracao");
        assertTrue(new File(journal, "artigo-3.pdf").isFile());
        assertFalse(new File(journal + ".zip").exists());
        assertFalse(tab.findViewById(R.id.downloaded_recycler_title).isShown());
        shown = names(downloads);
        assertEquals(List.of("Calculadora Financeira", "Revista de Administração Pública"), shown.subList(0, 2));
        assertEquals(4, shown.size());
    }

    // region Helpers

    /** Starts an activity that the test ends (so its EventBus subscribers leave with it). */
    private <T extends Activity> T start(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        mStarted.add(controller);
        return controller.get();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : mStarted) {
            controller.pause().stop().destroy();
        }
    }

    /** Opens the detail screen of a product and waits for its action button to show the label. */
    private TextView detailAction(String id, ProductType type, String label) {
        Intent intent = new Intent(mApp, ProductDetailActivity.class)
                .putExtra(ProductDetailActivity.EXTRA_PRODUCT_ID, id)
                .putExtra(ProductDetailActivity.EXTRA_PRODUCT_TYPE, type);
        ProductDetailActivity detail = start(ProductDetailActivity.class, intent);
        TextView action = detail.findViewById(R.id.product_detail_btn_action);
        assertTrue(TestSupport.waitFor(() -> action.isShown() && label.contentEquals(action.getText()), 10000));
        return action;
    }

    /**
     * Android's part: ends every pending download with that status (fetching the file from the server
     * into its destination on success) and broadcasts DOWNLOAD_COMPLETE. Returns how many it ended.
     */
    private int finishDownloads(int status) throws Exception {
        DownloadManager manager = (DownloadManager) mApp.getSystemService(Context.DOWNLOAD_SERVICE);
        List<Long> ids = new ArrayList<>();
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_PENDING))) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
            }
        }
        for (long id : ids) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                File destination = new File(request.getDestination().getPath());
                try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                    Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                request.setTotalSize(destination.length());
                request.setBytesSoFar(destination.length());
            }
            request.setStatus(status);
            mApp.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        TestSupport.waitFor(() -> false, 300);
        return ids.size();
    }

    /** The product ids of the download history the server holds for this device. */
    private List<String> history() {
        List<String> ids = new ArrayList<>();
        for (JsonObject record : mServer.getDownloadHistory(UuidManager.getUUID(mApp))) {
            ids.add(record.get("idArquivoBaixado").getAsString());
        }
        return ids;
    }

    private static Fragment fragment(MainActivity main, int page) {
        ViewPager pager = main.findViewById(R.id.fragment_main_view_pager);
        return ((ProductPageAdapter) pager.getAdapter()).getFragment(page);
    }

    /** The product names the list shows, in adapter order (scrolling through it). */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View item = item(list, i);
            TextView name = item == null ? null : item.findViewById(R.id.item_product_tv_name);
            if (name == null) {
                name = item == null ? null : item.findViewById(R.id.item_download_tv_name);
            }
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    private static View tile(RecyclerView list, String name) {
        assertTrue(TestSupport.waitFor(() -> names(list).contains(name), 10000));
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View item = item(list, i);
            TextView text = item == null ? null : item.findViewById(R.id.item_product_tv_name);
            if (text != null && name.contentEquals(text.getText())) {
                return item;
            }
        }
        throw new AssertionError(name);
    }

    private static View item(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /**
     * Robolectric's DownloadManager cursor supports neither isAfterLast nor status filters; this one
     * does, and reports a request that has not started as pending, as Android does.
     */
    @Implements(DownloadManager.class)
    public static class DownloadManagerShadow extends ShadowDownloadManager {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            Integer statuses = ReflectionHelpers.getField(query, "mStatusFlags");
            String[] columns = {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR};
            MatrixCursor result = new MatrixCursor(columns);
            try (Cursor all = super.query(query)) {
                while (all.moveToNext()) {
                    int status = all.getInt(all.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    status = status == 0 ? DownloadManager.STATUS_PENDING : status;
                    if (statuses == null || (statuses & status) != 0) {
                        result.addRow(new Object[]{all.getLong(all.getColumnIndex(DownloadManager.COLUMN_ID)), status,
                                all.getLong(all.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)),
                                all.getLong(all.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))});
                    }
                }
            }
            return result;
        }
    }

    // endregion
}
