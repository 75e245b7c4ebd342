/*
 * Keeps the catalog's local state in one private SharedPreferences file and works on product files
 * in a folder on external storage. Each product list is stored as one JSON object whose members
 * map a product id to that product's Gson JSON string. A matching id set, or for default content
 * an ordered id string, names the entries that readers turn back into Product objects, and a
 * reader skips any id whose entry is missing. Separate lists track default content, downloads in
 * progress, and downloaded products, the last with an extra id set for integration products. The
 * open methods unpack HTML and journal archives first, then start a viewer, app or store page, and
 * the delete methods remove files and then the product's downloaded record.
 */
package br.fgv.fgv.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import br.fgv.fgv.R;
import br.fgv.fgv.activity.HtmlActivity;
import br.fgv.fgv.activity.ScientificJournalActivity;
import br.fgv.fgv.activity.enumerated.ApplicationType;
import br.fgv.fgv.activity.enumerated.ProductType;
import br.fgv.fgv.activity.enumerated.PublicationType;
import br.fgv.fgv.model.Article;
import br.fgv.fgv.model.Product;
import br.fgv.fgv.webservice.FGVService;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.compress.archivers.ArchiveException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * All members are static. The synchronized ones share the class lock, so one of them calling
 * another re-enters the lock it already holds, as saveProductDownloadedList does with
 * saveProductDownloaded and getProductFromIdDownload does with getProductDownloadingList.
 */
public final class CatalogDaoUtils {

    /**
     * Name of the private preferences file that every method here reads and writes.
     */
    public static final String SP_NAME = "catalog";
    public static final String DIRECTORY_NAME = "CatalogoFGV";
    /**
     * Joined straight onto the external storage root, and getPathToFile appends a product's file
     * URL right after it with no separator of its own.
     */
    public static final String PARENT_DIRECTORY_PATH = "/" + DIRECTORY_NAME;

    /**
     * openPublication sends PDFs with MIME_TYPE_PDF and openEbook sends e-books with
     * MIME_TYPE_EPUB.
     */
    public static final String MIME_TYPE_EPUB = "application/epub+zip";
    public static final String MIME_TYPE_HTML = "text/html";
    public static final String MIME_TYPE_PDF = "application/pdf";
    public static final String MIME_TYPE_MOBI = "application/x-mobipocket-ebook";

    /**
     * String-set keys: ids of installed products, of products with a download in progress, and of
     * integration products. The readers below take each id and look it up in the JSON object of
     * the matching list.
     */
    private static final String SP_SET_PRODUCT_ID_LIST = "set_product_id_list";
    private static final String SP_SET_PRODUCT_ID_DOWNLOADING_LIST = "set_product_id_downloading_list";
    private static final String SP_SET_PRODUCT_ID_LIST_INTEGRATION = "set_product_id_list_integration";

    /**
     * Each holds one JSON object mapping product id to the product serialized as a string. Readers
     * therefore parse twice, once for the whole object and once for the entry's string.
     */
    private static final String SP_JSON_PRODUCT_LIST = "json_product_list";
    private static final String SP_JSON_PRODUCT_DOWNLOADING_LIST = "json_product_downloading_list";

    /**
     * The chosen notification interval, and the time in milliseconds of the last notification
     * check.
     */
    private static final String SP_TIME_NOTIFICATION = "time_notification";
    private static final String SP_LAST_TIME_NOTIFICATION_CHECK = "last_time_notification_check";

    /**
     * Default-content ids are kept as one string in Arrays.toString form, such as "[12, 7]", not
     * as a string set, so their saved order survives.
     */
    private static final String SP_SET_DEFAULT_CONTENT_ID_LIST = "set_default_content_id_list";
    private static final String SP_JSON_DEFAULT_CONTENT_LIST = "json_default_content_list";

    private static final String SP_ABOUT_HTML = "about_html";

    /**
     * True once more than one day has passed since the stored check time. Example: last check at
     * 1,000,000,000 ms and now 1,090,000,000 ms; now minus 86,400,000 is 1,003,600,000, which is
     * larger, so the result is true.
     */
    public static boolean spentADayTimeNotification(Context pContext) {
        SharedPreferences viSharedPreferences = pContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // With no check saved the default 7 is far below now minus a day, so the first call on a
        // fresh install returns true.
        long viLastTime = viSharedPreferences.getLong(SP_LAST_TIME_NOTIFICATION_CHECK, 7);
        long viNow = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
        return viLastTime < viNow;
    }

    /**
     * Overwrites any earlier about-page HTML. commit writes synchronously before returning.
     */
    public static void saveHtml(Context pContext, String pHtml) {
        SharedPreferences viSharedPreferences = pContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor viEditor = viSharedPreferences.edit();
        viEditor.putString(SP_ABOUT_HTML, pHtml).commit();
    }

    public static String getHtml(Context pContext) {
        SharedPreferences viSharedPreferences = pContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // Returns the empty default when no HTML has been saved, so callers cannot tell a missing
        // page from a saved empty one.
        return viSharedPreferences.getString(SP_ABOUT_HTML, "");
    }

    /**
     * Saves the interval and stamps now as the last check in one commit, so
     * spentADayTimeNotification returns false for the next day.
     */
    public static synchronized void saveTimeNotification(Context pContext, int pTime) {
        SharedPreferences viSharedPreferences = pContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor viEditor = viSharedPreferences.edit();
        viEditor.putInt(SP_TIME_NOTIFICATION, pTime);
        viEditor.putLong(SP_LAST_TIME_NOTIFICATION_CHECK, System.currentTimeMillis()).commit();
    }

    public static synchronized int getTimeNotification(Context pContext) {
        SharedPreferences viSharedPreferences = pContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // Reading the interval also stamps now as the last check time. Any call therefore restarts
        // the one-day window that spentADayTimeNotification measures, even when the caller only
        // wanted the value.
        viSharedPreferences.edit().putLong(SP_LAST_TIME_NOTIFICATION_CHECK, System.currentTimeMillis()).commit();
        // Falls back to DEFAULT_DAY when no interval has been saved.
        return viSharedPreferences.getInt(SP_TIME_NOTIFICATION, NotificationHelper.DEFAULT_DAY);
    }

    /**
     * Replaces the whole default-content list instead of merging with it. A null list throws on
     * size. With a duplicate id, the LinkedHashSet keeps the id at its first position while the
     * JSON member ends up holding the last product with that id.
     */
    public static synchronized void saveDefaultContent(@NonNull Context pContext, List<Product> pProductList) {
        SharedPreferences viSharedPreferences = pContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor viEditor = viSharedPreferences.edit();

        Gson viGson = new Gson();
        Set<String> viSetIds = new LinkedHashSet<>();
        JsonObject viJsonObject = new JsonObject();
        for (int viI = 0; viI < pProductList.size(); viI++) {
            Product viProduct = pProductList.get(viI);
            viSetIds.add(viProduct.getId());
            viJsonObject.addProperty(viProduct.getId(), viGson.toJson(viProduct));
        }

        // Ids "12" and "7" are written as "[12, 7]". An empty list is written as "[]" with an
        // empty JSON object, and both keys go out in the single commit on the next line.
        viEditor.putString(SP_SET_DEFAULT_CONTENT_ID_LIST, Arrays.toString(viSetIds.toArray(new String[viSetIds.size()])));
        viEditor.putString(SP_JSON_DEFAULT_CONTENT_LIST, viJsonObject.toString()).commit();
    }

