package br.fgv.fgv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import br.fgv.fgv.view.SlidingTabLayout;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): the catalogue server on a free loopback port, the endpoint setting pointed at
 * it, and the manifest's launcher activity under Robolectric as a new user meets it. Prints the
 * texts of each screen and writes its screenshot under target/screenshots. Not part of the tests:
 * run it with mvn test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("Servidor do catálogo: " + TestSupport.server().getUrl());
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        int screen = 1;
        Intent next = null;
        while (next == null && screen < 10) {
            show(activity, screen++ + "-" + activity.getClass().getSimpleName());
            activity.findViewById(R.id.tutorial_btn_next).performClick();
            TestSupport.waitFor(() -> true, 300);
            next = shadowOf(activity).getNextStartedActivity();
        }

        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        SlidingTabLayout tabs = main.findViewById(R.id.fragment_main_sliding_tab);
        for (int tab = 1; tab >= 0; tab--) {
            tabs.getTabByIndex(tab).performClick();
            TestSupport.waitFor(() -> listLoaded(main.getWindow().getDecorView()), 15000);
            TestSupport.waitFor(() -> false, 1000);
            show(main, screen++ + "-" + main.getClass().getSimpleName() + "-aba" + tab);
        }
    }

    private static boolean listLoaded(View view) {
        if (view instanceof RecyclerView && view.isShown()) {
            RecyclerView.Adapter<?> adapter = ((RecyclerView) view).getAdapter();
            return adapter != null && adapter.getItemCount() > 1;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (listLoaded(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Drawing first ends any page scroll, so the texts are those of the screenshot.
        String file = TestSupport.screenshot(root, name).toString();
        System.out.println("== " + name + " ==");
        for (String text : TestSupport.shownTexts(root)) {
            System.out.println("  " + text);
        }
        System.out.println("  (tela: " + file + ")");
    }
}
