/*
 * Wraps the API interface so callers only supply a Callback: it builds JSON filter strings and
 * request bodies by hand from device traits and arguments, then hands them to the Retrofit proxy.
 * The constructor resolves the base URL once from shared preferences, falling back to the
 * build-time endpoint. It also installs an interceptor that tags every request with the device
 * UUID, both as the Authorization header and as the codigoDispositivo query parameter. Device
 * traits such as telephony support and tablet status are read again on each call rather than
 * cached. The proxy is the only per-instance state.
 */
package br.fgv.fgv.webservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Pair;

import br.fgv.fgv.BuildConfig;
import br.fgv.fgv.activity.enumerated.ApplicationType;
import br.fgv.fgv.activity.enumerated.ProductType;
import br.fgv.fgv.util.Utils;
import br.fgv.fgv.util.UuidManager;

import com.google.gson.JsonElement;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

public class FGVService {

    /**
     * SharedPreferences file and key that hold an endpoint override; when the key is absent the
     * constructor uses BuildConfig.URL_ENDPOINT.
     */
    public static final String PREFS_ENDPOINT = "prefs_endpoint";
    public static final String PREFS_KEY_ENDPOINT = "prefs_key_endpoint";

    private static final String TAG = "FGVService";
    /**
     * Wraps every JSON key and value, so booleans and numbers also go out as JSON strings such as
     * "true".
     */
    private static final String ASPAS = "\"";

    private static final String HEADER_AUTHORIZATION = "Authorization";

    /**
     * Retrofit proxy created once per instance; every public method delegates to it.
     */
    private API mApi;

