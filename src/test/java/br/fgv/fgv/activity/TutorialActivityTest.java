/*
 * Tests TutorialActivity. On the first launch the launcher intent opens it, Next pages through
 * three images, and then the main screen starts. A later launch finishes at once and starts the
 * main screen. Opened from the main screen's drawer, it pages through again and finishes without
 * starting anything. pageThrough walks the pages, checks the buttons and collects each page's
 * image through shownImage.
 */
package br.fgv.fgv.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import br.fgv.fgv.R;
import br.fgv.fgv.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the tutorial on the first launch, skipped on later ones. */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    private final Context mApp = RuntimeEnvironment.getApplication();
    /**
     * Kept only so tearDown can destroy the main screen.
     */
    private ActivityController<MainActivity> mMain;

    @After
    public void tearDown() {
        // A main screen left alive keeps its catalogue on the event bus, shared by later tests.
        if (mMain != null) {
            mMain.pause().stop().destroy();
        }
    }

    @Test
    public void firstLaunchPagesThroughThreeImagesThenOpensMainLaterLaunchesGoStraightThere() {
        Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        assertEquals(TutorialActivity.class.getName(), launch.getComponent().getClassName());
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, launch).setup().get();

        List<Integer> images = pageThrough(tutorial);
        assertEquals(Arrays.asList(R.drawable.img_tutorial_1, R.drawable.img_tutorial_2, R.drawable.img_tutorial_3), images);
        assertTrue(tutorial.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());

        // Only created: finishing and starting the main screen already happen by then.
        TutorialActivity again = Robolectric.buildActivity(TutorialActivity.class, launch).create().get();
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reopenedFromTheDrawerItShowsAgainAndReturnsWithoutStartingMain() {
        TestSupport.server();
        Robolectric.buildActivity(TutorialActivity.class).setup();   // seen once already
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mMain.get();
        main.findViewById(R.id.drawer_tv_tutorial).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), intent.getComponent().getClassName());

        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        // Opened from the drawer, it does not skip itself even though it has been seen.
        assertFalse(tutorial.isFinishing());
        assertEquals(3, pageThrough(tutorial).size());
        assertTrue(tutorial.isFinishing());
        // It returns to the main screen without starting it again.
        assertNull(shadowOf(tutorial).getNextStartedActivity());
    }

    /** Clicks Next through every page, checking the buttons; returns the image of each page. */
    private static List<Integer> pageThrough(TutorialActivity tutorial) {
        ViewPager pager = tutorial.findViewById(R.id.tutorial_pager);
        Button next = tutorial.findViewById(R.id.tutorial_btn_next);
        Button back = tutorial.findViewById(R.id.tutorial_btn_back);
        List<Integer> images = new ArrayList<>();
        // Stops when the tutorial finishes; the cap of 5 ends the loop if it never does.
        for (int page = 0; !tutorial.isFinishing() && page < 5; page++) {
            TestSupport.waitFor(() -> true, 100);
            assertEquals(page, pager.getCurrentItem());
            // Only the last of three pages, index 2, labels the button "Começar".
            assertEquals(page == 2 ? "Começar" : "Próximo", next.getText().toString());
            // Back is visible on every page but the first.
            assertEquals(page > 0, back.isShown());
            images.add(shownImage(tutorial, pager));
            next.performClick();
        }
        // Lets ButterKnife's click debouncing (a static flag) reset before the next test.
        TestSupport.waitFor(() -> true, 100);
        return images;
    }

    /** The drawable of the tutorial page the pager has in view. */
    private static int shownImage(TutorialActivity tutorial, ViewPager pager) {
        for (Fragment fragment : tutorial.getSupportFragmentManager().getFragments()) {
            ImageView image = (ImageView) fragment.getView();
            // The page in view is the one whose left edge is the current index times the pager's
            // width; for example, page 2 sits at twice the width.
            if (image != null && image.getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                // The resource id the drawable was made from.
                return shadowOf(image.getDrawable()).getCreatedFromResId();
            }
        }
        throw new AssertionError("no page in view");
    }
}
