/*
 * Opens the product detail screen for an application whose subtype is 9, a value neither type enum
 * recognises. The product is first stored as downloaded on the device. The test passes only if the
 * screen finishes itself within ten seconds.
 */
package br.fgv.fgv.activity;

import android.app.Application;
import android.content.Intent;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.fgv.fgv.TestSupport;
import br.fgv.fgv.activity.enumerated.ApplicationType;
import br.fgv.fgv.activity.enumerated.ProductType;
import br.fgv.fgv.activity.enumerated.PublicationType;
import br.fgv.fgv.model.Product;
import br.fgv.fgv.util.CatalogDaoUtils;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Error path the detail screen checks: an application subtype the app does not know. */
@RunWith(RobolectricTestRunner.class)
public class ErrorPathsRulesTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void unknownApplicationSubtypeNotInstalledClosesDetail() {
        // Both lookups return null for 9, which confirms that the subtype is unknown before the
        // screen is exercised.
        assertNull(ApplicationType.getType(9));
        assertNull(PublicationType.getType(9));

        // Started so that the detail screen has a server to query; the returned instance is not
        // needed.
        TestSupport.server();
        // Kept locally (not installed), unknown to the server: the detail screen falls back to it.
        CatalogDaoUtils.saveProductDownloaded(mApp, new Gson().fromJson(
                "{\"id\":\"299\",\"type\":1,\"subtype\":9,\"name\":\"Desconhecido\",\"imageList\":[]}", Product.class));
        // The id matches the stored product's "299", and the type marks it as an application, so
        // the screen checks the application subtype.
        Intent intent = new Intent(mApp, ProductDetailActivity.class)
                .putExtra(ProductDetailActivity.EXTRA_PRODUCT_ID, "299")
                .putExtra(ProductDetailActivity.EXTRA_PRODUCT_TYPE, ProductType.APPLICATION);
        ProductDetailActivity activity = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
        // Polls because the finish happens after the screen has done its own lookup, not during
        // setup.
        assertTrue(TestSupport.waitFor(activity::isFinishing, 10000));
    }
}
