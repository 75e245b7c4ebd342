/*
 * Turns JSON responses from the web service into model objects and simple values with a shared
 * Gson instance. It reads two response shapes. One is an object whose list sits under "data". The
 * other is an array whose first object carries the payload under "mensagem". The object-based list
 * readers return an empty list when the array is absent. The array-based readers assume the shape,
 * and a missing or mistyped element makes them throw. getPackageMap instead returns the pairs it
 * collected before a ClassCastException.
 */
package br.fgv.fgv.util;

import android.support.annotation.Nullable;
import android.util.Pair;

import br.fgv.fgv.model.Banner;
import br.fgv.fgv.model.MenuItem;
import br.fgv.fgv.model.Product;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public final class JSONHelper {

    /**
     * Json Properties constants
     */
    public static final String KEY_SUCCESS = "Sucesso";
    public static final String KEY_ERROR   = "Erro";
    public static final String KEY_DATA    = "data";
    public static final String KEY_ADMIN   = "administrador";
    public static final String KEY_IDOBJETO     = "IdObjeto";
    public static final String KEY_URLACESSOSTR = "UrlAcessoStr";
    public static final String KEY_TYPE    = "tipo";
    public static final String KEY_MENSAGEM= "mensagem";
    public static final String KEY_RESULT  = "resultado";
    public static final String KEY_ALERT   = "alert";
    public static final String KEY_SOUND   = "sound";
    public static final String KEY_BADGE   = "badge";
    public static final String KEY_ID      = "id";
    public static final String KEY_REFINE_RESEARCH = "refinarPesquisa";


    static Gson mGson = new Gson();

    public static ArrayList<Product> getProductList(JsonObject response) {
        ArrayList<Product> products = new ArrayList<>();

        // A null or JSON-null response gives an empty list; of the readers here, only this
        // overload checks for that.
        if (response == null || response.isJsonNull()) {
            return products;
        }
        // getAsJsonArray returns null when "data" is absent, while a "data" that is not an array
        // throws ClassCastException.
        JsonArray productsArray = response.getAsJsonArray(KEY_DATA);
        if (productsArray == null) {
            return products;
        }
        JsonElement product;
        for (int i=0;i<productsArray.size();i++) {
            product = productsArray.get(i);
            products.add(mGson.fromJson(product, Product.class));
        }

        return products;
    }
    public static ArrayList<Product> getProductList(JsonElement response) {
        ArrayList<Product> products = new ArrayList<>();

        // Expects [ { "mensagem": [ ... ] } ]; an empty outer array or a missing key throws
        // instead of giving an empty list.
        JsonArray productsArray = response.getAsJsonArray().get(0).getAsJsonObject().get(KEY_MENSAGEM).getAsJsonArray();
        JsonElement product;
        for (int i=0;i<productsArray.size();i++) {
            product = productsArray.get(i);
            products.add(mGson.fromJson(product, Product.class));
        }

        return products;
    }
    public static ArrayList<Product> getDefaultContentList(JsonElement response) {
        ArrayList<Product> products = new ArrayList<>();

        // Unlike getProductList(JsonObject), a missing "data" key here throws rather than giving
        // an empty list.
        JsonArray productsArray = response.getAsJsonObject().get(KEY_DATA).getAsJsonArray();
        JsonElement product;
        for (int i=0;i<productsArray.size();i++) {
            product = productsArray.get(i);
            products.add(mGson.fromJson(product, Product.class));
        }

        return products;
    }


    @Nullable
    public static Product getProduct(JsonElement response) {
        Product produto = null;

        JsonArray productsArray = response.getAsJsonArray().get(0).getAsJsonObject().get(KEY_MENSAGEM).getAsJsonArray();

        // An empty message array yields null; when several products are present, only the first is
        // read.
        if (productsArray != null && !productsArray.isJsonNull() && productsArray.size() > 0) {
            JsonObject product = productsArray.get(0).getAsJsonObject();
            produto = mGson.fromJson(product, Product.class);
        }

        return produto;
    }

    public static ArrayList<Banner> getBannerList(JsonObject response) {
        ArrayList<Banner> banners = new ArrayList<>();

        JsonArray bannerArray = response.getAsJsonArray(KEY_DATA);

        if (bannerArray == null) {
            return banners;
        }
        JsonElement banner;
        for (int i=0;i<bannerArray.size();i++) {
            banner = bannerArray.get(i);
            banners.add(mGson.fromJson(banner, Banner.class));
        }

        return banners;
    }

    public static boolean isAdmin(JsonObject response) {
        // False when the key is absent, otherwise the value decoded as a Boolean.
        return response.has(KEY_ADMIN) && mGson.fromJson(response.get(KEY_ADMIN), Boolean.class);
    }

    public static ArrayList<MenuItem> getMenuItemList(JsonObject response) {
        ArrayList<MenuItem> menuItems = new ArrayList<>();

        JsonArray menuArray = response.getAsJsonArray(KEY_DATA);
        if (menuArray == null) {
            return menuItems;
        }
        JsonElement menuItem;
        for (int i=0;i<menuArray.size();i++) {
            menuItem = menuArray.get(i);

            /** Every menu item in this list gets the fixed category 4 **/
            MenuItem item = mGson.fromJson(menuItem, MenuItem.class);
            item.setCategory(4);
            menuItems.add(item);
        }

        return menuItems;
    }

    /**
     * Reads the same mensagem string as getHtml; the two differ only by name.
     */
    public static String getAboutLink(JsonElement response) {
        return response.getAsJsonArray().get(0).getAsJsonObject().get(KEY_MENSAGEM).getAsString();
    }

    public static String getHtml(JsonElement response) {
        return response.getAsJsonArray().get(0).getAsJsonObject().get(KEY_MENSAGEM).getAsString();
    }

    public static List<Pair<String, String>> getPackageMap(JsonElement response) {
        List<Pair<String, String>> mapProducts = new ArrayList<>();
        try {
            // A ClassCastException, such as a mensagem that is not an array, ends the loop and
            // keeps the pairs already collected.
            JsonArray productsArray = response.getAsJsonArray().get(0).getAsJsonObject().getAsJsonArray(KEY_MENSAGEM);
            JsonObject product;
            for (int i=0;i<productsArray.size();i++) {
                product = productsArray.get(i).getAsJsonObject();
                // IdObjeto is taken with toString, which keeps the JSON quotes for a string value
                // ("12" stays quoted) but gives plain digits for a number; UrlAcessoStr is
                // unwrapped with getAsString.
                mapProducts.add(new Pair<String, String>(product.get(KEY_IDOBJETO).toString(), product.get(KEY_URLACESSOSTR).getAsString()));
            }
        } catch (ClassCastException e) {

        }
        return mapProducts;

    }


    public static boolean getIsUnrefined(JsonElement response) {
        JsonElement refineResearch = response.getAsJsonObject().get(KEY_REFINE_RESEARCH);
        // True only when refinarPesquisa is present and true; an absent key gives false.
        return refineResearch != null && refineResearch.getAsBoolean();
    }

}
