package br.fgv.fgv.webservice;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import br.fgv.fgv.TestSupport;
import br.fgv.fgv.util.JSONHelper;
import br.fgv.fgv.util.UuidManager;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import server.CatalogServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FGVService's filters, paging and bodies as the catalogue server receives and answers them. */
@RunWith(RobolectricTestRunner.class)
public class FGVServiceRulesTest {

    private static final String HOME = "/Home/GetListMobile";
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void searchFilterItems() {
        CatalogServer server = TestSupport.server();
        FGVService service = FGVService.getInstance(mApp);
        String name = "Guia \"A\" \\ B";
        call(c -> service.productList(mApp, name, true, true, new String[]{"201", null, "203"},
                new String[]{null, "1", null, "3"}, new Integer[]{11, null, 2}, 1, 30, c));
        assertEquals(Arrays.asList("FTelefonia=false", "FTablet=false", "FTipoAplicativo=1", "FNomeStr=" + name,
                "FOrdenacao=data", "FAplicativo=201", "FAplicativo=203", "FSubtipo=11,null,2", "FConfiguraveis=1,3"),
                items(server.getLastFilter(HOME)));

        // Optional items that are empty or all null leave only the three base items.
        call(c -> service.productList(mApp, "", false, false, new String[0], new String[]{null}, new Integer[0], 1, 30, c));
        assertEquals(Arrays.asList("FTelefonia=false", "FTablet=false", "FTipoAplicativo=1"), items(server.getLastFilter(HOME)));
    }

    @Test
    public void pagingFormsAndInclusiveEnd() {
        CatalogServer server = TestSupport.server();
        FGVService service = FGVService.getInstance(mApp);
        List<String> all = ids(call(c -> service.productList(mApp, 0, 100, c)));

        // The 9-argument form sends start and limit unchanged: items 2 to 3.
        List<String> page = ids(call(c -> service.productList(mApp, null, false, false, new String[0], null, null, 2, 3, c)));
        assertTrue(lastHomeRequest(server).matches(".*[?&]start=2&limit=3(&.*)?"));
        assertEquals(all.subList(1, 3), page);

        // The 4-argument form takes a 0-based start and a count: start 2, count 2 asks for 3 to 4.
        page = ids(call(c -> service.productList(mApp, 2, 2, c)));
        assertTrue(lastHomeRequest(server).matches(".*[?&]start=3&limit=4(&.*)?"));
        assertEquals(all.subList(2, 4), page);
    }