    public FGVService(final Context context) {
        // The endpoint is read only here, so a changed preference affects only instances
        // constructed afterwards.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_ENDPOINT, Context.MODE_PRIVATE);
        String defaultEndpoint = BuildConfig.URL_ENDPOINT;
        String endpoint = prefs.getString(PREFS_KEY_ENDPOINT, defaultEndpoint);

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        // Runs for every request made through this adapter and keeps the captured
                        // context alive as long as the adapter; getUUID is called once for the
                        // header and once for the query parameter.
                        request.addHeader(HEADER_AUTHORIZATION, UuidManager.getUUID(context));
                        request.addQueryParam(Params.DEVICE_ID, UuidManager.getUUID(context));
                    }
                })
                .build();
        mApi = restAdapter.create(API.class);
    }

    /**
     * Builds a fresh FGVService on every call, so each caller gets its own RestAdapter and the
     * endpoint preference is read again; nothing is cached.
     */
    public static synchronized FGVService getInstance(final Context context) {
        return new FGVService(context);
    }

    public void bannerList(Context context, Callback<JsonElement> callback) {
        // Fixed three-item filter with telephony support, tablet flag and application type, e.g.
        // [{"property":"FTelefonia","value":"true"},{"property":"FTablet","value":"false"},{"property":"FTipoAplicativo","value":...}]
        // for a phone that can place calls.
        String filter = "["
                + "{\"" + Params.PROPERTY + "\":\"" + Params.FTELEFONIA + "\"" + ","
                + "\"" + Params.VALUE + "\":\"" + Utils.isIntentAvailable(context, Intent.ACTION_CALL) + "\"" + "}"
                + ","
                + "{\"" + Params.PROPERTY + "\":\"" + Params.FTABLET + "\"" + ","
                + "\"" + Params.VALUE + "\":\"" + Utils.isTablet(context) + "\"" + "}"
                + ","
                + "{\"" + Params.PROPERTY + "\":\"" + Params.FTIPOAPLICATIVO + "\"" + ","
                + "\"" + Params.VALUE + "\":\"" + ApplicationType.APK.getValue() + "\"" + "}"
                + "]";

        mApi.bannerList(filter, callback);
    }

    /**
     * Pages through the home list using only the three device filters. start is shifted before
     * sending: start=0, limit=20 sends start=1, limit=20, while start=20, limit=20 sends start=21,
     * limit=40.
     */
    public void productList(Context context, int start, int limit, Callback<JsonElement> callback) {
        String filter = "["
                + "{\"" + Params.PROPERTY + "\":\"" + Params.FTELEFONIA + "\"" + ","
                + "\"" + Params.VALUE + "\":\"" + Utils.isIntentAvailable(context, Intent.ACTION_CALL) + "\"" + "}"
                + ","
                + "{\"" + Params.PROPERTY + "\":\"" + Params.FTABLET + "\"" + ","
                + "\"" + Params.VALUE + "\":\"" + Utils.isTablet(context) + "\"" + "}"
                + ","
                + "{\"" + Params.PROPERTY + "\":\"" + Params.FTIPOAPLICATIVO + "\"" + ","
                + "\"" + Params.VALUE + "\":\"" + ApplicationType.APK.getValue() + "\"" + "}"
                + "]";

        mApi.productList(filter, start + 1, start + limit, callback);
    }

    /**
     * Builds the filter array from the three device items plus optional name, ordering,
     * application ids, subtypes and configurable ids, in that order. Each item is appended with a
     * trailing comma, and the last comma is removed at the end. Unlike the short overload, start
     * and limit are sent unchanged. idAplicativo must not be null because it is iterated without a
     * check; nome, subtipos and idConfiguraveis may be null.
     */
    public void productList(Context context, String nome, boolean ordenacaoData, boolean ordenacaoNome, String[] idAplicativo, String[] idConfiguraveis, Integer[] subtipos, int start, int limit, Callback<JsonElement> callback) {
        // 28 is only the initial capacity; the builder grows as needed.
        StringBuilder sbFilter = new StringBuilder(28);

        sbFilter.append('[');
        sbFilter.append('{');

        sbFilter.append(ASPAS + Params.PROPERTY + ASPAS + ':' + ASPAS + Params.FTELEFONIA + ASPAS);
        sbFilter.append(',');
        sbFilter.append(ASPAS + Params.VALUE + ASPAS + ':' + ASPAS + Utils.isIntentAvailable(context, Intent.ACTION_CALL) + ASPAS);

        sbFilter.append('}');
        sbFilter.append(',');
        sbFilter.append('{');

        sbFilter.append(ASPAS + Params.PROPERTY + ASPAS + ':' + ASPAS + Params.FTABLET + ASPAS);
        sbFilter.append(',');
        sbFilter.append(ASPAS + Params.VALUE + ASPAS + ':' + ASPAS + Utils.isTablet(context) + ASPAS);

        sbFilter.append('}');
        sbFilter.append(',');
        sbFilter.append('{');

        sbFilter.append(ASPAS + Params.PROPERTY + ASPAS + ':' + ASPAS + Params.FTIPOAPLICATIVO + ASPAS);
        sbFilter.append(',');
        sbFilter.append(ASPAS + Params.VALUE + ASPAS + ':' + ASPAS + ApplicationType.APK.getValue() + ASPAS);

        sbFilter.append('}');
        sbFilter.append(',');
        // Backslashes are doubled before quotes are escaped, so the backslashes added in front of
        // quotes are not doubled again. A null or empty name adds no item.
        if (nome != null && !nome.isEmpty()) {
            // escapa barras e aspas para manter o JSON do filtro valido
            String nomeEscapado = nome.replace("\\", "\\\\").replace("\"", "\\\"");

            sbFilter.append('{');

            sbFilter.append(ASPAS + Params.PROPERTY + ASPAS + ':' + ASPAS + Params.FNOMESTR + ASPAS);
            sbFilter.append(',');
            sbFilter.append(ASPAS + Params.VALUE + ASPAS + ':' + ASPAS + nomeEscapado + ASPAS);

            sbFilter.append('}');
            sbFilter.append(',');
        }

        // verifica se deve adicionar
        if (ordenacaoData || ordenacaoNome) {
            sbFilter.append('{');

            sbFilter.append(ASPAS + Params.PROPERTY + ASPAS + ':' + ASPAS + Params.FORDENACAO + ASPAS);
            sbFilter.append(',');
            if (ordenacaoData) {
                sbFilter.append(ASPAS + Params.VALUE + ASPAS + ':' + ASPAS + "data" + ASPAS);
            } else {
                sbFilter.append(ASPAS + Params.VALUE + ASPAS + ':' + ASPAS + "nome" + ASPAS);
            }

            sbFilter.append('}');
            sbFilter.append(',');
        }

        // Adds one FAplicativo item per non-null id, so {"3", null, "5"} adds two items.
        for (String id : idAplicativo) {
            if (id != null) {
                sbFilter.append('{');

                sbFilter.append(ASPAS + Params.PROPERTY + ASPAS + ':' + ASPAS + Params.FAPLICATIVO + ASPAS);
                sbFilter.append(',');
                sbFilter.append(ASPAS + Params.VALUE + ASPAS + ':' + ASPAS + id + ASPAS);

                sbFilter.append('}');
                sbFilter.append(',');
            }
        }

        // verifica se deve adicionar
        if (subtipos != null && subtipos.length > 0) {
            sbFilter.append('{');

            sbFilter.append(ASPAS + Params.PROPERTY + ASPAS + ':' + ASPAS + Params.FSUBTIPO + ASPAS);
            sbFilter.append(',');
            sbFilter.append(ASPAS + Params.VALUE + ASPAS + ':' + ASPAS);

            for (Integer subtipo : subtipos) {
                sbFilter.append(String.valueOf(subtipo));
                sbFilter.append(',');
            }
            // Removes the comma after the last subtype; the array is known to be non-empty here.
            sbFilter.deleteCharAt(sbFilter.length() - 1);

            sbFilter.append(ASPAS);
            sbFilter.append('}');
            sbFilter.append(',');
        }

        // verificar se os idsConfiguraveis existem
        StringBuilder sbIdsConfiguraveis = new StringBuilder();
        if (idConfiguraveis != null && idConfiguraveis.length > 0) {
            for (String id : idConfiguraveis) {
                if (id != null) {
                    if (sbIdsConfiguraveis.length() == 0) {
                        sbIdsConfiguraveis.append('{');

                        sbIdsConfiguraveis.append(ASPAS + Params.PROPERTY + ASPAS + ':' + ASPAS + Params.FCONFIGURAVEIS + ASPAS);
                        sbIdsConfiguraveis.append(',');
                        sbIdsConfiguraveis.append(ASPAS + Params.VALUE + ASPAS + ':' + ASPAS);
                    }
                    sbIdsConfiguraveis.append(id);
                    sbIdsConfiguraveis.append(',');
                }
            }

            // fecha o item se algum id foi adicionado
            if (sbIdsConfiguraveis.length() > 0) {
                sbIdsConfiguraveis.deleteCharAt(sbIdsConfiguraveis.length() - 1);

                sbIdsConfiguraveis.append(ASPAS);

                sbIdsConfiguraveis.append('}');
                sbIdsConfiguraveis.append(',');
            }

            sbFilter.append(sbIdsConfiguraveis.toString());
        }

        // Drops the trailing comma of the last item; the three device items are always present, so
        // there is always a comma to remove.
        sbFilter.deleteCharAt(sbFilter.length() - 1);
        sbFilter.append(']');

        mApi.productList(sbFilter.toString(), start, limit, callback);
    }

    /**
     * Same fixed device filter as bannerList, sent to the configurable-filters endpoint.
     */
    public void filterList(Context context, Callback<JsonElement> callback) {
        String filter = "["
                + "{\"" + Params.PROPERTY + "\":\"" + Params.FTELEFONIA + "\"" + ","
                + "\"" + Params.VALUE + "\":\"" + Utils.isIntentAvailable(context, Intent.ACTION_CALL) + "\"" + "}"
                + ","
                + "{\"" + Params.PROPERTY + "\":\"" + Params.FTABLET + "\"" + ","
                + "\"" + Params.VALUE + "\":\"" + Utils.isTablet(context) + "\"" + "}"
                + ","
                + "{\"" + Params.PROPERTY + "\":\"" + Params.FTIPOAPLICATIVO + "\"" + ","
                + "\"" + Params.VALUE + "\":\"" + ApplicationType.APK.getValue() + "\"" + "}"
                + "]";
        mApi.filterList(filter, callback);
    }

    public void about(Callback<JsonElement> callback) {
        mApi.about(callback);
    }

    /**
     * Sends the device traits as separate query parameters instead of a JSON filter.
     */
    public void applicationList(Context context, Callback<JsonElement> callback) {
        final boolean isTablet = Utils.isTablet(context);
        final boolean isCall = Utils.isIntentAvailable(context, Intent.ACTION_CALL);
        mApi.aplicativoList(ApplicationType.APK.getValue(), isTablet, isCall, callback);
    }

    /**
     * Body shape is
     * {"listaCatalogo":[{"Id":first,"TipoCatalogo":second},...],"tipoAplicativo":"..."}, with the
     * pair values inserted between quotes as they are. The list must not be null; an empty list
     * gives "listaCatalogo":[].
     */
    public void applicationDetailList(List<Pair<String, String>> arrayInfosDownload, Callback<JsonElement> callback) {
        StringBuilder sbAplicativoPadrao = new StringBuilder(17);

        sbAplicativoPadrao.append('{');
        sbAplicativoPadrao.append(ASPAS + Params.LISTACATALOGO + ASPAS + ':');
        sbAplicativoPadrao.append('[');

        // Records whether any entry was written, so that with an empty list the comma removal does
        // not delete the opening bracket.
        boolean added = false;
        for (Pair<String, String> info : arrayInfosDownload) {
            sbAplicativoPadrao.append('{');
            sbAplicativoPadrao.append(ASPAS + Params.ID + ASPAS + ':');
            sbAplicativoPadrao.append(ASPAS + info.first + ASPAS);
            sbAplicativoPadrao.append(',');
            sbAplicativoPadrao.append(ASPAS + Params.TIPOCATALOGO + ASPAS + ':');
            sbAplicativoPadrao.append(ASPAS + info.second + ASPAS);
            sbAplicativoPadrao.append('}');
            sbAplicativoPadrao.append(',');
            added = true;
        }
        if (added) {
            sbAplicativoPadrao.deleteCharAt(sbAplicativoPadrao.length() - 1);
        }
        sbAplicativoPadrao.append(']');
        sbAplicativoPadrao.append(',');
        sbAplicativoPadrao.append(ASPAS + Params.TIPOAPLICATIVO + ASPAS + ':');
        sbAplicativoPadrao.append(ASPAS + ApplicationType.APK.getValue() + ASPAS);

        sbAplicativoPadrao.append('}');
        try {
            // UTF-8 support is required of every Java platform, so this exception is not expected.
            // If it were thrown, the error would only be logged, no request would be sent and the
            // callback would never run.
            TypedInput typedInput = new TypedByteArray("application/json", sbAplicativoPadrao.toString().getBytes("UTF-8"));
            mApi.applicationDetailList(typedInput, callback);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "applicationDetailList: ", e);
        }
    }

    /**
     * Body is {"nome":idDevice,"tokenFcm":strToken,"tipoDispositivo":...} with every value quoted;
     * a null argument becomes the text null inside quotes.
     */
    public void saveRegistrationId(String idDevice, String strToken, Callback<JsonElement> callback) {
        StringBuilder sbLoginDados = new StringBuilder();

        sbLoginDados.append('{');
        sbLoginDados.append(ASPAS + Params.NOME + ASPAS + ':');
        sbLoginDados.append(ASPAS + idDevice + ASPAS);
        sbLoginDados.append(',');
        sbLoginDados.append(ASPAS + Params.TOKENNOTIFICACAO + ASPAS + ':');
        sbLoginDados.append(ASPAS + strToken + ASPAS);
        sbLoginDados.append(',');
        sbLoginDados.append(ASPAS + Params.TIPODISPOSITIVO + ASPAS + ':');
        sbLoginDados.append(ASPAS + ProductType.APPLICATION.getValue() + ASPAS);
        sbLoginDados.append('}');
        try {
            TypedInput typedInput = new TypedByteArray("application/json", sbLoginDados.toString().getBytes("UTF-8"));
            mApi.saveRegistrationId(typedInput, callback);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "saveRegistrationId: ", e);
        }
    }

    public void getTimeNotification(Callback<JsonElement> callback) {
        mApi.getTimeNotification(callback);
    }

    /**
     * Follows the same pattern as saveRegistrationId, except that the device id goes under
     * nomeDispositivo and the product id and type come first. productType is an int but is sent
     * quoted, so 2 becomes "2".
     */
    public void insertDownloadHistory(String idDevice, String productId, int productType, String strToken, Callback<JsonElement> callback) {
        StringBuilder sbDownloadDados = new StringBuilder();

        sbDownloadDados.append('{');
        sbDownloadDados.append(ASPAS + Params.ID_ARQUIVO_BAIXADO + ASPAS + ':');
        sbDownloadDados.append(ASPAS + productId + ASPAS);
        sbDownloadDados.append(',');
        sbDownloadDados.append(ASPAS + Params.TIPO_ARQUIVO_BAIXADO + ASPAS + ':');
        sbDownloadDados.append(ASPAS + productType + ASPAS);
        sbDownloadDados.append(',');
        sbDownloadDados.append(ASPAS + Params.NOME_DISPOSITIVO + ASPAS + ':');
        sbDownloadDados.append(ASPAS + idDevice + ASPAS);
        sbDownloadDados.append(',');
        sbDownloadDados.append(ASPAS + Params.TOKENNOTIFICACAO + ASPAS + ':');
        sbDownloadDados.append(ASPAS + strToken + ASPAS);
        sbDownloadDados.append(',');
        sbDownloadDados.append(ASPAS + Params.TIPODISPOSITIVO + ASPAS + ':');
        sbDownloadDados.append(ASPAS + ProductType.APPLICATION.getValue() + ASPAS);

        sbDownloadDados.append('}');
        try {
            TypedInput typedInput = new TypedByteArray("application/json", sbDownloadDados.toString().getBytes("UTF-8"));
            mApi.insertDownloadHistory(typedInput, callback);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "insertDownloadHistory: ", e);
        }
    }

    /**
     * Same query parameters as applicationList, sent to the default-content endpoint.
     */
    public void getDefaultContent(Context context, Callback<JsonElement> callback) {
        final boolean isTablet = Utils.isTablet(context);
        final boolean isCall = Utils.isIntentAvailable(context, Intent.ACTION_CALL);
        mApi.getDefaultContent(ApplicationType.APK.getValue(), isTablet, isCall, callback);
    }

    public void isServiceReachable(Callback<JsonElement> callback) {
        mApi.isServiceReachable(callback);
    }

    /**
     * Wire names used by the query parameters, the property/value filter items and the hand-built
     * JSON bodies; changing a value changes what the server receives.
     */
    public final class Params {
        // comuns
        public static final String CUR_VERSION = "v";
        /**
         * The interceptor adds this parameter to the query string of every request.
         */
        public static final String DEVICE_ID = "codigoDispositivo";
        public static final String ID = "Id";
        public static final String FILTER = "filter";
        public static final String START = "start";
        public static final String LIMIT = "limit";
        public static final String TIPOAPLICATIVO = "tipoAplicativo";
        public static final String DATA = "data";
        public static final String FTIPO = "FTipo";
        public static final String FTIPOINT = "FTipoInt";
        public static final String FIDINT = "FIdInt";
        public static final String FNOMESTR = "FNomeStr";
        public static final String FTIPOAPLICATIVO = "FTipoAplicativo";
        public static final String FAPLICATIVO = "FAplicativo";
        public static final String FCONFIGURAVEIS = "FConfiguraveis";
        public static final String FSUBTIPO = "FSubtipo";
        public static final String FORDENACAO = "FOrdenacao";
        public static final String FTELEFONIA = "FTelefonia";
        public static final String FTABLET = "FTablet";
        /**
         * Keys of each filter item; every item the builders emit has exactly these two fields.
         */
        public static final String PROPERTY = "property";
        public static final String VALUE = "value";
        public static final String NOMESTR = "NomeStr";
        public static final String DISPOSITIVOTABLET = "dispositivoTablet";
        public static final String POSSUITELEFONIA = "possuiTelefonia";
        public static final String LISTACATALOGO = "listaCatalogo";
        public static final String TIPOCATALOGO = "TipoCatalogo";
        public static final String NOME = "nome";
        /**
         * Body key for the notification token in both saveRegistrationId and
         * insertDownloadHistory.
         */
        public static final String TOKENNOTIFICACAO = "tokenFcm";
        public static final String TIPODISPOSITIVO = "tipoDispositivo";
        public static final String ID_ARQUIVO_BAIXADO = "idArquivoBaixado";
        public static final String TIPO_ARQUIVO_BAIXADO = "tipoArquivoBaixado";
        public static final String NOME_DISPOSITIVO = "nomeDispositivo";
    }
}
