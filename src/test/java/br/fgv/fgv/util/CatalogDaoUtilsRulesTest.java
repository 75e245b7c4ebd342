package br.fgv.fgv.util;

import android.app.Application;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import br.fgv.fgv.model.Product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The catalogue's local stores: saved (installed and integration), downloading, default content. */
@RunWith(RobolectricTestRunner.class)
public class CatalogDaoUtilsRulesTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void savedAndIntegrationStore() {
        Product installed = product("101", "'isInstalled':true,'version':'1.0'");
        CatalogDaoUtils.saveProductDownloaded(mApp, installed);
        CatalogDaoUtils.saveProductDownloaded(mApp, product("201", "'isIntegration':true,'isNew':true"));
        CatalogDaoUtils.saveProductDownloaded(mApp, product("202", ""));

        assertEquals(Collections.singleton("101"), CatalogDaoUtils.getProductDownloadedIdList(mApp));
        assertEquals(Collections.singletonList("101"), ids(CatalogDaoUtils.getProductDownloadedList(mApp)));
        List<String> merged = ids(CatalogDaoUtils.getProductDownloadedListWithIntegration(mApp));
        Collections.sort(merged);
        assertEquals(Arrays.asList("101", "201"), merged);
        assertEquals(Collections.singleton("201"), CatalogDaoUtils.getProductIntegrationHash(mApp).keySet());
        // Only an installed record counts as downloaded; the integration one is found with integration.
        assertNull(CatalogDaoUtils.getProductDownloaded(mApp, "201"));
        assertEquals(Boolean.TRUE, CatalogDaoUtils.getProductDownloadedWithIntegration(mApp, "201").isNew());
        assertNotNull(CatalogDaoUtils.getProduct(mApp, "202"));

        // Saving again replaces the record; deleting removes it from every list and the map.
        installed.setVersion("2.0");
        CatalogDaoUtils.saveProductDownloaded(mApp, installed);
        assertEquals("2.0", CatalogDaoUtils.getProductDownloaded(mApp, "101").getVersion());
        CatalogDaoUtils.deleteProductDownloaded(mApp, "101");
        CatalogDaoUtils.deleteProductDownloaded(mApp, "201");
        assertTrue(CatalogDaoUtils.getProductDownloadedIdList(mApp).isEmpty());
        assertTrue(CatalogDaoUtils.getProductDownloadedListWithIntegration(mApp).isEmpty());
        assertNull(CatalogDaoUtils.getProductDownloadedWithIntegration(mApp, "101"));
    }

    @Test
    public void downloadingStoreMapsDownloadIdToProduct() {
        CatalogDaoUtils.saveProductDownloading(mApp, product("104", "'idDownload':42"));
        CatalogDaoUtils.saveProductDownloading(mApp, product("101", "'idDownload':43"));

        assertEquals("101", CatalogDaoUtils.getProductFromIdDownload(mApp, 43).getId());
        assertNull(CatalogDaoUtils.getProductFromIdDownload(mApp, 99));
        assertEquals(42, CatalogDaoUtils.getIdDownloadFromProduct(mApp, "104"));
        assertEquals(0, CatalogDaoUtils.getIdDownloadFromProduct(mApp, "999"));

        CatalogDaoUtils.deleteProductDownloading(mApp, "104");
        assertNull(CatalogDaoUtils.getProductDownloading(mApp, "104"));
        assertEquals(0, CatalogDaoUtils.getIdDownloadFromProduct(mApp, "104"));
        assertEquals(Collections.singletonList("101"), ids(CatalogDaoUtils.getProductDownloadingList(mApp)));
    }

    @Test
    public void defaultContentKeepsOrderAndEmptiesCleanly() {
        assertTrue(CatalogDaoUtils.getDefaultContent(mApp).isEmpty());
        CatalogDaoUtils.saveDefaultContent(mApp, Arrays.asList(product("205", "'name':'Tour'"),
                product("107", "'name':'Manual'"), product("205", "'name':'Tour 2'")));
        List<Product> saved = CatalogDaoUtils.getDefaultContent(mApp);
        assertEquals(Arrays.asList("205", "107"), ids(saved));
        assertEquals("Tour 2", saved.get(0).getName());

        CatalogDaoUtils.deleteFromDefaultContent(mApp, "205");
        assertEquals(Collections.singletonList("107"), ids(CatalogDaoUtils.getDefaultContent(mApp)));
        CatalogDaoUtils.deleteFromDefaultContent(mApp, "107");
        assertTrue(CatalogDaoUtils.getDefaultContent(mApp).isEmpty());
    }

    private static Product product(String id, String more) {
        String json = "{'id':'" + id + "','type':" + (id.startsWith("2") ? 1 : 2) + ",'subtype':11"
                + (more.isEmpty() ? "" : "," + more) + "}";
        return new Gson().fromJson(json.replace('\'', '"'), Product.class);
    }

    private static List<String> ids(List<Product> products) {
        List<String> ids = new ArrayList<>();
        for (Product product : products) {
            ids.add(product.getId());
        }
        return ids;
    }
}