    /**
     * Rebuilds the default content in the order the ids were saved. Ids with no JSON entry are
     * skipped, and an empty or missing list gives an empty result.
     */
    public static ArrayList<Product> getDefaultContent(Context pContext) {
        SharedPreferences viSharedPreferences = pContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        ArrayList<Product> viProductArrayList = new ArrayList<>();

        Gson viGson = new Gson();

        String viJsonProducts = viSharedPreferences.getString(SP_JSON_DEFAULT_CONTENT_LIST, "");
        JsonObject viJsonObjectListProducts = new JsonObject();
        if (!TextUtils.isEmpty(viJsonProducts)) {
            JsonParser viJsonParser = new JsonParser();
            // An empty stored value leaves an empty object, so every lookup below misses.
            viJsonObjectListProducts = viJsonParser.parse(viJsonProducts).getAsJsonObject();
        }
        String viIds = viSharedPreferences.getString(SP_SET_DEFAULT_CONTENT_ID_LIST, "");
        if (!TextUtils.isEmpty(viIds)) {
            // Strips the brackets: "[12, 7]" becomes "12, 7", and the split around commas and any
            // spaces gives "12" and "7". A saved "[]", or nothing saved at all, leaves one empty
            // id.
            viIds = viIds.substring(1, viIds.length() - 1);
        }
        String[] viArrayIds = viIds.split("\\s*,\\s*");

        for (String viId : viArrayIds) {
            try {
                JsonParser viParser = new JsonParser();
                // A missing member makes get return null and getAsString throw the
                // NullPointerException caught below. That id, including the empty id of an empty
                // list, is dropped without an error.
                JsonObject viJsonObjectProduct = viParser.parse(viJsonObjectListProducts.get(viId).getAsString()).getAsJsonObject();
                viProductArrayList.add(viGson.fromJson(viJsonObjectProduct, Product.class));
            } catch (NullPointerException pNpe) {
            }
        }

        return viProductArrayList;
    }

    /**
     * Removes one id from both the ordered id string and the JSON object, keeping the other ids in
     * order. An unknown id leaves the content unchanged. Removing the last id, or calling with
     * nothing saved, writes "[]", because the set then holds at most the empty id and
     * Arrays.toString of it is "[]".
     */
    public static void deleteFromDefaultContent(Context pContext, String pProductId) {
        SharedPreferences viSharedPreferences = pContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor viEditor = viSharedPreferences.edit();

        String viIds = viSharedPreferences.getString(SP_SET_DEFAULT_CONTENT_ID_LIST, "");
        if (!TextUtils.isEmpty(viIds)) {
            viIds = viIds.substring(1, viIds.length() - 1);
        }
        String[] viArrayIds = viIds.split("\\s*,\\s*");
        Set<String> viIdSet = new LinkedHashSet<>(Arrays.asList(viArrayIds));
        viIdSet.remove(pProductId);
        // The id string and the JSON object are staged on the same editor, and the commit at the
        // end writes both together.
        viEditor.putString(SP_SET_DEFAULT_CONTENT_ID_LIST, Arrays.toString(viIdSet.toArray(new String[viIdSet.size()])));

        String viJsonProducts = viSharedPreferences.getString(SP_JSON_DEFAULT_CONTENT_LIST, "");
        JsonObject viJsonObjectListProducts = new JsonObject();
        if (!TextUtils.isEmpty(viJsonProducts)) {
            JsonParser viJsonParser = new JsonParser();
            viJsonObjectListProducts = viJsonParser.parse(viJsonProducts).getAsJsonObject();
        }
        viJsonObjectListProducts.remove(pProductId);
        viEditor.putString(SP_JSON_DEFAULT_CONTENT_LIST, viJsonObjectListProducts.toString()).commit();
    }

    /**
     * Salva um produto que foi baixado e instalado ou pago para acesso online no controle de produtos
     * baixados
     *
     * @param pContext Contexto
     * @param pProduct Produto baixado
     */
    public static synchronized void saveProductDownloaded(Context pContext, Product pProduct) {
        // Adds the id to the installed set only when isInstalled is true, and to the integration
        // set only when isIntegration is true. The JSON entry is always written, replacing any
        // earlier one for the id, so a product that is neither can still be found by getProduct
        // and getProductDownloadedWithIntegration but by none of the list readers.
        SharedPreferences viSharedPreferences = pContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor viEditor = viSharedPreferences.edit();
        Gson viGson = new Gson();

        if (pProduct.isInstalled()) {
            Set<String> viIds = viSharedPreferences.getStringSet(SP_SET_PRODUCT_ID_LIST, new HashSet<String>());
            viIds.add(pProduct.getId());
            viEditor.putStringSet(SP_SET_PRODUCT_ID_LIST, viIds);
        }

        if (pProduct.isIntegration()) {
            Set<String> viIdsIntegration = viSharedPreferences.getStringSet(SP_SET_PRODUCT_ID_LIST_INTEGRATION, new HashSet<String>());
            viIdsIntegration.add(pProduct.getId());
            viEditor.putStringSet(SP_SET_PRODUCT_ID_LIST_INTEGRATION, viIdsIntegration);
        }

        String viJsonProducts = viSharedPreferences.getString(SP_JSON_PRODUCT_LIST, "");
        JsonObject viJsonObjectListProducts = new JsonObject();
        if (!TextUtils.isEmpty(viJsonProducts)) {
            JsonParser viJsonParser = new JsonParser();
            viJsonObjectListProducts = viJsonParser.parse(viJsonProducts).getAsJsonObject();
        }

        viJsonObjectListProducts.addProperty(pProduct.getId(), viGson.toJson(pProduct));
        // The set changes and the JSON change all reach storage in this one commit.
        viEditor.putString(SP_JSON_PRODUCT_LIST, viJsonObjectListProducts.toString()).commit();
    }

