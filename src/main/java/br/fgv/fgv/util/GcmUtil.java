package br.fgv.fgv.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import br.fgv.fgv.BuildConfig;
import br.fgv.fgv.webservice.FGVService;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonElement;

import java.io.IOException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GcmUtil {

    private static final String TAG = GcmUtil.class.getName();

    private static final String SP_REGISTRATION_ID = "registration_id";
    private static final String SP_APP_VERSION     = "APP_VERSION";
    private static final String SP_NAME            = "fgv_gcm_preferences";

    /**
     * Recupera o token do Shared Preferences
     * @param context
     * @return String
     */
    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(SP_REGISTRATION_ID, "");
        // An empty string means no registration, and callers should register again.
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // If the app was updated, the stored registration id is not returned
        int registeredVersion = prefs.getInt(SP_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = Utils.getAppVersion(context);
        // A token saved by another app version is ignored, which forces a new registration after
        // an update.
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }

    /**
     * Armazena o token no SharedPreferences
     * @param context
     * @param regId
     */
    private static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = Utils.getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SP_REGISTRATION_ID, regId);
        editor.putInt(SP_APP_VERSION, appVersion);
        editor.apply();
    }

    private static SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);
    }




    /**
     * Registra o app no Google Cloud Messaging, envia o token ao servidor e o armazena
     * @param context
     * @param gcm
     */

    public static void registerInBackground(final Context context,
            final GoogleCloudMessaging gcm) {
        // Runs on THREAD_POOL_EXECUTOR so the blocking register() call does not wait behind other
        // AsyncTasks on the serial executor.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                GoogleCloudMessaging cloudMessaging = gcm;
                try {
                    // Falls back to the shared instance when the caller passes null.
                    if (cloudMessaging == null) {
                        cloudMessaging = GoogleCloudMessaging.getInstance(context);
                    }
                    String regid = cloudMessaging
                            .register(BuildConfig.GCM_REGISTER_ID);
                    // The token is stored once the server has saved it. If register throws
                    // IOException or the server call fails, nothing is stored, so the next
                    // getRegistrationId returns "".
                    sendRegistrationIdToBackend(context, regid);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Envia o token para o servidor
     * @param context
     * @param regid
     */

    public static void sendRegistrationIdToBackend(final Context context, final String regid) {
        // Only a token the server saved is stored, so after a failure the next start registers again.
        Callback<JsonElement> completionCallback = new Callback<JsonElement>() {
            @Override
            public void success(JsonElement jsonElement, Response response) {
                storeRegistrationId(context, regid);
            }

            @Override
            public void failure(RetrofitError error) {

            }
        };

        FGVService.getInstance(context).saveRegistrationId("", regid, completionCallback);
    }


}
