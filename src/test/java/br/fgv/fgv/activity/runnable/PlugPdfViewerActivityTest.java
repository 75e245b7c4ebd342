package br.fgv.fgv.activity.runnable;

import android.content.Intent;

import com.epapyrus.plugpdf.SimpleDocumentReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import br.fgv.fgv.util.CatalogDaoUtils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlugPdfViewerActivityTest {

    /** Job 18: the reader starts with a PDF, the licence is refused, no document is shown, it closes cleanly. */
    @Test
    public void startsWithARefusedLicenceAndNoDocument() throws Exception {
        File pdf = new File(CatalogDaoUtils.getPathTo("/Publicacoes/relatorio-conjuntura.pdf"));
        pdf.getParentFile().mkdirs();
        Files.copy(new File("stubs/server/files/Publicacoes/relatorio-conjuntura.pdf").toPath(), pdf.toPath());
        Intent intent = new Intent()
                .putExtra(PlugPdfViewerActivity.EXTRA_FULL_PATH, pdf.getParent())
                .putExtra(PlugPdfViewerActivity.EXTRA_NAME, pdf.getName());

        ActivityController<PlugPdfViewerActivity> controller = Robolectric.buildActivity(PlugPdfViewerActivity.class, intent).setup();
        assertFalse(controller.get().isFinishing());
        Field field = PlugPdfViewerActivity.class.getDeclaredField("m_document_reader");
        field.setAccessible(true);
        SimpleDocumentReader reader = (SimpleDocumentReader) field.get(controller.get());
        assertNotNull("reader created despite the refusal", reader);
        assertNull(reader.getDocument());

        controller.pause().stop().destroy();
        assertTrue(controller.get().isDestroyed());
        assertTrue("file left as it was", pdf.isFile());
    }
}