    /**
     * Drops the id from both id sets and from the JSON object in one commit. An unknown id leaves
     * the stored data unchanged, so calling this twice is harmless.
     */
    public static synchronized void deleteProductDownloaded(Context pContext, String pProductId) {
        SharedPreferences viSharedPreferences = pContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor viEditor = viSharedPreferences.edit();

        Set<String> viIds = viSharedPreferences.getStringSet(SP_SET_PRODUCT_ID_LIST, new HashSet<String>());
        viIds.remove(pProductId);
        viEditor.putStringSet(SP_SET_PRODUCT_ID_LIST, viIds);

        Set<String> viIdsIntegration = viSharedPreferences.getStringSet(SP_SET_PRODUCT_ID_LIST_INTEGRATION, new HashSet<String>());
        viIdsIntegration.remove(pProductId);
        viEditor.putStringSet(SP_SET_PRODUCT_ID_LIST_INTEGRATION, viIdsIntegration);

        String viJsonProducts = viSharedPreferences.getString(SP_JSON_PRODUCT_LIST, "");
        JsonObject viJsonObjectListProducts = new JsonObject();
        if (!TextUtils.isEmpty(viJsonProducts)) {
            JsonParser viJsonParser = new JsonParser();
            viJsonObjectListProducts = viJsonParser.parse(viJsonProducts).getAsJsonObject();
        }
        viJsonObjectListProducts.remove(pProductId);
        viEditor.putString(SP_JSON_PRODUCT_LIST, viJsonObjectListProducts.toString()).commit();
    }

    /**
     * Retorna o produto que foi baixado e instalado com sucesso.
     *
     * @param pContext   Contexto
     * @param pProductId Identificador do produto
     * @return <code>Product</code>
     */
    @Nullable
    public static synchronized Product getProductDownloaded(Context pContext, String pProductId) {
        // A null or empty id returns null before the preferences are read.
        if (TextUtils.isEmpty(pProductId)) {
            return null;
        }
        SharedPreferences viSharedPreferences = pContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        Gson viGson = new Gson();
        String viJsonProducts = viSharedPreferences.getString(SP_JSON_PRODUCT_LIST, "");
        JsonObject viJsonObjectListProducts = new JsonObject();
        if (!TextUtils.isEmpty(viJsonProducts)) {
            JsonParser viJsonParser = new JsonParser();
            viJsonObjectListProducts = viJsonParser.parse(viJsonProducts).getAsJsonObject();
        }
        JsonElement viJsonElement = viJsonObjectListProducts.get(pProductId);
        if (viJsonElement == null) {
            return null;
        }
        JsonParser viParser = new JsonParser();
        // The member is a JSON string holding the product, so it is parsed a second time into an
        // object before Gson maps it.
        JsonObject viJsonObjectProduct = viParser.parse(viJsonElement.getAsString()).getAsJsonObject();
        Product viProduct = null;
        if (viJsonObjectProduct != null && !viJsonObjectProduct.isJsonNull()) {
            viProduct = viGson.fromJson(viJsonObjectProduct, Product.class);
        }
        // A product saved with isInstalled false, such as an integration-only one, gives null
        // here, while getProductDownloadedWithIntegration returns it.
        if (viProduct != null && viProduct.isInstalled()) {
            return viProduct;
        }
        return null;
    }

    /**
     * Retorna o produto salvo no controle de produtos baixados, incluindo os de integração.
     *
     * @param pContext   Contexto
     * @param pProductId Identificador do produto
     * @return <code>Product</code>
     */
    @Nullable
    public static synchronized Product getProductDownloadedWithIntegration(Context pContext, String pProductId) {
        // Same lookup as getProductDownloaded but with no installed check, so any saved entry for
        // the id is returned.
        if (TextUtils.isEmpty(pProductId)) {
            return null;
        }
        SharedPreferences viSharedPreferences = pContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        Gson viGson = new Gson();
        String viJsonProducts = viSharedPreferences.getString(SP_JSON_PRODUCT_LIST, "");
        JsonObject viJsonObjectListProducts = new JsonObject();
        if (!TextUtils.isEmpty(viJsonProducts)) {
            JsonParser viJsonParser = new JsonParser();
            viJsonObjectListProducts = viJsonParser.parse(viJsonProducts).getAsJsonObject();
        }
        JsonElement viJsonElement = viJsonObjectListProducts.get(pProductId);
        if (viJsonElement == null) {
            return null;
        }
        JsonParser viParser = new JsonParser();
        JsonObject viJsonObjectProduct = viParser.parse(viJsonElement.getAsString()).getAsJsonObject();
        Product viProduct = null;
        if (viJsonObjectProduct != null && !viJsonObjectProduct.isJsonNull()) {
            viProduct = viGson.fromJson(viJsonObjectProduct, Product.class);
        }
        return viProduct;
    }

    /**
     * A null product is ignored. Otherwise the id joins the downloading set and the product's JSON
     * replaces any earlier entry, both in one commit.
     */
    public static synchronized void saveProductDownloading(Context pContext, Product pProduct) {
        if (pProduct == null) {
            return;
        }

        SharedPreferences viSharedPreferences = pContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor viEditor = viSharedPreferences.edit();
        Gson viGson = new Gson();

        Set<String> viIds = viSharedPreferences.getStringSet(SP_SET_PRODUCT_ID_DOWNLOADING_LIST, new HashSet<String>());
        viIds.add(pProduct.getId());
        viEditor.putStringSet(SP_SET_PRODUCT_ID_DOWNLOADING_LIST, viIds);

        String viJsonProducts = viSharedPreferences.getString(SP_JSON_PRODUCT_DOWNLOADING_LIST, "");
        JsonObject viJsonObjectListProducts = new JsonObject();
        if (!TextUtils.isEmpty(viJsonProducts)) {
            JsonParser viJsonParser = new JsonParser();
            viJsonObjectListProducts = viJsonParser.parse(viJsonProducts).getAsJsonObject();
        }
        viJsonObjectListProducts.addProperty(pProduct.getId(), viGson.toJson(pProduct));
        viEditor.putString(SP_JSON_PRODUCT_DOWNLOADING_LIST, viJsonObjectListProducts.toString()).commit();
    }

    /**
     * Walks the downloading id set and rebuilds each product. Result order follows the stored
     * set's iterator, which this code does not fix, and ids without an entry are skipped through
     * the caught NullPointerException.
     */
    public static synchronized ArrayList<Product> getProductDownloadingList(Context pContext) {
        SharedPreferences viSharedPreferences = pContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        ArrayList<Product> viProductArrayList = new ArrayList<>();

        Gson viGson = new Gson();

        String viJsonProducts = viSharedPreferences.getString(SP_JSON_PRODUCT_DOWNLOADING_LIST, "");
        JsonObject viJsonObjectListProducts = new JsonObject();
        if (!TextUtils.isEmpty(viJsonProducts)) {
            JsonParser viJsonParser = new JsonParser();
            viJsonObjectListProducts = viJsonParser.parse(viJsonProducts).getAsJsonObject();
        }
        Set<String> viIds = viSharedPreferences.getStringSet(SP_SET_PRODUCT_ID_DOWNLOADING_LIST, new HashSet<String>());

        for (String viId : viIds) {
            try {
                JsonParser viParser = new JsonParser();
                JsonObject viJsonObjectProduct = viParser.parse(viJsonObjectListProducts.get(viId).getAsString()).getAsJsonObject();
                viProductArrayList.add(viGson.fromJson(viJsonObjectProduct, Product.class));
            } catch (NullPointerException pNpe) {
            }
        }

        return viProductArrayList;
    }

