package br.fgv.fgv;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ContentHandler;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import br.fgv.fgv.model.Product;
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

    /** The screens a test starts (a @Rule): each is ended after the test. */
    public static class Screens extends ExternalResource {
        private final List<ActivityController<?>> mStarted = new ArrayList<>();

        public <T extends Activity> T start(Class<T> activity, Intent intent) {
            ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
            mStarted.add(controller);
            return controller.get();
        }

        @Override
        protected void after() {
            for (ActivityController<?> controller : mStarted) {
                controller.pause().stop().destroy();
            }
        }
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

    /** A product as the catalogue data holds it (the copy a tile carries). */
    public static Product catalogProduct(String id) throws IOException {
        JsonObject data = new Gson().fromJson(new String(Files.readAllBytes(Paths.get("stubs/server/catalog.json")),
                StandardCharsets.UTF_8), JsonObject.class);
        for (JsonElement product : data.getAsJsonArray("products")) {
            if (product.getAsJsonObject().get("id").getAsString().equals(id)) {
                return new Gson().fromJson(product, Product.class);
            }
        }
        throw new AssertionError("no product " + id);
    }

    /**
     * Android's part: ends every pending download with that status (fetching the file from the server
     * into its destination on success) and broadcasts DOWNLOAD_COMPLETE. Returns how many it ended.
     * Needs the Downloads shadow.
     */
    public static int finishDownloads(int status) throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        List<Long> ids = new ArrayList<>();
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_PENDING))) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
            }
        }
        for (long id : ids) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                File destination = new File(request.getDestination().getPath());
                try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                    Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                request.setTotalSize(destination.length());
                request.setBytesSoFar(destination.length());
            }
            request.setStatus(status);
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        waitFor(() -> false, 300);
        return ids.size();
    }

    /**
     * Robolectric's DownloadManager cursor supports neither isAfterLast nor status filters; this one
     * does, and reports a request that has not started as pending, as Android does. Its ids start
     * at 1, as Android's do (the app reads 0 as "no download").
     */
    @Implements(DownloadManager.class)
    public static class Downloads extends ShadowDownloadManager {
        /** The last cursor of pending and running downloads handed out (the Downloads tab asks for those). */
        public static volatile Cursor sInProgress;

        @Implementation
        @Override
        protected long enqueue(DownloadManager.Request request) {
            long id = super.enqueue(request);
            if (id == 0) {
                super.remove(0);
                id = super.enqueue(request);
            }
            return id;
        }

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            Integer statuses = ReflectionHelpers.getField(query, "mStatusFlags");
            String[] columns = {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR};
            MatrixCursor result = new MatrixCursor(columns);
            try (Cursor all = super.query(query)) {
                while (all.moveToNext()) {
                    int status = all.getInt(all.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    status = status == 0 ? DownloadManager.STATUS_PENDING : status;
                    if (statuses == null || (statuses & status) != 0) {
                        result.addRow(new Object[]{all.getLong(all.getColumnIndex(DownloadManager.COLUMN_ID)), status,
                                all.getLong(all.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)),
                                all.getLong(all.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))});
                    }
                }
            }
            if (statuses != null && statuses == (DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING)) {
                sInProgress = result;
            }
            return result;
        }
    }

    /** The product names of a catalogue or downloads list, scrolling through it. */
    public static List<String> tileNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View item = itemView(list, i);
            TextView name = item == null ? null : item.findViewById(R.id.item_product_tv_name);
            if (name == null) {
                name = item == null ? null : item.findViewById(R.id.item_download_tv_name);
            }
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /** The view of a list position, scrolled into place; null for a position with no view. */
    public static View itemView(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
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
