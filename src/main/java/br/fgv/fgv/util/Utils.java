package br.fgv.fgv.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.WindowManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;

import br.fgv.fgv.R;

public final class Utils {

    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private Utils() {
    }

    /**
     * True when the response carries "Sucesso": true, either at the top of an object
     * ({"Sucesso":true,"data":[...]}) or in the first element of an array
     * ([{"Sucesso":true,"mensagem":...}]).
     */
    public static boolean isResponseSuccessful(JsonElement pResponse) {
        if (pResponse == null || pResponse.isJsonNull()) {
            return false;
        }
        JsonElement viObject = pResponse;
        if (pResponse.isJsonArray()) {
            JsonArray viArray = pResponse.getAsJsonArray();
            if (viArray.size() == 0) {
                return false;
            }
            viObject = viArray.get(0);
        }
        if (!viObject.isJsonObject()) {
            return false;
        }
        JsonElement viSuccess = ((JsonObject) viObject).get(JSONHelper.KEY_SUCCESS);
        return viSuccess != null && viSuccess.isJsonPrimitive() && viSuccess.getAsBoolean();
    }

    /**
     * True when some activity handles the action (e.g. Intent.ACTION_CALL: the device can call).
     */
    public static boolean isIntentAvailable(Context pContext, String pAction) {
        Intent viIntent = new Intent(pAction);
        return !pContext.getPackageManager()
                .queryIntentActivities(viIntent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    public static boolean isTablet(Context pContext) {
        return pContext.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * @return the app's versionCode
     */
    public static int getAppVersion(Context pContext) {
        return getApplicationVersionCode(pContext);
    }

    public static int getApplicationVersionCode(Context pContext) {
        try {
            return pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException viE) {
            throw new RuntimeException("Could not get package name: " + viE);
        }
    }

    public static String getApplicationVersionName(Context pContext) {
        try {
            return pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException viE) {
            throw new RuntimeException("Could not get package name: " + viE);
        }
    }

    /**
     * Whether the Google Play services package is installed.
     */
    public static boolean isPlayServiceInstalled(Context pContext) {
        try {
            pContext.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException viE) {
            return false;
        }
    }

    public static boolean isInternetAvailable(Context pContext) {
        ConnectivityManager viManager = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo viInfo = viManager.getActiveNetworkInfo();
        return viInfo != null && viInfo.isConnected();
    }

    public static int getStatusBarHeight(Context pContext) {
        int viResourceId = pContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return viResourceId > 0 ? pContext.getResources().getDimensionPixelSize(viResourceId) : 0;
    }

    /**
     * Converts a value in dp to pixels.
     */
    public static float convertDpToPixel(Context pContext, int pDp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pDp, pContext.getResources().getDisplayMetrics());
    }

    /**
     * Sets as many columns as fit in the list's width (the display's while the list is not laid
     * out yet), each an item of R.dimen.item_product_width plus pMinSpace; at least one.
     */
    public static void calcDynamicSpanCount(Context pContext, RecyclerView pRecycler, GridLayoutManager pLayoutManager, int pMinSpace) {
        int viWidth = pRecycler.getWidth();
        if (viWidth == 0) {
            Point viSize = new Point();
            ((WindowManager) pContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(viSize);
            viWidth = viSize.x;
        }
        float viBase = pContext.getResources().getDimension(R.dimen.item_product_width) + pMinSpace;
        pLayoutManager.setSpanCount(Math.max(1, (int) (viWidth / viBase)));
    }

    /**
     * Compares dotted numeric versions ("2.3.19"); missing parts count as 0.
     *
     * @return -1 when pVersion1 is older than pVersion2, 0 when equal, 1 when newer
     */
    public static int versionCompare(String pVersion1, String pVersion2) {
        String[] viParts1 = pVersion1.trim().split("\\.");
        String[] viParts2 = pVersion2.trim().split("\\.");
        int viLength = Math.max(viParts1.length, viParts2.length);
        for (int i = 0; i < viLength; i++) {
            int viPart1 = i < viParts1.length ? Integer.parseInt(viParts1[i].trim()) : 0;
            int viPart2 = i < viParts2.length ? Integer.parseInt(viParts2[i].trim()) : 0;
            if (viPart1 != viPart2) {
                return viPart1 < viPart2 ? -1 : 1;
            }
        }
        return 0;
    }

    public static void setColorFilter(Drawable pDrawable, int pColor) {
        pDrawable.setColorFilter(pColor, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * @param pSi true for units of 1000 (kB, MB), false for 1024 (KiB, MiB)
     */
    public static String humanReadableByteCount(long pBytes, boolean pSi) {
        int viUnit = pSi ? 1000 : 1024;
        if (pBytes < viUnit) {
            return pBytes + " B";
        }
        int viExp = (int) (Math.log(pBytes) / Math.log(viUnit));
        String viPrefix = (pSi ? "kMGTPE" : "KMGTPE").charAt(viExp - 1) + (pSi ? "" : "i");
        return String.format("%.1f %sB", pBytes / Math.pow(viUnit, viExp), viPrefix);
    }

    /**
     * @return the size in bytes of the file, or of all files under the folder
     */
    public static long getFolderSize(File pFile) {
        if (pFile.isFile()) {
            return pFile.length();
        }
        long viSize = 0;
        File[] viFiles = pFile.listFiles();
        if (viFiles != null) {
            for (File viChild : viFiles) {
                viSize += getFolderSize(viChild);
            }
        }
        return viSize;
    }
}