    @Nullable
    public static Product getProductDownloading(Context pContext, String pProductId) {
        // A null context gives null instead of throwing, which lets getButtonText and others call
        // this freely.
        if (pContext == null) {
            return null;
        }
        SharedPreferences viSharedPreferences = pContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String viJsonProducts = viSharedPreferences.getString(SP_JSON_PRODUCT_DOWNLOADING_LIST, "");
        JsonObject viJsonObjectListProducts = new JsonObject();
        if (!TextUtils.isEmpty(viJsonProducts)) {
            JsonParser viJsonParser = new JsonParser();
            viJsonObjectListProducts = viJsonParser.parse(viJsonProducts).getAsJsonObject();
        }
        JsonElement viJsonElementProduct = viJsonObjectListProducts.get(pProductId);
        if (viJsonElementProduct != null) {
            Gson viGson = new Gson();
            // Unlike the readers above, Gson parses the entry's string directly without a
            // JsonParser step. A non-null result is what getButtonText treats as "downloading".
            return viGson.fromJson(viJsonElementProduct.getAsString(), Product.class);
        }
        return null;
    }

    /**
     * Removes the id from the downloading set and its JSON entry. The put calls are staged and
     * written together by the separate commit at the end.
     */
    public static synchronized void deleteProductDownloading(Context pContext, String pProductId) {
        SharedPreferences viSharedPreferences = pContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor viEditor = viSharedPreferences.edit();
        Set<String> viIds = viSharedPreferences.getStringSet(SP_SET_PRODUCT_ID_DOWNLOADING_LIST, new HashSet<String>());
        viIds.remove(pProductId);
        viEditor.putStringSet(SP_SET_PRODUCT_ID_DOWNLOADING_LIST, viIds);

        String viJsonProducts = viSharedPreferences.getString(SP_JSON_PRODUCT_DOWNLOADING_LIST, "");
        JsonObject viJsonObjectListProducts = new JsonObject();
        if (!TextUtils.isEmpty(viJsonProducts)) {
            JsonParser viJsonParser = new JsonParser();
            viJsonObjectListProducts = viJsonParser.parse(viJsonProducts).getAsJsonObject();
        }
        viJsonObjectListProducts.remove(pProductId);
        viEditor.putString(SP_JSON_PRODUCT_DOWNLOADING_LIST, viJsonObjectListProducts.toString());
        viEditor.commit();
    }

    /**
     * Linear scan of the downloading list for the first product whose download id equals the
     * argument. Null means no download in progress matches, for example after
     * deleteProductDownloading has already run for that product.
     */
    public static synchronized Product getProductFromIdDownload(Context pContext, long pIdDownload) {
        ArrayList<Product> viProductArrayList = getProductDownloadingList(pContext);
        for (Product viProduct : viProductArrayList) {
            if (viProduct.getIdDownload() == pIdDownload) {
                return viProduct;
            }
        }
        return null;
    }

    /**
     * Returns the stored download id of a product in the downloading list.
     */
    public static synchronized long getIdDownloadFromProduct(Context pContext, String pProductId) {
        SharedPreferences viSharedPreferences = pContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        Gson viGson = new Gson();
        String viJsonProducts = viSharedPreferences.getString(SP_JSON_PRODUCT_DOWNLOADING_LIST, "");
        JsonObject viJsonObjectListProducts = new JsonObject();
        if (!TextUtils.isEmpty(viJsonProducts)) {
            JsonParser viJsonParser = new JsonParser();
            viJsonObjectListProducts = viJsonParser.parse(viJsonProducts).getAsJsonObject();
        }
        Product viProduct;
        try {
            JsonParser viParser = new JsonParser();
            JsonObject viJsonObjectProduct = viParser.parse(viJsonObjectListProducts.get(pProductId).getAsString()).getAsJsonObject();
            viProduct = viGson.fromJson(viJsonObjectProduct, Product.class);
        } catch (NullPointerException pNpe) {
            // A missing entry throws the NullPointerException caught here, so 0 means "not
            // downloading". A product whose saved download id is itself 0 gives the same result.
            return 0;
        }
        if (viProduct == null) {
            return 0;
        }
        return viProduct.getIdDownload();
    }

    /**
     * Salva uma lista de produtos que foram baixados e instalados ou pago para acesso online no
     * controle de produtos baixados
     *
     * @param pContext     Contexto
     * @param pProductList Produto baixado
     */
    public static synchronized void saveProductDownloadedList(Context pContext, List<Product> pProductList) {
        // A null context saves nothing, while a null list throws in the loop. Each product goes
        // through saveProductDownloaded and commits on its own, so products before a failing one
        // stay saved.
        if (pContext == null) {
            return;
        }

        for (Product viProduct : pProductList) {
            saveProductDownloaded(pContext, viProduct);
        }
    }

    /**
     * Retorna a lista de identificadores de produtos que foram baixados e instalados com sucesso.
     *
     * @param pContext Contexto
     * @return <code>Set</code>
     */
    public static synchronized Set<String> getProductDownloadedIdList(Context pContext) {
        SharedPreferences viSharedPreferences = pContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // Returns the stored installed-id set, or a new empty set when none has been saved.
        return viSharedPreferences.getStringSet(SP_SET_PRODUCT_ID_LIST, new HashSet<String>());
    }

    /**
     * Retorna a lista de identificadores de produtos com integração.
     *
     * @param pContext Contexto
     * @return <code>Set</code>
     */
    public static synchronized Set<String> getProductIntegrationIdList(Context pContext) {
        SharedPreferences viSharedPreferences = pContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // Returns the stored integration-id set, or a new empty set when none has been saved.
        return viSharedPreferences.getStringSet(SP_SET_PRODUCT_ID_LIST_INTEGRATION, new HashSet<String>());
    }

    /**
     * Retorna a lista de produtos que foram baixados e estão instalados.
     *
     * @param pContext Contexto
     * @return <code>ArrayList</code>
     */
    public static synchronized ArrayList<Product> getProductDownloadedList(Context pContext) {
        ArrayList<Product> viProductArrayList = new ArrayList<>();
        // A null context gives an empty list instead of throwing.
        if (pContext == null) {
            return viProductArrayList;
        }

        SharedPreferences viSharedPreferences = pContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        Gson viGson = new Gson();

        String viJsonProducts = viSharedPreferences.getString(SP_JSON_PRODUCT_LIST, "");
        JsonObject viJsonObjectListProducts = new JsonObject();
        if (!TextUtils.isEmpty(viJsonProducts)) {
            JsonParser viJsonParser = new JsonParser();
            viJsonObjectListProducts = viJsonParser.parse(viJsonProducts).getAsJsonObject();
        }
        Set<String> viIds = viSharedPreferences.getStringSet(SP_SET_PRODUCT_ID_LIST, new HashSet<String>());

        for (String viId : viIds) {
            try {
                JsonParser viParser = new JsonParser();
                JsonObject viJsonObjectProduct = viParser.parse(viJsonObjectListProducts.get(viId).getAsString()).getAsJsonObject();
                Product viProduct = viGson.fromJson(viJsonObjectProduct, Product.class);
                // Set membership alone is not enough here: the stored product must still report
                // isInstalled, so an entry re-saved with the flag off is left out even if its id
                // stays in the set.
                if (viProduct.isInstalled()) {
                    viProductArrayList.add(viProduct);
                }
            } catch (NullPointerException pNpe) {
            }
        }

        return viProductArrayList;
    }

