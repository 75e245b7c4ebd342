/*
 * Robolectric tests of product downloads, run with the TestSupport.Downloads shadow; the test
 * server records each device's download history. Each test first gets the server and the storage
 * permission. The detail-screen tests click the action button and let TestSupport.finishDownloads
 * complete or fail the queued download. They then check the local download records, the unpacked
 * files, the server history and the button label. The third test starts downloads from catalogue
 * tile menus and drives the Downloads tab through running rows, reused rows, a cancel and a
 * completion, ending with the grid order. The helpers open screens, find tiles and fragments, and
 * set the bytes DownloadManager reports.
 */
package br.fgv.fgv.activity;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import br.fgv.fgv.R;
import br.fgv.fgv.TestSupport;
import br.fgv.fgv.activity.adapter.DownloadListAdapter;
import br.fgv.fgv.activity.adapter.ProductPageAdapter;
import br.fgv.fgv.activity.runnable.DownloadUpdateRunnable;
import br.fgv.fgv.activity.enumerated.ProductType;
import br.fgv.fgv.model.Product;
import br.fgv.fgv.util.CatalogDaoUtils;
import br.fgv.fgv.util.DownloadHelper;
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
@Config(shadows = TestSupport.Downloads.class)
public class DownloadProductTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    @Rule
    public final TestSupport.Screens mScreens = new TestSupport.Screens();
    private CatalogServer mServer;

    @Before
    public void setUp() {
        mServer = TestSupport.server();
        // Granted up front so that starting a download does not stop at a runtime permission
        // request.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void detailScreenDownloadInstallsAndUnzipsHtmlApp() throws Exception {
        // The label "Instalar" shows the HTML app is not installed yet, so the click starts a
        // download.
        TextView action = detailAction("203", ProductType.APPLICATION, "Instalar");

        action.performClick();
        // finishDownloads returns how many queued downloads it ended; 1 means the click queued
        // exactly one.
        assertEquals(1, TestSupport.finishDownloads(DownloadManager.STATUS_SUCCESSFUL));

        // The server's history is written asynchronously after the download succeeds, so it is
        // polled.
        assertTrue(TestSupport.waitFor(() -> history().contains("203"), 10000));
        Product stored = CatalogDaoUtils.getProductDownloaded(mApp, "203");
        assertNotNull(stored);
        assertEquals("1.2.0", stored.getVersionInstalledApp());
        String zip = CatalogDaoUtils.getPathToFile(stored);
        // The HTML app's zip is unpacked into a folder named after it without ".zip", holding
        // index.html, and the zip itself is removed.
        assertTrue(new File(zip.replace(".zip", "/index.html")).isFile());
        assertFalse(new File(zip).exists());
        assertTrue(action.isShown());
        assertEquals("Abrir", action.getText().toString());
    }

    @Test
    public void failedDownloadStoresNothingAndCanBeRetried() throws Exception {
        TextView action = detailAction("101", ProductType.PUBLICATION, "Baixar");

        action.performClick();
        // Failing the download must clear every local record and any history entry, and restore
        // the "Baixar" label so the user can retry.
        assertEquals(1, TestSupport.finishDownloads(DownloadManager.STATUS_FAILED));
        assertTrue(action.isShown());
        assertEquals("Baixar", action.getText().toString());
        assertNull(CatalogDaoUtils.getProductDownloaded(mApp, "101"));
        assertNull(CatalogDaoUtils.getProductDownloading(mApp, "101"));
        assertFalse(history().contains("101"));

        // A second click on the same button starts over, which the new downloading record shows.
        action.performClick();
        assertNotNull(CatalogDaoUtils.getProductDownloading(mApp, "101"));

        // Started with no progress info, which the helper allows.
        Product bulletin = TestSupport.catalogProduct("106");
        // The last argument is the progress info; passing null still returns true and records the
        // download.
        assertTrue(DownloadHelper.downloadPublication(mApp, bulletin.getFileUrl(), bulletin, null));
        assertNotNull(CatalogDaoUtils.getProductDownloading(mApp, "106"));
    }

    /** Job 10, fed by a download started from a catalogue tile's overflow menu (job 6). */
    @Test
    public void downloadsTabShowsRunningDownloadsThenTheGridWithDetectedAppsAndDefaultContent() throws Exception {
        PackageInfo calculator = new PackageInfo();
        calculator.packageName = "br.example.catalogo.calculadora";
        // Registering a package with this name lets the app detect the calculator as installed
        // without any download.
        shadowOf(mApp.getPackageManager()).installPackage(calculator);
        MainActivity main = mScreens.start(MainActivity.class, null);
        ViewPager pager = main.findViewById(R.id.fragment_main_view_pager);

        pager.setCurrentItem(0);
        RecyclerView catalogue = ((ProductListFragment) fragment(main, 0)).getRecycler();
        downloadFromTile(catalogue, "Revista de Administração Pública", "104");
        downloadFromTile(catalogue, "Relatório de Conjuntura Econômica", "101");
        // An interrupted permission request answers with empty arrays: nothing more starts.
        fragment(main, 0).onRequestPermissionsResult(1, new String[0], new int[0]);

        pager.setCurrentItem(1);
        View tab = fragment(main, 1).getView();
        RecyclerView downloads = tab.findViewById(R.id.downloaded_recycler);
        // The installed calculator's tile appearing shows the downloads grid has loaded.
        assertTrue(TestSupport.waitFor(() -> TestSupport.tileNames(downloads).contains("Calculadora Financeira"), 10000));
        List<String> shown = TestSupport.tileNames(downloads);
        // The two running downloads lead the list, in the order they were started.
        assertEquals(List.of("Revista de Administração Pública", "Relatório de Conjuntura Econômica"), shown.subList(0, 2));
        assertTrue(tab.findViewById(R.id.downloaded_recycler_title).isShown());
        // The shadow keeps the cursor of the in-progress query, so the test can check the tab
        // closed it.
        assertTrue("in-progress query closed", TestSupport.Downloads.sInProgress.isClosed());
        assertTrue(shown.containsAll(List.of("Manual de Boas-vindas", "Tour do Catálogo")));

        // A download row reused for the other download stops the updater of the one it showed, which
        // would go on writing to it (sizes known, so the updaters poll; the main looper is left
        // alone meanwhile, as their posts would keep it busy).
        RecyclerView.ViewHolder row = downloads.getChildViewHolder(TestSupport.itemView(downloads, 0));
        // With a known total of 1000 bytes, each download's updater keeps polling.
        received("104", 100);
        received("101", 900);
        // Binding the same row to download 0 and then to download 1 must stop the updater of the
        // first.
        downloads.getAdapter().bindViewHolder(row, 0);
        DownloadUpdateRunnable.DownloadInfo first = ((DownloadListAdapter.ListViewHolder) row).getDownloadInfo();
        downloads.getAdapter().bindViewHolder(row, 1);
        // Read before the sizes return to 0, because after that every updater ends by itself and
        // the check would prove nothing.
        boolean firstStopped = !first.isDownloading();
        // Sizes unknown again: the updaters end, and the row shows its own download.
        received("104", 0);
        received("101", 0);
        // Binding back to position 0 leaves the row showing its own download once the updaters
        // have ended.
        downloads.getAdapter().bindViewHolder(row, 0);
        assertTrue("the first download's updater stopped", firstStopped);

        // Product 201, not downloaded through a tile in this test, must still reach the server
        // history and the local downloaded records.
        assertTrue(TestSupport.waitFor(() -> history().contains("201"), 10000));
        assertNotNull(CatalogDaoUtils.getProductDownloaded(mApp, "201"));

        // One download cancelled, then the other completed: the default content stays after the installed products.
        TestSupport.itemView(downloads, 1).findViewById(R.id.item_download_iv_cancel).performClick();
        // Cancelling the second row shows the download error toast.
        assertEquals(mApp.getString(R.string.msg_error_downloading), ShadowToast.getTextOfLatestToast());
        // Only the other download is left to finish, so exactly one completes.
        assertEquals(1, TestSupport.finishDownloads(DownloadManager.STATUS_SUCCESSFUL));
        assertTrue(TestSupport.waitFor(() -> history().contains("104"), 10000));
        String journal = CatalogDaoUtils.getPathTo("/Publicacoes/Jornais/revista-administracao");
        // The publication zip is unpacked into a folder beside it, and the zip is removed.
        assertTrue(new File(journal, "artigo-3.pdf").isFile());
        assertFalse(new File(journal + ".zip").exists());
        // With no download left running, the title of the in-progress list is hidden.
        assertFalse(tab.findViewById(R.id.downloaded_recycler_title).isShown());
        shown = TestSupport.tileNames(downloads);
        // The installed products come first, then the default content.
        assertEquals(List.of("Calculadora Financeira", "Revista de Administração Pública", "Manual de Boas-vindas", "Tour do Catálogo"), shown);
    }

    // region Helpers

    /** Starts a product's download from its catalogue tile's overflow menu. */
    private void downloadFromTile(RecyclerView catalogue, String name, String id) {
        tile(catalogue, name).findViewById(R.id.item_product_iv_overflow).performClick();
        // The adapter keeps the open popup only in this private field, so it is read by
        // reflection.
        PopupMenu popup = ReflectionHelpers.getField(catalogue.getAdapter(), "mPopupMenu");
        // The first menu item starts the download.
        popup.getMenu().performIdentifierAction(popup.getMenu().getItem(0).getItemId(), 0);
        // A downloading record in the DAO shows the download has started.
        assertTrue(TestSupport.waitFor(() -> CatalogDaoUtils.getProductDownloading(mApp, id) != null, 10000));
    }

    /** Android's part: the product's download has received that many of its 1000 bytes (0: size not known yet). */
    private void received(String id, int bytes) {
        DownloadManager manager = (DownloadManager) mApp.getSystemService(Context.DOWNLOAD_SERVICE);
        // getIdDownloadFromProduct maps the product id to its DownloadManager id, which the shadow
        // uses as the request key.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(CatalogDaoUtils.getIdDownloadFromProduct(mApp, id)));
        // For example, received("101", 900) sets a total of 1000 with 900 received, and
        // received("101", 0) sets the total back to 0, meaning unknown.
        request.setTotalSize(bytes == 0 ? 0 : 1000);
        request.setBytesSoFar(bytes);
    }

    /** Opens the detail screen of a product and waits for its action button to show the label. */
    private TextView detailAction(String id, ProductType type, String label) {
        Intent intent = new Intent(mApp, ProductDetailActivity.class)
                .putExtra(ProductDetailActivity.EXTRA_PRODUCT_ID, id)
                .putExtra(ProductDetailActivity.EXTRA_PRODUCT_TYPE, type);
        ProductDetailActivity detail = mScreens.start(ProductDetailActivity.class, intent);
        TextView action = detail.findViewById(R.id.product_detail_btn_action);
        // contentEquals compares against the button's CharSequence text, whatever its type.
        assertTrue(TestSupport.waitFor(() -> action.isShown() && label.contentEquals(action.getText()), 10000));
        return action;
    }

    /** The product ids of the download history the server holds for this device. */
    private List<String> history() {
        List<String> ids = new ArrayList<>();
        for (JsonObject record : mServer.getDownloadHistory(UuidManager.getUUID(mApp))) {
            // Each history record stores the product id under idArquivoBaixado.
            ids.add(record.get("idArquivoBaixado").getAsString());
        }
        return ids;
    }

    private static Fragment fragment(MainActivity main, int page) {
        ViewPager pager = main.findViewById(R.id.fragment_main_view_pager);
        // Fragments are taken from the pager's adapter by page: 0 is the catalogue and 1 is the
        // Downloads tab.
        return ((ProductPageAdapter) pager.getAdapter()).getFragment(page);
    }

    private static View tile(RecyclerView list, String name) {
        // Waits for the tile's name to show before searching for its view.
        assertTrue(TestSupport.waitFor(() -> TestSupport.tileNames(list).contains(name), 10000));
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View item = TestSupport.itemView(list, i);
            // Positions without a view come back null and are skipped.
            TextView text = item == null ? null : item.findViewById(R.id.item_product_tv_name);
            if (text != null && name.contentEquals(text.getText())) {
                return item;
            }
        }
        throw new AssertionError(name);
    }

    // endregion
}
