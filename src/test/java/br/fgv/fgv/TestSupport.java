package br.fgv.fgv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;
import server.CatalogServer;

import static org.robolectric.Shadows.shadowOf;

/** What the runs under Robolectric share: the catalogue server, the endpoint setting, waiting, screens. */
public final class TestSupport {
    // One server per Robolectric sandbox (this class is loaded once in each).
    private static CatalogServer sServer;

    static {
        // As on Android, URL.getContent() gives the body's stream (the JVM would decode images itself).
        try {
            URLConnection.setContentHandlerFactory(mimeType -> new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier Robolectric sandbox of this JVM
        }
    }

    private TestSupport() {
    }

    /**
     * A new event bus and file provider roots, as a new app process would have: screens left by
     * earlier tests get no events, and shared files resolve under this test's storage.
     */
    public static void freshProcess() {
        try {
            Field defaultBus = EventBus.class.getDeclaredField("defaultInstance");
            defaultBus.setAccessible(true);
            defaultBus.set(null, null);
            Field providerRoots = FileProvider.class.getDeclaredField("sCache");
            providerRoots.setAccessible(true);
            ((Map<?, ?>) providerRoots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the catalogue server once and points the app's endpoint setting at it (after freshProcess). */
    public static CatalogServer server() {
        freshProcess();
        if (sServer == null) {
            sServer = CatalogServer.start(0);
        }
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs_endpoint", Context.MODE_PRIVATE)
                .edit().putString("prefs_key_endpoint", sServer.getUrl()).commit();
        return sServer;
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** The texts of the text views that are on screen. */
    public static List<String> shownTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the view into target/screenshots/NAME.png. */
    public static File screenshot(View root, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