    /**
     * Retorna a lista de produtos baixados, incluindo os de integração.
     *
     * @param pContext Contexto
     * @return <code>ArrayList</code>
     */
    public static synchronized ArrayList<Product> getProductDownloadedListWithIntegration(Context pContext) {
        // Merges installed and integration products into one list keyed by id, with no isInstalled
        // check. Order follows the HashMap, not the saved order.
        HashMap<String, Product> viProductHash = new HashMap<>();
        if (pContext == null) {
            return new ArrayList<>(viProductHash.values());
        }

        SharedPreferences viSharedPreferences = pContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        Gson viGson = new Gson();

        String viJsonProducts = viSharedPreferences.getString(SP_JSON_PRODUCT_LIST, "");
        JsonObject viJsonObjectListProducts = new JsonObject();
        if (!TextUtils.isEmpty(viJsonProducts)) {
            JsonParser viJsonParser = new JsonParser();
            viJsonObjectListProducts = viJsonParser.parse(viJsonProducts).getAsJsonObject();
        }
        Set<String> viIds = viSharedPreferences.getStringSet(SP_SET_PRODUCT_ID_LIST, new HashSet<String>());
        Set<String> viIdsIntegration = viSharedPreferences.getStringSet(SP_SET_PRODUCT_ID_LIST_INTEGRATION, new HashSet<String>());

        // Installed ids go in first. Both loops read the same JSON object, so an id in both sets
        // maps to the same entry either way.
        for (String viId : viIds) {
            try {
                JsonParser viParser = new JsonParser();
                JsonObject viJsonObjectProduct = viParser.parse(viJsonObjectListProducts.get(viId).getAsString()).getAsJsonObject();
                Product viProduct = viGson.fromJson(viJsonObjectProduct, Product.class);
                viProductHash.put(viProduct.getId(), viProduct);
            } catch (NullPointerException pNpe) {
            }
        }

        for (String viId : viIdsIntegration) {
            try {
                JsonParser viParser = new JsonParser();
                JsonObject viJsonObjectProduct = viParser.parse(viJsonObjectListProducts.get(viId).getAsString()).getAsJsonObject();
                Product viProduct = viGson.fromJson(viJsonObjectProduct, Product.class);
                // An id already added from the installed set is not added again, so a product in
                // both sets appears once.
                if (!viProductHash.containsKey(viProduct.getId())) {
                    viProductHash.put(viProduct.getId(), viProduct);
                }
            } catch (NullPointerException pNpe) {
            }
        }

        return new ArrayList<>(viProductHash.values());
    }

    /**
     * Same merge as getProductDownloadedListWithIntegration, returned as a map from product id to
     * product for direct lookups. A null context gives an empty map.
     */
    public static synchronized HashMap<String, Product> getProductDownloadedHashWithIntegration(Context pContext) {
        HashMap<String, Product> viProductHash = new HashMap<>();
        if (pContext == null) {
            return viProductHash;
        }

        SharedPreferences viSharedPreferences = pContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        Gson viGson = new Gson();

        String viJsonProducts = viSharedPreferences.getString(SP_JSON_PRODUCT_LIST, "");
        JsonObject viJsonObjectListProducts = new JsonObject();
        if (!TextUtils.isEmpty(viJsonProducts)) {
            JsonParser viJsonParser = new JsonParser();
            viJsonObjectListProducts = viJsonParser.parse(viJsonProducts).getAsJsonObject();
        }
        Set<String> viIds = viSharedPreferences.getStringSet(SP_SET_PRODUCT_ID_LIST, new HashSet<String>());
        Set<String> viIdsIntegration = viSharedPreferences.getStringSet(SP_SET_PRODUCT_ID_LIST_INTEGRATION, new HashSet<String>());

        for (String viId : viIds) {
            try {
                JsonParser viParser = new JsonParser();
                JsonObject viJsonObjectProduct = viParser.parse(viJsonObjectListProducts.get(viId).getAsString()).getAsJsonObject();
                Product viProduct = viGson.fromJson(viJsonObjectProduct, Product.class);
                viProductHash.put(viProduct.getId(), viProduct);
            } catch (NullPointerException pNpe) {
            }
        }

        for (String viId : viIdsIntegration) {
            try {
                JsonParser viParser = new JsonParser();
                JsonObject viJsonObjectProduct = viParser.parse(viJsonObjectListProducts.get(viId).getAsString()).getAsJsonObject();
                Product viProduct = viGson.fromJson(viJsonObjectProduct, Product.class);
                if (!viProductHash.containsKey(viProduct.getId())) {
                    viProductHash.put(viProduct.getId(), viProduct);
                }
            } catch (NullPointerException pNpe) {
            }
        }

        return viProductHash;
    }

    /**
     * Builds the id-to-product map from the integration set alone. Products that are only
     * installed are not included.
     */
    public static synchronized HashMap<String, Product> getProductIntegrationHash(Context pContext) {
        HashMap<String, Product> viProductHash = new HashMap<>();
        if (pContext == null) {
            return viProductHash;
        }

        SharedPreferences viSharedPreferences = pContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        Gson viGson = new Gson();

        String viJsonProducts = viSharedPreferences.getString(SP_JSON_PRODUCT_LIST, "");
        JsonObject viJsonObjectListProducts = new JsonObject();
        if (!TextUtils.isEmpty(viJsonProducts)) {
            JsonParser viJsonParser = new JsonParser();
            viJsonObjectListProducts = viJsonParser.parse(viJsonProducts).getAsJsonObject();
        }
        Set<String> viIdsIntegration = viSharedPreferences.getStringSet(SP_SET_PRODUCT_ID_LIST_INTEGRATION, new HashSet<String>());
        for (String viId : viIdsIntegration) {
            try {
                JsonParser viParser = new JsonParser();
                JsonObject viJsonObjectProduct = viParser.parse(viJsonObjectListProducts.get(viId).getAsString()).getAsJsonObject();
                Product viProduct = viGson.fromJson(viJsonObjectProduct, Product.class);
                if (!viProductHash.containsKey(viProduct.getId())) {
                    viProductHash.put(viProduct.getId(), viProduct);
                }
            } catch (NullPointerException pNpe) {
            }
        }

        return viProductHash;
    }

