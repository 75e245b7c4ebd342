/*
 * Robolectric tests of ProductDetailActivity: what it shows for a product, which action label it
 * picks for each type and state, cancelling its download, and updating then deleting an installed
 * app. Screens open through open, which round-trips the intent through a Parcel and waits until
 * the content is visible. byId opens a screen by id and type instead of a full product. install
 * stores a product as installed without files, and broadcastComplete sends the download-complete
 * broadcast. Every test runs on a tall screen with the TestSupport.Downloads shadow, and tearDown
 * idles the main looper after each one.
 */
package br.fgv.fgv.activity;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import br.fgv.fgv.TestSupport;
import br.fgv.fgv.activity.event.OnDownloadComplete;
import br.fgv.fgv.activity.enumerated.ProductType;
import br.fgv.fgv.model.Product;
import br.fgv.fgv.util.CatalogDaoUtils;
import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5, 7 and 9: the product detail screen, cancelling its download, updating and deleting. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp", shadows = TestSupport.Downloads.class)
public class ProductDetailScreenTest {

    private final Context mApp = RuntimeEnvironment.getApplication();
    @Rule
    public final TestSupport.Screens mScreens = new TestSupport.Screens();

    @After
    public void tearDown() {
        // lets the click debouncer re-enable itself before the screens go
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void detailFromTileShowsServerHeaderGalleryInfoAndDownloadLabel() throws Exception {
        TestSupport.server();
        ProductDetailActivity detail = open(new Intent(mApp, ProductDetailActivity.class)
                .putExtra(ProductDetailActivity.EXTRA_PRODUCT, TestSupport.catalogProduct("104")));

        // #1E5AA8 darkened by 5 on each channel
        assertEquals(Color.rgb(0x19, 0x55, 0xA3), ((ColorDrawable) detail.mHeader.getBackground()).getColor());
        // The gallery has the two images of the product's details, and it is visible.
        assertEquals(2, detail.mGallery.getAdapter().getItemCount());
        assertTrue(detail.mGallery.isShown());
        // The list is the failure message, so a missing text shows what was on screen instead.
        List<String> texts = TestSupport.shownTexts(detail.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Revista de Administração Pública", "Baixar",
                "1ª edição", "2 KB", "Editora Catálogo", "10/05/2024", "12", "Publicações", "Português", "Equipe Editorial")));
        // Not installed, so no delete button and no parent version.
        assertFalse(detail.mDelete.isShown());
        assertFalse(detail.mParentVersion.isShown());
    }

    @Test
    public void actionLabelFollowsTypeAndInstalledState() throws Exception {
        // The stub server's URL, kept to build an endpoint on another port further on.
        String endpoint = TestSupport.server().getUrl();
        // Installed copies make the expected labels for 101 and 203 "Ler" and "Abrir".
        install(TestSupport.catalogProduct("101"));
        install(TestSupport.catalogProduct("203"));

        // by id and type, as a banner opens it
        ProductDetailActivity apk = byId("201", ProductType.APPLICATION);
        assertEquals("Instalar", apk.mAction.getText().toString());   // APK
        // With no store app on the device, Instalar opens the store's web page.
        String page = "https://play.google.com/store/apps/details?id=br.example.catalogo.calculadora";
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), new ResolveInfo());
        // With activity checks on, only intents that resolve can start, and the web page is the
        // intent given a resolver above.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        apk.mAction.performClick();
        assertEquals(page, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertEquals("Acessar", byId("202", ProductType.APPLICATION).mAction.getText().toString());    // link
        assertEquals("Comprar", byId("105", ProductType.PUBLICATION).mAction.getText().toString());    // paid
        assertEquals("Ler", byId("101", ProductType.PUBLICATION).mAction.getText().toString());        // installed
        ProductDetailActivity installedApp = byId("203", ProductType.APPLICATION);
        assertEquals("Abrir", installedApp.mAction.getText().toString());
        // Only an installed product is expected to show the delete button.
        assertTrue(installedApp.mDelete.isShown());

        // A download's end told while the details still load (a server that holds its answer, then
        // drops it): the label comes with the installed copy.
        ServerSocket holding = new ServerSocket(0);
        // The trailing digits of the stub URL, its port, are replaced by the port of a socket that
        // never answers, so the details request hangs.
        mApp.getSharedPreferences("prefs_endpoint", Context.MODE_PRIVATE).edit()
                .putString("prefs_key_endpoint", endpoint.replaceFirst("\\d+$", "" + holding.getLocalPort())).commit();
        ProductDetailActivity loading = mScreens.start(ProductDetailActivity.class, new Intent(mApp, ProductDetailActivity.class)
                .putExtra(ProductDetailActivity.EXTRA_PRODUCT_ID, "101").putExtra(ProductDetailActivity.EXTRA_PRODUCT_TYPE, ProductType.PUBLICATION));
        // Posted while the details request is still pending.
        EventBus.getDefault().post(new OnDownloadComplete(1, DownloadManager.STATUS_SUCCESSFUL, TestSupport.catalogProduct("101")));
        TestSupport.waitFor(() -> false, 300);
        // Closing the socket drops the held connection, so the details request fails.
        holding.close();
        // The label must still come from the installed copy saved by the download event, even
        // though the details never loaded.
        assertTrue(TestSupport.waitFor(() -> loading.mAction.isShown() && "Ler".contentEquals(loading.mAction.getText()), 10000));
    }

    @Test
    public void cancelRemovesRunningDownloadAndRestoresButtons() throws Exception {
        String endpoint = TestSupport.server().getUrl();
        // Storage permission is granted before the tap that starts the download.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ProductDetailActivity detail = open(new Intent(mApp, ProductDetailActivity.class)
                .putExtra(ProductDetailActivity.EXTRA_PRODUCT, TestSupport.catalogProduct("101")));
        detail.mAction.performClick();

        ShadowDownloadManager downloads = shadowOf((DownloadManager) mApp.getSystemService(Context.DOWNLOAD_SERVICE));
        // The tap queues exactly one request, stored under the id saved for the product.
        assertEquals(1, downloads.getRequestCount());
        long id = CatalogDaoUtils.getIdDownloadFromProduct(mApp, "101");
        // The request URL is the endpoint followed by the product's file path.
        assertEquals(endpoint + "/Publicacoes/relatorio-conjuntura.pdf", shadowOf(downloads.getRequest(id)).getUri().toString());
        assertTrue(detail.mProgressContent.isShown());
        assertFalse(detail.mAction.isShown());

        // A pause before the second click, since clicks are debounced (see tearDown).
        TestSupport.waitFor(() -> true, 100);
        detail.mCancel.performClick();
        // Cancelling removes the request from the download manager.
        assertEquals(0, downloads.getRequestCount());
        // Android reports the removed download as finished; the app then drops its record.
        broadcastComplete(id);
        assertNull(CatalogDaoUtils.getProductDownloading(mApp, "101"));
        assertFalse(detail.mProgressContent.isShown());
        assertTrue(detail.mAction.isShown());
        // Buttons return to the not-downloaded state.
        assertEquals("Baixar", detail.mAction.getText().toString());
    }

    @Test
    public void updateInstalledAppToServerVersionThenDeleteIt() throws Exception {
        TestSupport.server();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Product old = TestSupport.catalogProduct("203");
        // Stored at 1.0.0, older than the server's version, so the screen offers an update.
        old.setVersion("1.0.0");
        install(old);
        File folder = new File(CatalogDaoUtils.getPathToDirectory() + "/Aplicativos/simulador-investimentos");
        assertTrue(folder.mkdirs());
        // An old file in the installed folder shows whether the update replaces the folder instead
        // of merging into it.
        Files.write(new File(folder, "antigo.html").toPath(), "v1".getBytes(StandardCharsets.UTF_8));

        ProductDetailActivity detail = open(new Intent(mApp, ProductDetailActivity.class)
                .putExtra(ProductDetailActivity.EXTRA_PRODUCT, TestSupport.catalogProduct("203")));
        // server 1.2.0 is newer than the stored 1.0.0
        assertTrue(detail.mUpdate.isShown());
        detail.mUpdate.performClick();
        // Finishes every queued download as successful.
        TestSupport.finishDownloads(DownloadManager.STATUS_SUCCESSFUL);

        assertEquals("1.2.0", CatalogDaoUtils.getProductDownloaded(mApp, "203").getVersion());
        // The old file is gone and the new index.html is there, so the folder was replaced.
        assertFalse(new File(folder, "antigo.html").exists());
        assertTrue(new File(folder, "index.html").isFile());
        assertFalse(detail.mUpdate.isShown());
        assertEquals("Abrir", detail.mAction.getText().toString());

        // Pause so the debounced click is accepted.
        TestSupport.waitFor(() -> true, 100);
        detail.mDelete.performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertNull(CatalogDaoUtils.getProductDownloaded(mApp, "203"));
        assertFalse(folder.exists());
        // After confirming, the record and folder are removed and the screen closes.
        assertTrue(detail.isFinishing());
    }

    /** Starts the screen with the intent parcelled, as Android hands it over. */
    private ProductDetailActivity open(Intent sent) {
        Parcel parcel = Parcel.obtain();
        // Written and then read back from position 0, so the screen gets a new Intent whose
        // extras, like a delivered one, must still be unparcelled.
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Without this class loader the Product extra could not be read back from the parcel.
        intent.setExtrasClassLoader(Product.class.getClassLoader());
        ProductDetailActivity detail = mScreens.start(ProductDetailActivity.class, intent);
        // Waits up to 10000 ms for the content to become visible, which marks the details as
        // loaded.
        assertTrue(TestSupport.waitFor(() -> detail.mContent.getVisibility() == View.VISIBLE, 10000));
        return detail;
    }

    private ProductDetailActivity byId(String id, ProductType type) {
        // No Product extra, so the screen has to fetch the product by id.
        return open(new Intent(mApp, ProductDetailActivity.class)
                .putExtra(ProductDetailActivity.EXTRA_PRODUCT_ID, id)
                .putExtra(ProductDetailActivity.EXTRA_PRODUCT_TYPE, type));
    }

    private void install(Product product) {
        // Only the stored record changes; no file is written.
        product.setIsInstalled(true);
        CatalogDaoUtils.saveProductDownloaded(mApp, product);
    }

    private void broadcastComplete(long id) {
        mApp.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The condition holds at once, so this only lets the receiver run for up to 200 ms.
        TestSupport.waitFor(() -> true, 200);
    }

}
