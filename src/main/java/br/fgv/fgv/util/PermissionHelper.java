package br.fgv.fgv.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class PermissionHelper {

    /** Constants for ask permission in Android >= M */
    public static final int REQUEST_WRITE_STORAGE = 1;

    /**
     * The context is not kept. Each check takes its own context.
     */
    public PermissionHelper(Context context) {

    }

    /**
     * Check if the application has WRITE_EXTERNAL_STORAGE permision
     * Note: That permission isn't grate by default (Running > M) because of that,
     * we need to check if the permission is already grated
     * @param context
     * @return true if it's already grated or context SDK < API Level 23 (M)
     */
    public  boolean checkWritePermission(final Context context) {
        // Below API 23 permissions are granted at install time, so the runtime check is skipped
        // and true is returned.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Check if the application has GET_ACCOUNT permision
     * Note: That permission isn't grate by default (Running > M) because of that,
     * we need to check if the permission is already grated
     * @param context
     * @return true if it's already grated or context SDK < API Level 23 (M)
     */
    public  boolean checkGetAccountPermission(final Context context) {
        // Same rule as checkWritePermission, for GET_ACCOUNTS.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED);
    }
}