    /**
     * True when the path exists and is a file, or a directory with at least one entry. An empty
     * directory counts as absent.
     */
    private static boolean containsProductPathOnDisk(String pPath, boolean pCheck) {
        File viFileToCheck = new File(pPath);
        boolean viPathExists = viFileToCheck.exists();
        if (viPathExists) {
            boolean viSomethingInside = true;
            if (viFileToCheck.isDirectory()) {
                viSomethingInside = viFileToCheck.listFiles().length != 0;
            }
            return viSomethingInside;
        } else {
            // Sem o arquivo, verifica o diretório de mesmo nome sem a extensão
            if (pCheck && pPath.substring(pPath.lastIndexOf('/'), pPath.length()).contains(".")) {
                String viNewPath = pPath.substring(0, pPath.lastIndexOf('.'));
                return !TextUtils.isEmpty(viNewPath) ? containsProductPathOnDisk(viNewPath, false) : false;
            } else {
                return false;
            }
        }
    }

    /**
     * The same string is tried first as an installed package name, then as a path under the
     * catalog folder with the extension retry of containsProductPathOnDisk. A null or empty string
     * returns false.
     */
    public static boolean containsApplicationInstalled(Context pContext, String pPath) {
        if (TextUtils.isEmpty(pPath)) {
            return false;
        }
        return isInstalled(pContext, pPath) || !TextUtils.isEmpty(pPath) && containsProductPathOnDisk(getPathTo(pPath), true);
    }

    /**
     * Retorna o produto que foi baixado e instalado com sucesso ou pago com acesso online.
     *
     * @param pContext   Contexto
     * @param pProductId Identificador do produto
     * @return <code>Product</code>
     */
    @Nullable
    public static Product getProduct(Context pContext, String pProductId) {
        // Returns any saved downloaded entry for the id, with no installed or integration check. A
        // null context or a missing entry gives null.
        if (pContext == null) {
            return null;
        }

        SharedPreferences viSharedPreferences = pContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String viJsonProducts = viSharedPreferences.getString(SP_JSON_PRODUCT_LIST, "");
        JsonObject viJsonObjectListProducts = new JsonObject();
        if (!TextUtils.isEmpty(viJsonProducts)) {
            JsonParser viJsonParser = new JsonParser();
            viJsonObjectListProducts = viJsonParser.parse(viJsonProducts).getAsJsonObject();
        }
        JsonElement viJsonElementProduct = viJsonObjectListProducts.get(pProductId);
        if (viJsonElementProduct == null) {
            return null;
        }
        return new Gson().fromJson(viJsonElementProduct.getAsString(), Product.class);
    }

