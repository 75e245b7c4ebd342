/*
 * Robolectric tests of AboutActivity, which shows an about page in a WebView. The first test loads
 * the page from the catalogue test server, recreating the screen both during and after the load.
 * The second test points the stored endpoint at a loopback port with no listener and expects the
 * bundled string resource instead. The helpers count the about requests the server logged, read
 * what the WebView last loaded, and build the unreachable URL.
 */
package br.fgv.fgv.activity;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.net.ServerSocket;
import java.net.URI;

import br.fgv.fgv.R;
import br.fgv.fgv.TestSupport;
import server.CatalogServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /**
     * Job 13: the server's about page, also when the screen is recreated while it is asked for;
     * after recreation it is shown again without a new request.
     */
    @Test
    public void showsTheServersAboutPage() {
        CatalogServer server = TestSupport.server();
        ActivityController<AboutActivity> controller = Robolectric.buildActivity(AboutActivity.class).setup();
        // Recreating straight after setup rebuilds the screen while the about request may still be
        // running.
        controller.recreate();
        assertTrue(TestSupport.waitFor(() -> shown(controller.get()).contains("Sobre o catálogo"), 10000));
        assertEquals(View.GONE, controller.get().findViewById(R.id.loading_progress_wheel).getVisibility());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.about_web_view).getVisibility());

        // This count is the baseline; it must be unchanged after the next recreate, so the page is
        // shown again without being fetched.
        long asked = aboutRequests(server);
        assertTrue(asked > 0);
        controller.recreate();
        // The condition is never true, so this only lets 300 ms pass, giving a late request time
        // to reach the server before the count is compared.
        TestSupport.waitFor(() -> false, 300);
        assertTrue(shown(controller.get()).contains("Sobre o catálogo"));
        assertEquals(asked, aboutRequests(server));
    }

    /** With the server out of reach, the bundled text is shown. */
    @Test
    public void showsTheBundledTextWhenTheServerIsUnreachable() throws Exception {
        // commit() writes synchronously, so the endpoint is stored before the activity is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs_endpoint", Context.MODE_PRIVATE)
                .edit().putString("prefs_key_endpoint", unreachableUrl()).commit();
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        String bundled = activity.getString(R.string.lbl_about_content);
        assertTrue(TestSupport.waitFor(() -> shown(activity).contains(bundled), 10000));
        assertEquals(View.GONE, activity.findViewById(R.id.loading_progress_wheel).getVisibility());
    }

    private static long aboutRequests(CatalogServer server) {
        // Lower-casing the logged request line lets the path match whatever letter case the app
        // sends.
        return server.getRequests().stream().filter(r -> r.toLowerCase().contains("/informacaofgv/retornainfofgv")).count();
    }

    private static String shown(AboutActivity activity) {
        ShadowWebView.LoadData data = shadowOf((WebView) activity.findViewById(R.id.about_web_view)).getLastLoadData();
        // getLastLoadData is null until loadData is called; mapping it to "" lets contains()
        // answer false while waiting instead of throwing.
        return data == null ? "" : data.data;
    }

    /** A loopback address with a port nothing listens on. */
    static String unreachableUrl() throws Exception {
        int port;
        // Port 0 binds any free port, and try-with-resources closes the socket, so nothing is
        // listening when the URL is used.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The host comes from the test server's URL, so only the port differs from a reachable
        // address.
        return "http://" + URI.create(TestSupport.server().getUrl()).getHost() + ":" + port;
    }
}
