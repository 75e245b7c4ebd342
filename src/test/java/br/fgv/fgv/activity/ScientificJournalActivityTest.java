/*
 * Tests ScientificJournalActivity on journal 104, reached the way the app reaches it. open copies
 * the journal archive to its download location and calls CatalogDaoUtils.openPublication from a
 * plain activity. It then builds the journal screen from the intent that call starts. The tests
 * expand sections with tap, which sends real touch events, pick articles found by text with find,
 * and check which texts are shown. One test reads the article PDF from the toolbar; the other runs
 * in large landscape and checks the article pane beside the sections.
 */
package br.fgv.fgv.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import br.fgv.fgv.R;
import br.fgv.fgv.TestSupport;
import br.fgv.fgv.model.Product;
import br.fgv.fgv.util.CatalogDaoUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScientificJournalActivityTest {

    /** Job 11: journal 104 opened as the app opens it, sections, article detail, read its PDF. */
    @Test
    public void readsAJournalArticle() throws Exception {
        ScientificJournalActivity activity = open();
        File article = new File(CatalogDaoUtils.getPathTo("/Publicacoes/Jornais/revista-administracao/artigo-1.pdf"));
        assertTrue("archive unzipped", article.isFile());
        // Opening must have unpacked the archive into a folder of the same name and removed the
        // archive.
        assertFalse("archive removed", new File(article.getParent() + ".zip").exists());

        View root = activity.getWindow().getDecorView();
        // Lets the section list lay out before its texts are read.
        TestSupport.waitFor(() -> false, 200);
        List<String> texts = TestSupport.shownTexts(root);
        assertTrue(texts.toString(), texts.contains("Artigos") && texts.contains("Ensaios"));
        // Sections start collapsed, so their articles are not shown.
        assertFalse(texts.contains("Gestão pública e inovação"));

        tap(activity.findViewById(R.id.section_recycler), find(root, "Artigos"));
        // These waits are not asserted; the asserts below check the outcome.
        TestSupport.waitFor(() -> TestSupport.shownTexts(root).contains("Orçamento participativo"), 3000);
        find(root, "Gestão pública e inovação").performClick();
        TestSupport.waitFor(() -> TestSupport.shownTexts(root).contains("Ana Souza"), 3000);
        texts = TestSupport.shownTexts(root);
        // On a narrow screen the article replaces the section list, so "Ensaios" must be gone.
        assertTrue(texts.toString(), texts.contains("Gestão pública e inovação")
                && texts.contains("Resumo do artigo sobre inovação.") && !texts.contains("Ensaios"));

        MenuItem read = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_item_read);
        assertNotNull("read action shown", read);
        activity.onOptionsItemSelected(read);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The provider URI maps the file's path under the download folder.
        assertEquals("content://br.fgv.fgv.provider/catalogo/Publicacoes/Jornais/revista-administracao/artigo-1.pdf",
                String.valueOf(view.getData()));
    }

    /** Large landscape: the article beside the sections shows only the parts each picked article has. */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void sideBySideArticleShowsOnlyItsParts() throws Exception {
        ScientificJournalActivity activity = open();
        View root = activity.getWindow().getDecorView();
        // Held before any pick, so the same view is checked for each article.
        View summary = activity.findViewById(R.id.journal_detail_summary_title);
        TestSupport.waitFor(() -> false, 200);
        tap(activity.findViewById(R.id.section_recycler), find(root, "Ensaios"));
        TestSupport.waitFor(() -> find(root, "Transparência e dados abertos") != null, 3000);
        find(root, "Transparência e dados abertos").performClick();
        TestSupport.waitFor(() -> TestSupport.shownTexts(root).contains("Diego Alves"), 3000);
        // The first article picked has no summary, so its title must be hidden too.
        assertFalse("no summary, no summary title", summary.isShown());

        tap(activity.findViewById(R.id.section_recycler), find(root, "Artigos"));
        TestSupport.waitFor(() -> find(root, "Gestão pública e inovação") != null, 3000);
        find(root, "Gestão pública e inovação").performClick();
        TestSupport.waitFor(() -> TestSupport.shownTexts(root).contains("Ana Souza"), 3000);
        // Picking an article that has a summary must show the title again.
        assertTrue(summary.isShown());
        assertTrue(TestSupport.shownTexts(root).contains("Resumo do artigo sobre inovação."));
    }

    /** Journal 104 downloaded and opened as the app opens it. */
    private static ScientificJournalActivity open() throws Exception {
        TestSupport.freshProcess();
        Product journal = TestSupport.catalogProduct("104");
        File zip = new File(CatalogDaoUtils.getPathToFile(journal));
        zip.getParentFile().mkdirs();
        // Puts the stub server's file where a finished download would be.
        Files.copy(new File("stubs/server/files" + journal.getFileUrl()).toPath(), zip.toPath());
        // A plain caller activity whose started intent can be read back.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        CatalogDaoUtils.openPublication(caller, journal, zip.getPath());
        Intent started = shadowOf(caller).getNextStartedActivity();
        // Built from the intent the app itself produced.
        return Robolectric.buildActivity(ScientificJournalActivity.class, started).setup().get();
    }

    /**
     * Depth-first search for the first TextView whose text equals the given text; null when there
     * is none.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger tap on a row of the list, as the expandable list's touch listener sees it. */
    private static void tap(RecyclerView list, View row) {
        // Centre of the row, in the list's coordinates, since a row's left and top are relative to
        // its parent.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same point 50 ms apart make a short tap.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
