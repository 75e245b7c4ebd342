package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A replacement for the catalogue web service (webservice/API.java), for runs and tests here.
 * It answers every endpoint of API.java from the data file stubs/server/catalog.json (or the path
 * in the system property catalog.data), serves the images and downloadable files named by that
 * data from the files/ folder beside it, and records what the app posts (device registrations
 * and download history) per codigoDispositivo so a run or test can read it back.
 * Run alone: java -cp <classes>:<gson jar> server.CatalogServer [port]   (default 8080).
 */
public class CatalogServer {

    /** A name search (FNomeStr) matching more products than this answers "refinarPesquisa":true. */
    public static final int REFINE_THRESHOLD = 5;

    /** Keys of catalog.json products that only the server reads; they are not sent to the app. */
    private static final String[] SERVER_KEYS = {"configurableIds", "onlyTablet", "needsTelephony", "platform", "defaultContent"};

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final JsonObject mData;
    private final File mFilesDir;

    private final Map<String, List<JsonObject>> mDevices = new HashMap<>();
    private final Map<String, List<JsonObject>> mDownloadHistory = new HashMap<>();
    private final Map<String, String> mLastFilter = new HashMap<>();
    private final List<String> mRequests = new ArrayList<>();

    private CatalogServer(int port) throws IOException {
        File dataFile = new File(System.getProperty("catalog.data", "stubs/server/catalog.json"));
        try (Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            mData = GSON.fromJson(reader, JsonObject.class);
        }
        mFilesDir = new File(dataFile.getAbsoluteFile().getParentFile(), "files");
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mExecutor = Executors.newFixedThreadPool(4);
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public static CatalogServer start(int port) {
        try {
            return new CatalogServer(port);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** Bodies posted to /Dispositivo/Insere by that device, oldest first. */
    public synchronized List<JsonObject> getDevices(String codigoDispositivo) {
        return new ArrayList<>(mDevices.getOrDefault(codigoDispositivo, Collections.<JsonObject>emptyList()));
    }

    /** Bodies posted to /HistoricoDownload/Insere by that device, oldest first. */
    public synchronized List<JsonObject> getDownloadHistory(String codigoDispositivo) {
        return new ArrayList<>(mDownloadHistory.getOrDefault(codigoDispositivo, Collections.<JsonObject>emptyList()));
    }

    /** The last decoded filter query value received on that path (letter case ignored), or null. */
    public synchronized String getLastFilter(String path) {
        return mLastFilter.get(key(path));
    }

    /** Every request received, as "METHOD path?decoded query", oldest first. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(mRequests);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        CatalogServer server = start(port);
        System.out.println("Catalogue server at " + server.getUrl());
    }

    // region Dispatch

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String body = readBody(exchange.getRequestBody());
            String device = query.containsKey("codigoDispositivo")
                    ? query.get("codigoDispositivo") : exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                String decoded = exchange.getRequestURI().getQuery();
                mRequests.add(exchange.getRequestMethod() + " " + path + (decoded != null ? "?" + decoded : ""));
                if (query.containsKey("filter")) {
                    mLastFilter.put(key(path), query.get("filter"));
                }
            }

            JsonElement answer = answer(exchange.getRequestMethod(), key(path), path, query, body, device);
            if (answer != null) {
                send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(mFilesDir, path);
                if (exchange.getRequestMethod().equals("GET") && file.isFile()) {
                    send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The JSON answer for an endpoint, or null when the path is not one (then a file is served). */
    private JsonElement answer(String method, String endpoint, String path, Map<String, String> query, String body, String device) {
        boolean get = method.equals("GET");
        switch (endpoint) {
            case "/home/getlistmobile":
                return get ? productList(filterItems(query.get("filter")), query) : null;
            case "/banner/getlistmobile":
                return get ? listEnvelope(visible(mData.getAsJsonArray("banners"), filterItems(query.get("filter")))) : null;
            case "/filtrosconfiguraveis/getlistmobile":
                return get ? listEnvelope(visible(mData.getAsJsonArray("filters"), filterItems(query.get("filter")))) : null;
            case "/home/getdetalhesportipomobile":
                if (get) {
                    // GET form (trailing slash in API.java): FIdInt / FTipoInt items in the filter.
                    Map<String, List<String>> items = filterItems(query.get("filter"));
                    return messageEnvelope(details(items.get("FIdInt"), items.get("FTipoInt")));
                }
                List<String> ids = new ArrayList<>();
                List<String> types = new ArrayList<>();
                for (JsonElement item : GSON.fromJson(body, JsonObject.class).getAsJsonArray("listaCatalogo")) {
                    ids.add(item.getAsJsonObject().get("Id").getAsString());
                    types.add(item.getAsJsonObject().get("TipoCatalogo").getAsString());
                }
                return messageEnvelope(details(ids, types));
            case "/aplicativo/retornaurlacesso": {
                JsonArray packages = new JsonArray();
                for (JsonElement element : visible(mData.getAsJsonArray("products"), baseItems(query))) {
                    JsonObject product = element.getAsJsonObject();
                    if (product.get("type").getAsInt() == 1 && product.get("subtype").getAsInt() == 1) {
                        JsonObject item = new JsonObject();
                        item.addProperty("IdObjeto", Integer.parseInt(product.get("id").getAsString()));
                        item.addProperty("UrlAcessoStr", product.get("storeUrl").getAsString());
                        packages.add(item);
                    }
                }
                return messageEnvelope(packages);
            }
            case "/conteudopadrao/getlistmobile": {
                JsonArray products = new JsonArray();
                for (JsonElement element : visible(mData.getAsJsonArray("products"), baseItems(query))) {
                    if (flag(element.getAsJsonObject(), "defaultContent")) {
                        products.add(element);
                    }
                }
                return listEnvelope(products);
            }
            case "/informacaofgv/retornainfofgv":
                return messageEnvelope(mData.get("aboutHtml"));
            case "/tempoausente/retornatempo":
                return messageEnvelope(mData.get("absenceDays"));
            case "/informacaofgv/retornaservicoalcancavel":
                return messageEnvelope(GSON.toJsonTree(true));
            case "/dispositivo/insere":
                return get ? null : record(mDevices, device, body);
            case "/historicodownload/insere":
                return get ? null : record(mDownloadHistory, device, body);
            default:
                return null;
        }
    }

    // endregion

    // region Endpoints

    private JsonElement productList(Map<String, List<String>> items, Map<String, String> query) {
        List<JsonObject> products = new ArrayList<>();
        for (JsonElement element : visible(mData.getAsJsonArray("products"), items)) {
            JsonObject product = element.getAsJsonObject();
            if (!flag(product, "discontinued") && matches(product, items)) {
                products.add(product);
            }
        }

        String order = first(items, "FOrdenacao");
        if ("data".equals(order)) {
            products.sort(Comparator.comparing((JsonObject p) -> p.get("publicationDate").getAsString()).reversed());
        } else if ("nome".equals(order)) {
            Collator collator = Collator.getInstance(new Locale("pt", "BR"));
            products.sort((a, b) -> collator.compare(a.get("name").getAsString(), b.get("name").getAsString()));
        }

        // start and limit are 1-based, limit being the last item included.
        int from = Math.max(intParam(query, "start", 1), 1) - 1;
        int to = Math.min(intParam(query, "limit", products.size()), products.size());
        JsonArray page = new JsonArray();
        for (int i = from; i < to; i++) {
            page.add(products.get(i));
        }
        JsonObject answer = listEnvelope(page);
        if (first(items, "FNomeStr") != null && products.size() > REFINE_THRESHOLD) {
            answer.addProperty("refinarPesquisa", true);
        }
        return answer;
    }

    /** The optional items of a Home list filter; each property present must match. */
    private boolean matches(JsonObject product, Map<String, List<String>> items) {
        String name = first(items, "FNomeStr");
        if (name != null && !product.get("name").getAsString().toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))) {
            return false;
        }
        // Repeated FAplicativo items: any one product id.
        if (items.containsKey("FAplicativo") && !items.get("FAplicativo").contains(product.get("id").getAsString())) {
            return false;
        }
        String subtypes = first(items, "FSubtipo");
        if (subtypes != null && !commaList(subtypes).contains(product.get("subtype").getAsString())) {
            return false;
        }
        String configurables = first(items, "FConfiguraveis");
        if (configurables != null) {
            Set<String> tagged = new HashSet<>();
            if (product.has("configurableIds")) {
                for (JsonElement id : product.getAsJsonArray("configurableIds")) {
                    tagged.add(id.getAsString());
                }
            }
            tagged.retainAll(commaList(configurables));
            return !tagged.isEmpty();
        }
        return true;
    }

    /** Products with the given ids and catalogue types, in the order asked; unknown ones skipped. */
    private JsonArray details(List<String> ids, List<String> types) {
        JsonArray found = new JsonArray();
        if (ids == null) {
            return found;
        }
        for (int i = 0; i < ids.size(); i++) {
            String type = types != null && i < types.size() ? types.get(i) : null;
            for (JsonElement element : mData.getAsJsonArray("products")) {
                JsonObject product = element.getAsJsonObject();
                if (product.get("id").getAsString().equals(ids.get(i))
                        && (type == null || product.get("type").getAsString().equals(type))) {
                    found.add(forApp(product));
                }
            }
        }
        return found;
    }

    private JsonElement record(Map<String, List<JsonObject>> records, String device, String body) {
        JsonObject posted = GSON.fromJson(body, JsonObject.class);
        synchronized (this) {
            records.computeIfAbsent(device, k -> new ArrayList<>()).add(posted);
        }
        return messageEnvelope(GSON.toJsonTree("ok"));
    }

    // endregion

    // region Filters and envelopes

    /**
     * The entries (products, banners, filters) offered to the device the three base items
     * describe: FTelefonia false drops "needsTelephony" ones, FTablet false drops "onlyTablet"
     * ones, and an entry with a "platform" is kept only for that FTipoAplicativo.
     */
    private static JsonArray visible(JsonArray entries, Map<String, List<String>> items) {
        JsonArray kept = new JsonArray();
        for (JsonElement element : entries) {
            JsonObject entry = element.getAsJsonObject();
            if ("false".equals(first(items, "FTelefonia")) && flag(entry, "needsTelephony")) {
                continue;
            }
            if ("false".equals(first(items, "FTablet")) && flag(entry, "onlyTablet")) {
                continue;
            }
            String platform = first(items, "FTipoAplicativo");
            if (platform != null && entry.has("platform") && !entry.get("platform").getAsString().equals(platform)) {
                continue;
            }
            kept.add(entry);
        }
        return kept;
    }

    /** The three base items from the query parameters of RetornaUrlAcesso and ConteudoPadrao. */
    private static Map<String, List<String>> baseItems(Map<String, String> query) {
        Map<String, List<String>> items = new HashMap<>();
        items.put("FTelefonia", Collections.singletonList(query.get("possuiTelefonia")));
        items.put("FTablet", Collections.singletonList(query.get("dispositivoTablet")));
        items.put("FTipoAplicativo", Collections.singletonList(query.get("tipoAplicativo")));
        return items;
    }

    /** The filter JSON array [{"property":..,"value":..}] as property → values in order. */
    private static Map<String, List<String>> filterItems(String filter) {
        Map<String, List<String>> items = new LinkedHashMap<>();
        if (filter == null || filter.isEmpty()) {
            return items;
        }
        for (JsonElement element : GSON.fromJson(filter, JsonArray.class)) {
            JsonObject item = element.getAsJsonObject();
            items.computeIfAbsent(item.get("property").getAsString(), k -> new ArrayList<>())
                    .add(item.get("value").getAsString());
        }
        return items;
    }

    private static String first(Map<String, List<String>> items, String property) {
        List<String> values = items.get(property);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static List<String> commaList(String value) {
        return Arrays.asList(value.split(","));
    }

    private static boolean flag(JsonObject entry, String key) {
        return entry.has(key) && entry.get(key).getAsBoolean();
    }

    /** A copy of a catalogue entry without the server-only keys. */
    private static JsonObject forApp(JsonObject product) {
        JsonObject copy = product.deepCopy();
        for (String key : SERVER_KEYS) {
            copy.remove(key);
        }
        return copy;
    }

    /** {"Sucesso":true,"data":[…]} */
    private static JsonObject listEnvelope(JsonArray data) {
        JsonArray cleaned = new JsonArray();
        for (JsonElement element : data) {
            cleaned.add(forApp(element.getAsJsonObject()));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("Sucesso", true);
        answer.add("data", cleaned);
        return answer;
    }

    /** [{"Sucesso":true,"mensagem":…}] */
    private static JsonArray messageEnvelope(JsonElement message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("Sucesso", true);
        answer.add("mensagem", message);
        JsonArray array = new JsonArray();
        array.add(answer);
        return array;
    }

    // endregion

    // region HTTP helpers

    private static String key(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        return lower.endsWith("/") && lower.length() > 1 ? lower.substring(0, lower.length() - 1) : lower;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            try {
                query.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return query;
    }

    private static int intParam(Map<String, String> query, String name, int fallback) {
        return query.containsKey(name) ? Integer.parseInt(query.get(name)) : fallback;
    }

    private static String readBody(InputStream in) throws IOException {
        byte[] bytes = in.readAllBytes();
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".pdf")) return "application/pdf";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".epub")) return "application/epub+zip";
        if (lower.endsWith(".zip")) return "application/zip";
        if (lower.endsWith(".html")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // endregion
}
