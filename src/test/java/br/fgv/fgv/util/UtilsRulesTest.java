package br.fgv.fgv.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

    @Test
    public void versionCompare() {
        assertEquals(-1, Utils.versionCompare("1.2", "1.10"));
        assertEquals(1, Utils.versionCompare("2.0", "1.9.9"));
        assertEquals(0, Utils.versionCompare("1.2.0", " 1.2"));
        assertEquals(-1, Utils.versionCompare("1.2", "1.2.1"));
    }

    @Test
    public void responseSuccessInBothEnvelopes() {
        assertTrue(Utils.isResponseSuccessful(json("{'Sucesso':true,'data':[]}")));
        assertTrue(Utils.isResponseSuccessful(json("[{'Sucesso':true,'mensagem':'ok'}]")));
        assertFalse(Utils.isResponseSuccessful(json("{'Sucesso':false,'data':[]}")));
        assertFalse(Utils.isResponseSuccessful(json("[{'Sucesso':false}]")));
        assertFalse(Utils.isResponseSuccessful(json("{'data':[]}")));
        assertFalse(Utils.isResponseSuccessful(json("[]")));
        assertFalse(Utils.isResponseSuccessful(json("['Sucesso']")));
        assertFalse(Utils.isResponseSuccessful(JsonNull.INSTANCE));
        assertFalse(Utils.isResponseSuccessful(null));
    }

    @Test
    public void unzipMakesTheFoldersOfItsFiles() throws Exception {
        File dir = Files.createTempDirectory("zip").toFile();
        File zip = new File(dir, "pacote.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("css/estilo.css"));   // no entry for css/ itself
            out.write('x');
        }
        ZipUtils.unzip(zip.getPath(), dir.getPath() + "/");
        assertTrue(new File(dir, "css/estilo.css").isFile());
    }

    private static JsonElement json(String text) {
        return new Gson().fromJson(text.replace('\'', '"'), JsonElement.class);
    }
}