    @Test
    public void catalogueForPhoneAndTablet() {
        TestSupport.server();
        List<String> phone = ids(call(c -> FGVService.getInstance(mApp).productList(mApp, 0, 100, c)));
        // No discontinued (106), tablet-only (108) or telephony (204) products on a phone without calls.
        assertEquals(Arrays.asList("101", "102", "103", "104", "105", "107", "201", "202", "203", "205"), phone);

        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "br.example.discador";
        dialer.activityInfo.name = "Discador";
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CALL), dialer);
        RuntimeEnvironment.setQualifiers("+sw600dp");
        List<String> tablet = ids(call(c -> FGVService.getInstance(mApp).productList(mApp, 0, 100, c)));
        assertEquals(Arrays.asList("101", "102", "103", "104", "105", "107", "108", "201", "202", "203", "204", "205"), tablet);
    }

    @Test
    public void searchOrderAndConfigurableFilterOnTheServer() {
        TestSupport.server();
        FGVService service = FGVService.getInstance(mApp);
        JsonElement broad = call(c -> service.productList(mApp, "DE", false, false, new String[0], null, null, 1, 30, c));
        assertTrue(JSONHelper.getIsUnrefined(broad));
        JsonElement narrow = call(c -> service.productList(mApp, "revista", false, false, new String[0], null, null, 1, 30, c));
        assertEquals(Collections.singletonList("104"), ids(narrow));
        assertFalse(JSONHelper.getIsUnrefined(narrow));

        assertEquals(Arrays.asList("104", "203", "101"), ids(call(c -> service.productList(mApp, null, true, false,
                new String[0], null, null, 1, 3, c))));
        assertEquals(Arrays.asList("105", "201", "103"), ids(call(c -> service.productList(mApp, null, false, true,
                new String[0], null, null, 1, 3, c))));
        assertEquals(Arrays.asList("104", "105"), ids(call(c -> service.productList(mApp, null, false, false,
                new String[0], new String[]{"2"}, null, 1, 30, c))));
    }

    @Test
    public void postedBodies() {
        CatalogServer server = TestSupport.server();
        FGVService service = FGVService.getInstance(mApp);
        List<Pair<String, String>> asked = Arrays.asList(new Pair<>("201", "1"), new Pair<>("104", "2"), new Pair<>("101", "1"));
        JsonElement details = call(c -> service.applicationDetailList(asked, c));
        assertEquals(Arrays.asList("201", "104"), ids(JSONHelper.getProductList(details)));
        JsonElement none = call(c -> service.applicationDetailList(new ArrayList<>(), c));
        assertEquals(0, JSONHelper.getProductList(none).size());

        String device = UuidManager.getUUID(mApp);
        call(c -> service.saveRegistrationId("aparelho", "token-1", c));
        assertEquals(json("{'nome':'aparelho','tokenFcm':'token-1','tipoDispositivo':'1'}"), server.getDevices(device).get(0));
        call(c -> service.insertDownloadHistory("aparelho", "104", 2, "token-1", c));
        assertEquals(json("{'idArquivoBaixado':'104','tipoArquivoBaixado':'2','nomeDispositivo':'aparelho',"
                + "'tokenFcm':'token-1','tipoDispositivo':'1'}"), server.getDownloadHistory(device).get(0));
    }

    @Test
    public void unreachableServerCallsFailure() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        mApp.getSharedPreferences(FGVService.PREFS_ENDPOINT, Context.MODE_PRIVATE).edit()
                .putString(FGVService.PREFS_KEY_ENDPOINT, "http://127.0.0.1:" + port).commit();
        Object result = answer(c -> FGVService.getInstance(mApp).productList(mApp, 0, 30, c));
        assertEquals(RetrofitError.Kind.NETWORK, ((RetrofitError) result).getKind());
    }

    private static Object answer(Consumer<Callback<JsonElement>> request) {
        Object[] result = new Object[1];
        request.accept(new Callback<JsonElement>() {
            @Override
            public void success(JsonElement element, Response response) {
                result[0] = element;
            }

            @Override
            public void failure(RetrofitError error) {
                result[0] = error;
            }
        });
        assertTrue("no answer", TestSupport.waitFor(() -> result[0] != null, 10000));
        return result[0];
    }

    private static JsonElement call(Consumer<Callback<JsonElement>> request) {
        Object result = answer(request);
        if (result instanceof RetrofitError) {
            throw new AssertionError("request failed", (RetrofitError) result);
        }
        return (JsonElement) result;
    }

    private static List<String> items(String filter) {
        List<String> items = new ArrayList<>();
        for (JsonElement item : new Gson().fromJson(filter, JsonArray.class)) {
            items.add(item.getAsJsonObject().get("property").getAsString() + "=" + item.getAsJsonObject().get("value").getAsString());
        }
        return items;
    }

    private static List<String> ids(JsonElement answer) {
        return ids(JSONHelper.getProductList(answer.getAsJsonObject()));
    }

    private static List<String> ids(List<br.fgv.fgv.model.Product> products) {
        List<String> ids = new ArrayList<>();
        for (br.fgv.fgv.model.Product product : products) {
            ids.add(product.getId());
        }
        return ids;
    }

    private static String lastHomeRequest(CatalogServer server) {
        List<String> requests = server.getRequests();
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).startsWith("GET " + HOME)) {
                return requests.get(i);
            }
        }
        return "";
    }

    private static JsonObject json(String text) {
        return new Gson().fromJson(text.replace('\'', '"'), JsonObject.class);
    }
}
