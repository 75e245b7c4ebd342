/*
 * Robolectric tests of what tapping a stored product starts, first from the downloads tab and then
 * from the detail screen of a paid publication. The first test registers a launchable package and
 * stores catalogue products as installed through install. It then taps tiles by name through open,
 * which drains earlier started activities and resets toasts, and through started, which waits for
 * an activity, a dialog or a toast. The order of taps matters: the network is off for the first
 * tap and restored for the rest. The last tap leaves the tab before the server answers.
 */
package br.fgv.fgv.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import br.fgv.fgv.R;
import br.fgv.fgv.TestSupport;
import br.fgv.fgv.activity.adapter.ProductPageAdapter;
import br.fgv.fgv.activity.enumerated.ProductType;
import br.fgv.fgv.model.JournalSection;
import br.fgv.fgv.model.Product;
import br.fgv.fgv.util.CatalogDaoUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: opening an installed product, after the version check against the server. */
@RunWith(RobolectricTestRunner.class)
public class OpenProductTest {

    /**
     * Package shared by the installed package record and its launcher component, so the launch
     * intent of the app tile can be compared with the component registered below.
     */
    private static final String CALCULATOR = "br.example.catalogo.calculadora";

    private final Application mApp = RuntimeEnvironment.getApplication();
    @Rule
    public final TestSupport.Screens mScreens = new TestSupport.Screens();

