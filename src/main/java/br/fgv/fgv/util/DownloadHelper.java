/*
 * Starts and tracks publication downloads through the system DownloadManager, and opens the store
 * listing for other apps. downloadPublication builds the source URL from the saved endpoint and
 * prepares a local folder. It then uses isDownloading so that a product whose stored download id
 * is still pending, running or paused is not enqueued again. A new download id is saved on the
 * product in the local database. When progress info is given, a DownloadUpdateRunnable is handed
 * to the shared FGVDownloadManager. getStatusResult folds DownloadManager statuses into three
 * values for callers.
 */
package br.fgv.fgv.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import br.fgv.fgv.BuildConfig;
import br.fgv.fgv.activity.runnable.DownloadUpdateRunnable;
import br.fgv.fgv.model.Product;
import br.fgv.fgv.webservice.FGVService;

import java.io.File;

public class DownloadHelper {

    public static boolean isDownloading(Context context, long downloadId) {

        DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query =  new DownloadManager.Query();
        // Successful rows are queried too, but the loop below does not count them, so an id whose
        // download finished yields false.
        query.setFilterByStatus(DownloadManager.STATUS_RUNNING
                | DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_SUCCESSFUL);
        Cursor c = downloadManager.query(query);
        boolean isDownloading = false;
        int index_id = c.getColumnIndex(DownloadManager.COLUMN_ID);
        // Look for the given id among the downloads that are not yet finished
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){
            // Once set, the flag stays true for the remaining rows; an id with no matching row
            // yields false.
            if(isDownloading || (downloadId == c.getLong(index_id)
                    && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_SUCCESSFUL)) {
                isDownloading = true;
            }
        }
        c.close();

        return isDownloading;
    }

    public static boolean downloadPublication(Context context, String relativeUrl, Product product,
            DownloadUpdateRunnable.DownloadInfo info) {
        if (TextUtils.isEmpty(relativeUrl) || product == null) {
            return false;
        }

        SharedPreferences prefs = context.getSharedPreferences(
                FGVService.PREFS_ENDPOINT, Context.MODE_PRIVATE);

        String endpoint = prefs.getString(
                FGVService.PREFS_KEY_ENDPOINT, BuildConfig.URL_ENDPOINT);
        Uri downloadUri = Uri.parse(endpoint + relativeUrl);
        String destinationPath = CatalogDaoUtils.getPathTo(relativeUrl);
        File destinationFile = new File(destinationPath);
        // The folder is the destination path with its last extension cut off, e.g. a path ending
        // in /x/book.pdf gives /x/book; a path with no dot makes lastIndexOf return -1 and
        // substring throw.
        final File destinationParent = new File(destinationPath.substring(0,destinationPath.lastIndexOf('.')));

        Uri destinationUri = Uri.fromFile(destinationFile);

        // An existing non-directory at that path makes the method return false, while a failed
        // mkdirs throws instead.
        if (destinationParent.exists()) {
            if (!destinationParent.isDirectory()) {
                return false;
            }
        } else if (!destinationParent.mkdirs()) {
            throw new IllegalStateException(
                    "Unable to create directory: " + destinationFile.getAbsolutePath());
        }

        // The product's stored download id is reused while DownloadManager still reports it
        // unfinished, so repeated calls do not enqueue duplicate requests.
        long id = CatalogDaoUtils.getIdDownloadFromProduct(context, product.getId());

        if (!isDownloading(context, id)) {
            DownloadManager.Request request = new DownloadManager.Request(downloadUri);
            request.setDescription(product.getDescription());
            request.setTitle(product.getName());
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationUri(destinationUri);

            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // Enqueue the request and save the product as downloading in the local database
            id = manager.enqueue(request);

            product.setIdDownload(id);
            CatalogDaoUtils.saveProductDownloading(context, product);
        }

        // Without an info there is no progress to show, so no runnable is added.
        if(info != null) {
            info.setIdDownload(id);
            FGVDownloadManager.getInstance().add(new DownloadUpdateRunnable(info));
        }

        // True both when a new request was enqueued and when an existing unfinished one was
        // reused.
        return true;
    }

    /**
     * Opens the store app's page; on a device with no app for it, the store's web page.
     */
    public static void downloadApp(Activity activity, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        try {
            // Any exception here, not only a missing store app, triggers the web fallback; an
            // exception from the second startActivity propagates to the caller.
            String uri = String.format("market://details?id=%s", packageName);
            intent.setData(Uri.parse(uri));
            activity.startActivity(intent);
        } catch (Exception e) {
            String alternativeUri = String.format(
                    "https://play.google.com/store/apps/details?id=%s", packageName);
            intent.setData(Uri.parse(alternativeUri));
            activity.startActivity(intent);
        }
    }

    /**
     * Paused, pending and running map to 0, successful to 1, and failed or any unknown status to
     * -1.
     */
    public static int getStatusResult(int status) {
        switch (status) {
            case DownloadManager.STATUS_PAUSED:
            case DownloadManager.STATUS_PENDING:
            case DownloadManager.STATUS_RUNNING:
                return 0;

            case DownloadManager.STATUS_SUCCESSFUL:
                return 1;

            case DownloadManager.STATUS_FAILED:
            default:
                return -1;
        }
    }
}
