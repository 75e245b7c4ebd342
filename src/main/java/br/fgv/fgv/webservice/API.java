/*
 * Declares the REST endpoints as a Retrofit interface: each method maps to one GET or POST path,
 * and the RestAdapter built in FGVService turns each call into an asynchronous HTTP request whose
 * JSON result reaches the Callback. The GET methods send their arguments as URL query parameters.
 * The three POST methods send a JSON body that is already serialized into a TypedInput, with
 * explicit JSON content-type and accept headers.
 */
package br.fgv.fgv.webservice;

import com.google.gson.JsonElement;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.Query;
import retrofit.mime.TypedInput;

public interface API {
    /**
     * filter carries a JSON array of property/value objects, built by FGVService, as a single
     * URL-encoded query value.
     */
    @GET("/Banner/GetListMobile")
    void bannerList(@Query("filter") String filters, Callback<JsonElement> callback);

    /**
     * start and limit are sent as given; FGVService's short overload shifts them before calling
     * this.
     */
    @GET("/Home/GetListMobile")
    void productList(@Query("filter") String filters, @Query("start") int start, @Query("limit") int limit, Callback<JsonElement> callback);

    @GET("/FiltrosConfiguraveis/GetListMobile")
    void filterList(@Query("filter") String filters, Callback<JsonElement> callback);

    @GET("/informacaofgv/retornaInfoFGV")
    void about(Callback<JsonElement> callback);

    /**
     * @PARAM TYPE tipoApp
     * @PARAM ISTABLET isTablet
     * @PARAM ISCALL isTelefonia
     */
    @GET("/Aplicativo/RetornaUrlAcesso")
    void aplicativoList(@Query("tipoAplicativo") int type, @Query("dispositivoTablet") boolean isTablet, @Query("possuiTelefonia") boolean isCall, Callback<JsonElement> callback);

    @Headers({"Content-type: application/json", "Accept: application/json"})
    @POST("/Home/GetDetalhesPorTipoMobile")
    void applicationDetailList(@Body TypedInput jsonDownload, Callback<JsonElement> callback);

    @Headers({"Content-type: application/json", "Accept: application/json"})
    @POST("/Dispositivo/Insere")
    void saveRegistrationId(@Body TypedInput jsonSerializeObject, Callback<JsonElement> callback);

    @GET("/TempoAusente/RetornaTempo")
    void getTimeNotification(Callback<JsonElement> callback);

    @Headers({"Content-type: application/json", "Accept: application/json"})
    @POST("/HistoricoDownload/Insere")
    void insertDownloadHistory(@Body TypedInput jsonSerializeObject, Callback<JsonElement> callback);

    /**
     * @PARAM type tipo do aplicativo
     * @PARAM isTablet informa se é tablet
     * @param isCall info sobre possuir função de telefonia
     */
    @GET("/ConteudoPadrao/GetListMobile")
    void getDefaultContent(@Query("tipoAplicativo") int type, @Query("dispositivoTablet") boolean isTablet, @Query("possuiTelefonia") boolean isCall, Callback<JsonElement> callback);

    @GET("/InformacaoFGV/RetornaServicoAlcancavel")
    void isServiceReachable(Callback<JsonElement> callback);

    /**
     * Same path as the POST applicationDetailList but with a trailing slash, and the filter is
     * passed as a query value instead of a body.
     */
    @GET("/Home/GetDetalhesPorTipoMobile/")
    void productDetail(@Query("filter") String filters, Callback<JsonElement> callback);
}