    /**
     * Opens an application product according to its subtype. Subtypes other than HTML, APK and
     * LINK_URL do nothing.
     */
    public static void openApplication(Context pContext, Product pProduct)
            throws IOException, ArchiveException {
        if (pContext == null) {
            return;
        }

        String viPath = getPathToFile(pProduct);

        // When the file URL adds nothing, getPathToFile returns the bare catalog folder. Blanking
        // the path stops that folder from being taken as the product's archive below.
        if (getPathToDirectory().equals(viPath)) {
            viPath = "";
        }

        //Descompacta arquivo se ainda não estiver descompactado
        if (!TextUtils.isEmpty(viPath) && containsProductPathOnDisk(viPath, false)) {
            // unzip deletes the archive after extracting it, so on later calls the archive path no
            // longer exists and nothing is unpacked again.
            unzip(pProduct);
        }

        if (pProduct.getSubtype() == ApplicationType.HTML.getValue()) {
            Intent viIntent = new Intent(pContext, HtmlActivity.class);
            // The archive path is passed even though unzip may have just deleted that file.
            viIntent.putExtra(HtmlActivity.EXTRA_FULL_PATH_FILE, viPath);
            pContext.startActivity(viIntent);
        } else if (pProduct.getSubtype() == ApplicationType.APK.getValue()) {
            PackageManager pm = pContext.getPackageManager();
            // For APK products the store URL field holds a package name. getLaunchIntentForPackage
            // uses it to find the app's launch screen.
            Intent appStartIntent = pm.getLaunchIntentForPackage(pProduct.getStoreUrl());
            // An app uninstalled, or with no launcher screen, has no launch intent.
            if (appStartIntent != null) {
                pContext.startActivity(appStartIntent);
            } else {
                Toast.makeText(pContext, R.string.msg_decompress_error, Toast.LENGTH_SHORT).show();
            }
        } else if (pProduct.getSubtype() == ApplicationType.LINK_URL.getValue()) {
            // Uses the store URL first and the file URL second. When both are empty, only a
            // message is shown.
            if (!TextUtils.isEmpty(pProduct.getStoreUrl())) {
                openHtmlActivity(pContext, pProduct.getStoreUrl());
            } else if (!TextUtils.isEmpty(pProduct.getFileUrl())) {
                openHtmlActivity(pContext, pProduct.getFileUrl());
            } else {
                Toast.makeText(pContext, R.string.msg_empty_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void openHtmlActivity(Context pContext, String pUrl) {
        Intent viIntent = new Intent(pContext, HtmlActivity.class);
        viIntent.putExtra(HtmlActivity.EXTRA_LINK, pUrl);
        pContext.startActivity(viIntent);
    }

    /**
     * No exception is caught here, so an ActivityNotFoundException reaches the caller when no app
     * handles the URL.
     */
    public static void openPaidPublication(Context pContext, String pUrl) {
        Intent viIntent = new Intent(Intent.ACTION_VIEW);
        viIntent.setData(Uri.parse(pUrl));
        pContext.startActivity(viIntent);
    }

    /**
     * The PDF branch opens the file at getPathToFile, while the HTML and e-book branches use
     * pPath, so callers must pass the right path for those subtypes.
     */
    public static void openPublication(Context pContext, Product pProduct, String pPath) throws IOException, ArchiveException {
        String viPath = getPathToFile(pProduct);

        //Descompacta arquivo se ainda não estiver descompactado
        if (!TextUtils.isEmpty(viPath) && containsProductPathOnDisk(viPath, false)) {
            unzip(pProduct);
        }

        switch (PublicationType.getType(pProduct.getSubtype())) {
            case PDF:
                File viPdf = null;
                String viFileName = pPath.substring(pPath.lastIndexOf('/') + 1);
                String viFilePath = pPath.substring(0, pPath.lastIndexOf('/'));
                viPdf = new File(viPath);
                // Preparamos nossa Intent
                Intent viIntent = new Intent(Intent.ACTION_VIEW);
                viIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The authority, package name plus ".provider", must match the FileProvider
                // declared for the app. A file outside its configured paths makes getUriForFile
                // throw IllegalArgumentException, which the generic catch below logs.
                viIntent.setDataAndType(
                        FileProvider.getUriForFile(
                                pContext,
                                pContext.getApplicationContext().getPackageName() + ".provider",
                                viPdf),
                        MIME_TYPE_PDF);
                // Without this flag the PDF app could not read the content URI it receives.
                viIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    pContext.startActivity(viIntent);
                } catch (ActivityNotFoundException e) {
                    Intent viIntentDownload = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pdf"));
                    showNoPdfReaderAvailable(pContext, viIntentDownload);
                } catch (Exception e) {
                    Log.e("openPublication", "Falha ao alcançar arquivo.", e);
                }
                break;
            case HTML:
                Intent viHtmlIntent = new Intent(pContext, HtmlActivity.class);
                viHtmlIntent.putExtra(HtmlActivity.EXTRA_FULL_PATH_FILE, pPath);
                pContext.startActivity(viHtmlIntent);
                break;
            case E_BOOK:
                openEbook(pContext, pPath);
                break;
            case SCIENTIFIC_JOURNAL:
                Intent scientificJournalIntent = new Intent(pContext, ScientificJournalActivity.class);
                scientificJournalIntent.putParcelableArrayListExtra(ScientificJournalActivity.EXTRA_SECTION_LIST, new ArrayList<>(pProduct.getSectionList()));
                // Folder name is the last segment of the file URL without its extension:
                // "/journals/rev12.zip" gives "rev12". The URL must contain a slash and a dot
                // after it, or substring throws.
                scientificJournalIntent.putExtra(ScientificJournalActivity.EXTRA_JOURNAL_FOLDER_NAME, pProduct.getFileUrl().substring(pProduct.getFileUrl().lastIndexOf("/") + 1, pProduct.getFileUrl().lastIndexOf(".")));
                scientificJournalIntent.putExtra(ScientificJournalActivity.EXTRA_JOURNAL_NAME, pProduct.getName());
                // The product id is parsed as an int, so a non-numeric id throws
                // NumberFormatException before the activity starts.
                scientificJournalIntent.putExtra(ScientificJournalActivity.EXTRA_JOURNAL, new Article(Integer.parseInt(pProduct.getId()), pProduct.getName(), pProduct.getDescription(), pProduct.getDescription(), null, pProduct.getAuthorList()));
                pContext.startActivity(scientificJournalIntent);
                break;

        }
    }

    /**
     * Dialog shown when no PDF reader exists. The positive button starts the given store intent
     * and the negative button just closes the dialog.
     */
    private static void showNoPdfReaderAvailable(final Context pContext, final Intent pIntentDownloadReader) {
        AlertDialog.Builder viBuilder = new AlertDialog.Builder(pContext, R.style.Theme_AppCompat_Light_Dialog_Alert);
        viBuilder.setTitle("Leitor não encontrado");
        viBuilder.setMessage("Não foi encontrado um leitor de PDF em seu aparelho.\n" + "Deseja baixar um agora?");
        viBuilder.setPositiveButton("Baixar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface pDialogInterface, int pWhich) {
                try {
                    pContext.startActivity(pIntentDownloadReader);
                } catch (ActivityNotFoundException e) {
                    // Neither a PDF reader nor a store is on the device.
                    Log.e("showNoPdfReaderAvailable", "Sem loja de aplicativos.", e);
                }
            }
        });
        viBuilder.setNegativeButton("Depois", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface pDialogInterface, int pWhich) {
                pDialogInterface.dismiss();
            }
        });
        AlertDialog viAlertDialog = viBuilder.create();
        viAlertDialog.show();
        // getButton returns null until the dialog is shown, so the colors can only be set after
        // show().
        viAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(pContext.getResources().getColor(R.color.primary));
        viAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(pContext.getResources().getColor(R.color.primary));
    }

    /**
     * Opens an EPUB through the FileProvider. Any failure, including no app for EPUB, falls
     * through to suggestDownloadAnApp.
     */
    private static void openEbook(Context pContext, String pPath) {
        if (pContext == null) {
            return;
        }

        try {
            // Shared through the FileProvider as the PDF is: a file URI may not leave the app.
            Uri viUri = FileProvider.getUriForFile(pContext, pContext.getApplicationContext().getPackageName() + ".provider", new File(pPath));
            Intent viIntent = new Intent(android.content.Intent.ACTION_VIEW);
            viIntent.setDataAndType(viUri, MIME_TYPE_EPUB);
            viIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            pContext.startActivity(viIntent);
        } catch (Exception viException) {
            suggestDownloadAnApp(pContext);
        }
    }

    /**
     * Removes an application product. For HTML it deletes the files, for APK it opens the store
     * page, and for every subtype it drops the downloaded record.
     */
    public static void deleteApplication(Context pContext, Product pProduct) {
        if (pContext == null) {
            return;
        }

        if (pProduct.getSubtype() == ApplicationType.HTML.getValue()) {
            String viFilePath = getPathToFile(pProduct);
            // The extracted directory is the file path up to its last dot: ".../apps/quiz.zip"
            // gives ".../apps/quiz". A path with no dot makes substring throw.
            String viDirectoryPath = viFilePath.substring(0, viFilePath.lastIndexOf('.'));

            File viFile = new File(viFilePath);
            File viDirectory = new File(viDirectoryPath);
            viFile.delete();
            deleteRecursive(viDirectory);

            // If the containing folder is now empty, it is removed as well.
            if (viDirectory.getParentFile().listFiles() != null && viDirectory.getParentFile().listFiles().length == 0) {
                deleteRecursive(viDirectory.getParentFile());
            }
        } else if (pProduct.getSubtype() == ApplicationType.APK.getValue()) {
            Intent viIntent = new Intent(Intent.ACTION_VIEW);
            // An APK cannot be removed from here, so the user is sent to its store page: in the
            // store app, or on the web when no app opens it.
            try {
                // The store app page is tried first. If starting it throws, the same intent is
                // retried with the web page, and a failure there reaches the caller.
                viIntent.setData(Uri.parse("market://details?id=" + pProduct.getStoreUrl()));
                pContext.startActivity(viIntent);
            } catch (Exception e) {
                viIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + pProduct.getStoreUrl()));
                pContext.startActivity(viIntent);
            }
        }
        // Runs for every subtype, including APK where the app itself may still be installed.
        // Afterwards getButtonText no longer counts the product as downloaded.
        deleteProductDownloaded(pContext, pProduct.getId());
    }

    /**
     * A paid publication has no local files, so only its downloaded record is removed.
     */
    public static void deletePaidPublication(Context pContext, Product pProduct) {
        deleteProductDownloaded(pContext, pProduct.getId());
    }

    /**
     * Deletes the archive, its extracted directory, and up to two empty parent folders, then drops
     * the record. Example: for ".../CatalogoFGV/pubs/x.pdf", it removes x.pdf, the directory x,
     * then pubs if empty, then CatalogoFGV if that is empty too.
     */
    public static void deletePublication(Context pContext, Product pProduct) {
        if (pContext == null) {
            return;
        }

        String viFilePath = getPathToFile(pProduct);
        String viDirectoryPath = viFilePath.substring(0, viFilePath.lastIndexOf('.'));

        File viFile = new File(viFilePath);
        File viDirectory = new File(viDirectoryPath);
        viFile.delete();
        deleteRecursive(viDirectory);

        if (viDirectory.getParentFile().listFiles() != null && viDirectory.getParentFile().listFiles().length == 0) {
            viDirectory.getParentFile().delete();
            if (viDirectory.getParentFile().getParentFile().listFiles().length == 0) {
                viDirectory.getParentFile().getParentFile().delete();
            }
        }
        deleteProductDownloaded(pContext, pProduct.getId());
    }

    /**
     * Deletes depth-first, because File.delete fails on a directory that still has entries. A path
     * that does not exist is not a directory, and its delete returns false without an error.
     */
    private static void deleteRecursive(File pFileOrDirectory) {
        if (pFileOrDirectory.isDirectory()) {
            for (File viChild : pFileOrDirectory.listFiles()) {
                deleteRecursive(viChild);
            }
        }
        pFileOrDirectory.delete();
    }

    /**
     * Offers a store search for EPUB reader apps. A missing store is logged instead of thrown.
     */
    private static void suggestDownloadAnApp(final Context pContext) {
        if (pContext == null) {
            return;
        }

        AlertDialog.Builder viBuilder = new AlertDialog.Builder(pContext, R.style.AlertDialogTheme);
        viBuilder.setTitle("Nenhuma aplicação encontrada");
        viBuilder.setMessage("Baixar uma da Google Play?");
        viBuilder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface pDialogInterface, int pWhich) {
                Intent viIntent = new Intent(Intent.ACTION_VIEW);
                viIntent.setData(Uri.parse("market://search?q=epub&c=apps"));
                try {
                    pContext.startActivity(viIntent);
                } catch (ActivityNotFoundException e) {
                    // Neither an e-book reader nor a store is on the device.
                    Log.e("suggestDownloadAnApp", "Sem loja de aplicativos.", e);
                }
            }
        });
        // A null listener still closes the dialog, since AlertDialog buttons dismiss it by
        // default.
        viBuilder.setNegativeButton("Não", null);
        AlertDialog viAlertDialog = viBuilder.create();
        viAlertDialog.show();
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which is
     * mapped to false.
     */
    public static boolean isInstalled(Context pContext, String pPackage) {
        PackageManager viPm = pContext.getPackageManager();
        boolean viInstalled = false;
        try {
            viPm.getPackageInfo(pPackage, PackageManager.GET_ACTIVITIES);
            viInstalled = true;
        } catch (PackageManager.NameNotFoundException viE) {
            viInstalled = false;
        }
        return viInstalled;
    }

    /**
     * Reports a download action for the product to the web service without waiting. Both callbacks
     * are empty, so success and failure are ignored.
     */
    public static void insertDownloadHistoryWS(Context pContext, String pId, int pActionType) {
        Callback<JsonElement> viCallback = new Callback<JsonElement>() {
            @Override
            public void success(JsonElement pJsonElement, Response pResponse) {

            }

            @Override
            public void failure(RetrofitError pError) {

            }
        };
        // The device's registration id from GcmUtil is sent along with the product id and action
        // type.
        FGVService.getInstance(pContext).insertDownloadHistory("", pId, pActionType, GcmUtil.getRegistrationId(pContext), viCallback);
    }

    /**
     * Picks the product's button label by priority. A download in progress wins, then publication
     * or application rules apply only when the id is not in the installed set. Otherwise the
     * btn_download default stays, for example for an installed publication.
     */
    public static String getButtonText(Context pContext, Product pProduct) {
        String viButtonText = pContext.getString(R.string.btn_download);

        if (getProductDownloading(pContext, pProduct.getId()) != null) {
            viButtonText = pContext.getString(R.string.btn_downloading);
        } else if (pProduct.getType() == ProductType.PUBLICATION) {
            if (!CatalogDaoUtils.getProductDownloadedIdList(pContext).contains(pProduct.getId())) {
                if (!pProduct.isAvailable()) {
                    viButtonText = pContext.getString(R.string.btn_buy);
                } else if (pProduct.isAvailable()) {
                    viButtonText = pContext.getString(R.string.btn_download);
                }
            }
        } else if (pProduct.getType() == ProductType.APPLICATION) {
            if (!CatalogDaoUtils.getProductDownloadedIdList(pContext).contains(pProduct.getId())) {
                // Application not yet downloaded: a link gets the access label, an APK gets
                // install or buy by availability, and HTML always gets install.
                switch (ApplicationType.getType(pProduct.getSubtype())) {
                    case LINK_URL:
                        viButtonText = pContext.getString(R.string.btn_access_download);
                        break;
                    case APK:
                        if (pProduct.isAvailable()) {
                            viButtonText = pContext.getString(R.string.btn_install);
                        } else {
                            viButtonText = pContext.getString(R.string.btn_buy);
                        }
                        break;
                    case HTML:
                        viButtonText = pContext.getString(R.string.btn_install);
                        break;
                }
            }
        }

        return viButtonText;
    }

    /**
     * Plain concatenation: file URL "/pubs/x.pdf" gives "<external
     * storage>/CatalogoFGV/pubs/x.pdf". A URL without a leading slash would be joined straight
     * onto "CatalogoFGV".
     */
    public static String getPathToFile(Product pProduct) {
        return getPathToDirectory() + pProduct.getFileUrl();
    }

    public static String getPathToDirectory() {
        return Environment.getExternalStorageDirectory() + PARENT_DIRECTORY_PATH;
    }

    /**
     * Same concatenation as getPathToFile, but for any relative path such as the one
     * containsApplicationInstalled checks.
     */
    public static String getPathTo(String pPath) {
        return Environment.getExternalStorageDirectory() + PARENT_DIRECTORY_PATH + pPath;
    }

    /**
     * Extracts the archive with ZipUtils.unzipZip4J and then deletes it, but only for HTML and
     * scientific-journal publications and HTML applications. All other types leave the file
     * untouched.
     */
    public static void unzip(Product pProduct) {
        String viPath = getPathToFile(pProduct);
        switch (pProduct.getType()) {
            case PUBLICATION:
                switch (PublicationType.getType(pProduct.getSubtype())) {
                    case HTML:
                    case SCIENTIFIC_JOURNAL:
                        ZipUtils.unzipZip4J(viPath);
                        new File(viPath).delete();
                        break;
                }
                break;
            case APPLICATION:
                if (pProduct.getSubtype() == ApplicationType.HTML.getValue()) {
                    ZipUtils.unzipZip4J(viPath);
                    new File(viPath).delete();
                }
                break;
        }
    }

}
