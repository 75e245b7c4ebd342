package br.fgv.fgv.activity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import br.fgv.fgv.R;
import br.fgv.fgv.TestSupport;
import br.fgv.fgv.activity.enumerated.ApplicationType;
import br.fgv.fgv.activity.enumerated.ProductType;
import br.fgv.fgv.activity.enumerated.PublicationType;
import br.fgv.fgv.model.Product;
import br.fgv.fgv.util.CatalogDaoUtils;
import br.fgv.fgv.webservice.FGVService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Error paths the screens check: an empty endpoint, an application subtype the app does not know. */
@RunWith(RobolectricTestRunner.class)
public class ErrorPathsRulesTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void emptyEndpointIsRefused() {
        String current = TestSupport.server().getUrl();
        EndpointConfigActivity activity = Robolectric.buildActivity(EndpointConfigActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.endpoint_et_new)).setText("");
        activity.findViewById(R.id.endpoint_btn_change).performClick();
        TestSupport.waitFor(() -> false, 200);

        assertEquals("Endpoint não pode ser vazio", ShadowToast.getTextOfLatestToast());
        assertEquals(current, mApp.getSharedPreferences(FGVService.PREFS_ENDPOINT, Context.MODE_PRIVATE)
                .getString(FGVService.PREFS_KEY_ENDPOINT, null));
    }

    @Test
    public void unknownApplicationSubtypeNotInstalledClosesDetail() {
        assertNull(ApplicationType.getType(9));
        assertNull(PublicationType.getType(9));

        TestSupport.server();
        // Kept locally (not installed), unknown to the server: the detail screen falls back to it.
        CatalogDaoUtils.saveProductDownloaded(mApp, new Gson().fromJson(
                "{\"id\":\"299\",\"type\":1,\"subtype\":9,\"name\":\"Desconhecido\",\"imageList\":[]}", Product.class));
        Intent intent = new Intent(mApp, ProductDetailActivity.class)
                .putExtra(ProductDetailActivity.EXTRA_PRODUCT_ID, "299")
                .putExtra(ProductDetailActivity.EXTRA_PRODUCT_TYPE, ProductType.APPLICATION);
        ProductDetailActivity activity = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
        assertTrue(TestSupport.waitFor(activity::isFinishing, 10000));
    }
}
