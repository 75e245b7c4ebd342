/*
 * Drives HtmlActivity in two modes: a local package given by its zip path, and a plain link. Test
 * files are written where CatalogDaoUtils resolves paths. The shadow WebView then shows which URL
 * was loaded and lets the test fetch the JavaScript object registered as "FGV". The bridge's
 * methods are called directly to check cache clearing, opening an outside browser, going back and
 * closing.
 */
package br.fgv.fgv.activity;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

import br.fgv.fgv.R;
import br.fgv.fgv.util.CatalogDaoUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HtmlActivityTest {

    /** Job 12: a local HTML package and a link, driven through the page's FGV bridge. */
    @Test
    public void showsHtmlPackageAndLinkWithBridge() throws Exception {
        // The zip path ".../guia-financas.zip" makes the activity load "index.html" from the
        // sibling folder named after the zip without its ".zip", so the page is written there.
        File index = page("/Publicacoes/Html/guia-financas/index.html");
        HtmlActivity local = open(HtmlActivity.EXTRA_FULL_PATH_FILE, CatalogDaoUtils.getPathTo("/Publicacoes/Html/guia-financas.zip"));
        ShadowWebView web = shadowOf((WebView) local.findViewById(R.id.html_web_view));
        assertEquals("file://" + index.getPath(), web.getLastLoadedUrl());

        // The page's bridge is the object the activity registered under the name "FGV".
        HtmlActivity.WebAppInterface fgv = (HtmlActivity.WebAppInterface) web.getJavascriptInterface("FGV");
        fgv.clean_cache();
        assertTrue(web.wasClearCacheCalled());
        assertEquals("Cache limpo", ShadowToast.getTextOfLatestToast());
        // Only the URL in the action query parameter is opened, not the whole address, as a
        // browsable VIEW intent.
        fgv.browser_nativo("https://app.example/sair?ref=1&action=https://noticias.example/hoje");
        Intent browser = shadowOf(local).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://noticias.example/hoje", browser.getDataString());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        fgv.close();
        assertTrue(local.isFinishing());

        HtmlActivity link = open(HtmlActivity.EXTRA_LINK, "https://noticias.example/");
        WebView linkView = link.findViewById(R.id.html_web_view);
        assertEquals("https://noticias.example/", shadowOf(linkView).getLastLoadedUrl());
        ShadowWebView linkWeb = shadowOf(linkView);
        fgv = (HtmlActivity.WebAppInterface) linkWeb.getJavascriptInterface("FGV");
        // The shadow has no real history, so the test declares that one exists; back must then
        // call goBack once and leave the activity open.
        linkWeb.setCanGoBack(true); // the page went on to another one
        fgv.back();
        assertEquals(1, linkWeb.getGoBackInvocations());
        assertFalse("back goes back in the page first", link.isFinishing());
        linkWeb.setCanGoBack(false);
        fgv.back();
        assertTrue("back on the first page closes", link.isFinishing());
    }

    /** A package without index.html opens its index.htm. */
    @Test
    public void opensIndexHtmWhenThereIsNoIndexHtml() throws Exception {
        // Here only index.htm exists inside the folder named after the zip, so the activity falls
        // back to it.
        File index = page("/Aplicativos/tour-catalogo/index.htm");
        HtmlActivity activity = open(HtmlActivity.EXTRA_FULL_PATH_FILE, CatalogDaoUtils.getPathTo("/Aplicativos/tour-catalogo.zip"));
        assertEquals("file://" + index.getPath(),
                shadowOf((WebView) activity.findViewById(R.id.html_web_view)).getLastLoadedUrl());
    }

    private static File page(String path) throws Exception {
        File file = new File(CatalogDaoUtils.getPathTo(path));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "<html><body>Guia</body></html>".getBytes("UTF-8"));
        return file;
    }

    private static HtmlActivity open(String extra, String value) {
        // The intent carries only the one extra; setup runs the activity through its start-up
        // lifecycle before the assertions read the WebView.
        Intent intent = new Intent().putExtra(extra, value);
        return Robolectric.buildActivity(HtmlActivity.class, intent).setup().get();
    }
}
