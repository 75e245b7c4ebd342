/*
 * Checks the endpoint settings screen against a local catalogue server. A stored unreachable URL
 * is shown as current at first. A reachable one is then saved and shown, and the input field is
 * cleared. A later unreachable one is refused with a toast and the saved value is kept, and an
 * empty one is refused outright. The debug switch is written to preferences, and a new screen
 * reads it back.
 */
package br.fgv.fgv.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import br.fgv.fgv.R;
import br.fgv.fgv.TestSupport;
import br.fgv.fgv.util.UuidManager;
import server.CatalogServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EndpointConfigActivityTest {

    /** Job 15: a reachable server is kept, an unreachable one restores the old, empty is refused; the debug switch. */
    @Test
    public void keepsOnlyAReachableEndpoint() throws Exception {
        // The local catalogue server from TestSupport supplies the reachable URL and records each
        // request it receives.
        CatalogServer server = TestSupport.server();
        String dead = AboutActivityTest.unreachableUrl();
        SharedPreferences prefs = prefs();
        // Seeded before the activity is created so that it is read as the current endpoint; commit
        // writes synchronously, so the value is in place before setupActivity runs.
        prefs.edit().putString("prefs_key_endpoint", dead).commit();
        EndpointConfigActivity activity = Robolectric.setupActivity(EndpointConfigActivity.class);
        assertEquals(UuidManager.getUUID(activity), text(activity, R.id.endpoint_tv_device_id));
        assertEquals(dead, text(activity, R.id.endpoint_tv_current));

        change(activity, server.getUrl());
        // The new endpoint is not shown at once after the click, so the test polls for up to ten
        // seconds.
        assertTrue(TestSupport.waitFor(() -> text(activity, R.id.endpoint_tv_current).equals(server.getUrl()), 10000));
        assertEquals(server.getUrl(), prefs.getString("prefs_key_endpoint", null));
        // Reachability is decided by a request to this path on the candidate server, so the server
        // must have seen one.
        assertTrue(server.getRequests().stream().anyMatch(r -> r.startsWith("GET /InformacaoFGV/RetornaServicoAlcancavel")));
        assertEquals("", text(activity, R.id.endpoint_et_new));

        change(activity, AboutActivityTest.unreachableUrl());
        // A failed check shows a toast that starts with this text; the stored URL and the shown
        // URL both stay on the server's URL.
        assertTrue(TestSupport.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Não foi possível"), 10000));
        assertEquals(server.getUrl(), prefs.getString("prefs_key_endpoint", null));
        assertEquals(server.getUrl(), text(activity, R.id.endpoint_tv_current));

        change(activity, "");
        // The empty case is asserted straight after the click with no polling.
        assertEquals("Endpoint não pode ser vazio", ShadowToast.getTextOfLatestToast());
        assertEquals(server.getUrl(), prefs.getString("prefs_key_endpoint", null));

        Switch debug = activity.findViewById(R.id.endpoint_sw_debug);
        debug.performClick();
        assertTrue(prefs.getBoolean(EndpointConfigActivity.PREFS_KEY_DEBUG, false));
        // A fresh activity must set its switch from the saved preference, not from the first
        // screen's state.
        EndpointConfigActivity again = Robolectric.setupActivity(EndpointConfigActivity.class);
        assertTrue("switch shown on again", ((Switch) again.findViewById(R.id.endpoint_sw_debug)).isChecked());
    }

    /**
     * Types the URL into the new-endpoint field and presses the change button, then calls waitFor
     * briefly with an always-true condition.
     */
    private static void change(EndpointConfigActivity activity, String endpoint) {
        ((EditText) activity.findViewById(R.id.endpoint_et_new)).setText(endpoint);
        activity.findViewById(R.id.endpoint_btn_change).performClick();
        TestSupport.waitFor(() -> true, 50);
    }

    private static SharedPreferences prefs() {
        // The same preferences file and key that MainActivityTest rewrites to point the app at
        // another endpoint.
        return RuntimeEnvironment.getApplication().getSharedPreferences("prefs_endpoint", Context.MODE_PRIVATE);
    }

    private static String text(EndpointConfigActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
