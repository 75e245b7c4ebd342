/*
 * Checks the settings screen: two products stored as downloaded, files of 1500 and 600 bytes
 * written under the download folder, then the count, space, version and device id texts compared.
 */
package br.fgv.fgv.activity;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import br.fgv.fgv.R;
import br.fgv.fgv.TestSupport;
import br.fgv.fgv.model.Product;
import br.fgv.fgv.util.CatalogDaoUtils;
import br.fgv.fgv.util.UuidManager;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** Job 14: downloads count, space used by the download folder, version, device id. */
    @Test
    public void showsDownloadsSpaceVersionAndDevice() throws Exception {
        for (String id : new String[]{"101", "104"}) {
            Product product = TestSupport.catalogProduct(id);
            product.setIsInstalled(true);
            CatalogDaoUtils.saveProductDownloaded(RuntimeEnvironment.getApplication(), product);
        }
        write("/Publicacoes/relatorio-conjuntura.pdf", 1500);
        write("/Publicacoes/Jornais/revista-administracao/artigo-1.pdf", 600);

        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals("2", text(activity, R.id.settings_tv_total_downloaded));
        // 1500 + 600 = 2100 bytes, shown as "2.1 kB".
        assertEquals("2.1 kB", text(activity, R.id.settings_tv_total_space));
        assertEquals("2.3.19 (52)", text(activity, R.id.settings_tv_version_build));
        // The device id must be the one UuidManager gives for this activity.
        assertEquals(UuidManager.getUUID(activity), text(activity, R.id.settings_tv_device_id));
    }

    private static void write(String path, int bytes) throws Exception {
        // Creates missing folders, then writes that many zero bytes.
        File file = new File(CatalogDaoUtils.getPathTo(path));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[bytes]);
    }

    private static String text(SettingsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
