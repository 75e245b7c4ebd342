/*
 * Sends app and publication access events to Mixpanel, using the token from string resources. Each
 * track method drops the event when the name or the edition or version is empty, or when the type
 * is 0. Otherwise it builds a JSON property object from the MixpanelProp keys and tracks it under
 * a MixpanelEvent name. onDestroy flushes queued events so they are sent before the owner goes
 * away.
 */
package br.fgv.fgv.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import br.fgv.fgv.R;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

public final class MixPanelHelper {
    private static final String TAG = MixPanelHelper.class.getName();

    private MixpanelAPI mMixpanel;

    public MixPanelHelper(Context context) {
        mMixpanel = MixpanelAPI.getInstance(context, context.getString(R.string.mixpanel_token));
    }

    public void onDestroy() {
        mMixpanel.flush();
    }

    /**
     * These event names and the property keys below are the exact strings sent to Mixpanel, so
     * changing them changes what is recorded.
     */
    public final class MixpanelEvent {
        public static final String APLICATIVO_ATIVO     = "Aplicativo ativo";
        public static final String ACESSOU_APLICATIVO   = "Acessou aplicativo";
        public static final String ACESSOU_PUBLICACAO   = "Acessou publicação";
    }

    public final class MixpanelProp {
        public static final String NOME     = "Nome";
        public static final String VERSAO   = "Versão";
        public static final String EDICAO   = "Edição";
        public static final String TIPO     = "Tipo";
    }

    public void trackPublicationAccess(final String pub_name, final String pub_edition, final int pub_type) {

        // Example: pub_type 0 or an empty edition skips tracking silently, with nothing logged.
        if (TextUtils.isEmpty(pub_name) || TextUtils.isEmpty(pub_edition) || pub_type==0)
                return;

        try {
            JSONObject properties = new JSONObject();
            properties.put(MixpanelProp.NOME, pub_name);
            properties.put(MixpanelProp.EDICAO, pub_edition);
            properties.put(MixpanelProp.TIPO, pub_type);
            mMixpanel.track(MixpanelEvent.ACESSOU_PUBLICACAO, properties);
        } catch (JSONException e) {
            // A JSONException from put is only logged, and the event is not tracked.
            Log.e(TAG, "trackPublicationAccess - Unable to add properties to JSONObject", e);
        }
    }

    public void trackApplicationAccess( String name,  String version, final int type) {

        // Same guard as trackPublicationAccess, with version taking the place of edition.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(version) || type==0) return;
        try {
            JSONObject properties = new JSONObject();
            properties.put(MixpanelProp.NOME, name);
            properties.put(MixpanelProp.VERSAO, version);
            properties.put(MixpanelProp.TIPO, type);
            mMixpanel.track(MixpanelEvent.ACESSOU_APLICATIVO, properties);
        } catch (JSONException e) {
            Log.e(TAG, "trackApplicationAccess - Unable to add properties to JSONObject", e);
        }
    }




}
