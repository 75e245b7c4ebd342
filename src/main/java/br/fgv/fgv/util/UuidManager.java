/*
 * Returns a per-install random UUID, creating it on the first call and keeping it in private
 * shared preferences; later calls read the stored value.
 */
package br.fgv.fgv.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class UuidManager {
    private static final String PREFS_USER          = "prefs_user";

    public static final String PREFS_KEY_USER_UUID  = "prefs_key_user_uuid";

    /**
     * synchronized keeps two concurrent first calls from creating and storing different UUIDs;
     * apply writes to disk later but updates the in-memory preferences at once.
     */
    public synchronized static String getUUID(Context context) {
        String uuid;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_USER, Context.MODE_PRIVATE);

        if (prefs.contains(PREFS_KEY_USER_UUID)) {
            uuid = prefs.getString(PREFS_KEY_USER_UUID, "");
        } else {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(PREFS_KEY_USER_UUID, uuid).apply();
        }

        return uuid;
    }
}