    @Test
    public void downloadsTabOpensEachInstalledProductByItsType() throws Exception {
        // Set up before any screen starts, since the screens ask it for the catalogue and for
        // versions.
        TestSupport.server();
        PackageInfo calculator = new PackageInfo();
        calculator.packageName = CALCULATOR;
        // A package alone has no launch intent: the component and its MAIN/LAUNCHER filter below
        // are what let a launch lookup for this package resolve.
        shadowOf(mApp.getPackageManager()).installPackage(calculator);
        ComponentName launcher = new ComponentName(CALCULATOR, CALCULATOR + ".Principal");
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // A null version keeps the catalogue's version and leaves the product unlocked.
        for (String id : new String[]{"101", "102", "104", "201", "202", "204"}) {
            install(id, null);
        }
        // An older version that an earlier check locked; the server now offers 1.2.0, not required.
        install("203", "1.0.0");

        MainActivity main = mScreens.start(MainActivity.class, null);
        ((ViewPager) main.findViewById(R.id.fragment_main_view_pager)).setCurrentItem(1);
        RecyclerView grid = main.findViewById(R.id.downloaded_recycler);
        // Waits up to 10000 ms for the version-locked product's tile, which shows that the
        // downloaded list has loaded.
        assertTrue(TestSupport.waitFor(() -> TestSupport.tileNames(grid).contains("Simulador de Investimentos"), 10000));

        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored after the offline tap; setting null makes the
        // device look offline.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Offline, the locked product cannot be checked against the server, so an update dialog is
        // expected instead of the product; its positive button must lead to the detail screen.
        open(grid, "Simulador de Investimentos");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Atualização", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(ProductDetailActivity.class.getName(), started().getComponent().getClassName());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // With the network back, the check finds 1.2.0 is not required, so the product opens as
        // HTML and its lock is cleared.
        Intent html = open(grid, "Simulador de Investimentos");
        assertEquals(HtmlActivity.class.getName(), html.getComponent().getClassName());
        String zip = html.getStringExtra(HtmlActivity.EXTRA_FULL_PATH_FILE);
        // The extra names the archive, and the unpacked folder has the same path without ".zip":
        // for example ".../app.zip" must give ".../app/index.html".
        assertTrue(new File(zip.replace(".zip", "/index.html")).isFile());
        assertFalse(CatalogDaoUtils.getProductDownloaded(mApp, "203").isLockProductForUpdate());

        Intent pdf = open(grid, "Relatório de Conjuntura Econômica");
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        // A content URI from the app's own provider, together with the read grant checked below,
        // is what lets another app's viewer read the private file.
        assertEquals("content", pdf.getData().getScheme());
        assertEquals("br.fgv.fgv.provider", pdf.getData().getAuthority());
        assertTrue(pdf.getData().getPath().endsWith("/Publicacoes/relatorio-conjuntura.pdf"));
        assertTrue((pdf.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        Intent ebook = open(grid, "História do Brasil Contemporâneo");
        assertEquals("br.fgv.fgv.provider", ebook.getData().getAuthority());
        assertTrue((ebook.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        Intent journal = open(grid, "Revista de Administração Pública");
        assertEquals(ScientificJournalActivity.class.getName(), journal.getComponent().getClassName());
        // Sections travel as a parcelable list; the second one is checked by title.
        List<JournalSection> sections = journal.getParcelableArrayListExtra(ScientificJournalActivity.EXTRA_SECTION_LIST);
        assertEquals("Ensaios", sections.get(1).getTitle());
        assertEquals("revista-administracao", journal.getStringExtra(ScientificJournalActivity.EXTRA_JOURNAL_FOLDER_NAME));

        assertEquals(launcher, open(grid, "Calculadora Financeira").getComponent());
        // Not on the device: no launch intent, a message instead of a crash.
        assertNull(open(grid, "Central de Atendimento"));
        assertEquals("Não foi possível abrir o arquivo", ShadowToast.getTextOfLatestToast());

        Intent link = open(grid, "Portal de Notícias");
        assertEquals(HtmlActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("https://noticias.example/", link.getStringExtra(HtmlActivity.EXTRA_LINK));

        // Tapped, then the tab is left before the server answers: the answer opens nothing.
        TestSupport.itemView(grid, 0).performClick();
        // The tile was tapped just before; the tab's fragment is then removed at once with
        // commitNow, so the server's answer arrives after it is gone.
        ViewPager pager = main.findViewById(R.id.fragment_main_view_pager);
        Fragment tab = ((ProductPageAdapter) pager.getAdapter()).getFragment(1);
        main.getSupportFragmentManager().beginTransaction().remove(tab).commitNow();
        // The condition never holds, so this simply lets 500 ms of pending work and the answer
        // run.
        TestSupport.waitFor(() -> false, 500);
        assertEquals(null, shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void paidPublicationOpensItsStoreLinkFromTheDetailScreen() {
        TestSupport.server();
        // Opened by id and type only, so the screen has to load the product from the server before
        // it can show its label.
        Intent intent = new Intent(mApp, ProductDetailActivity.class)
                .putExtra(ProductDetailActivity.EXTRA_PRODUCT_ID, "105")
                .putExtra(ProductDetailActivity.EXTRA_PRODUCT_TYPE, ProductType.PUBLICATION);
        ProductDetailActivity detail = mScreens.start(ProductDetailActivity.class, intent);
        TextView action = detail.findViewById(R.id.product_detail_btn_action);
        assertTrue(TestSupport.waitFor(() -> action.isShown() && "Comprar".contentEquals(action.getText()), 10000));

        // Buying is expected to open the store page with ACTION_VIEW.
        action.performClick();
        Intent store = started();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://loja.example/publicacoes/anuario-juridico-2024", store.getDataString());
        // The product is expected to have a downloaded record even though nothing was downloaded.
        assertNotNull(CatalogDaoUtils.getProductDownloaded(mApp, "105"));
    }

    // region Helpers

    /** Stores a catalogue product as downloaded and installed, with its file where a download puts it. */
    private void install(String id, String version) throws Exception {
        Product product = TestSupport.catalogProduct(id);
        product.setIsInstalled(true);
        // A version marks an older copy that an earlier check locked for update.
        if (version != null) {
            product.setVersion(version);
            product.setLockProductForUpdate(true);
        }
        // The file is copied only when the stub server holds one for the product's file URL; other
        // products get only the stored record.
        File source = new File("stubs/server/files" + product.getFileUrl());
        if (source.isFile()) {
            // Placed where CatalogDaoUtils expects a downloaded file, so opening it works as after
            // a real download.
            File target = new File(CatalogDaoUtils.getPathToFile(product));
            target.getParentFile().mkdirs();
            Files.copy(source.toPath(), target.toPath());
        }
        CatalogDaoUtils.saveProductDownloaded(mApp, product);
    }

    /** Taps the grid item with that name and returns the activity it starts. */
    private Intent open(RecyclerView grid, String name) {
        // Each call to getNextStartedActivity consumes one entry, so this empty loop empties the
        // queue and started sees only what this tap starts.
        while (shadowOf(mApp).getNextStartedActivity() != null) {
            // drops what earlier taps started
        }
        // Clears the last toast, which would otherwise end started's wait at once.
        ShadowToast.reset();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            View item = TestSupport.itemView(grid, i);
            // Rows that itemView returns as null are skipped.
            TextView text = item == null ? null : item.findViewById(R.id.item_product_tv_name);
            if (text != null && name.contentEquals(text.getText())) {
                item.performClick();
                return started();
            }
        }
        // A name that is on no tile fails the test, with the name as the message.
        throw new AssertionError(name);
    }

    private Intent started() {
        // One-element array, because the lambda cannot assign a local; it keeps the intent the
        // condition consumes, which would otherwise be lost.
        Intent[] next = new Intent[1];
        // Polls up to 10000 ms until an activity starts, an alert dialog is showing or any toast
        // exists; in the last two cases the result is null.
        TestSupport.waitFor(() -> (next[0] = shadowOf(mApp).getNextStartedActivity()) != null
                || ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                || ShadowToast.getLatestToast() != null, 10000);
        return next[0];
    }

    // endregion
}
