/*
 * Handles a download-finished broadcast by looking up the download's row in DownloadManager and
 * the catalog product linked to that id. If the product exists, its in-progress record is dropped.
 * Then, depending on how DownloadHelper reads the status, the product is either saved as
 * installed, logged to the web service and unzipped, or its downloaded record is deleted.
 * Listeners then receive an OnDownloadComplete event on the EventBus.
 */
package br.fgv.fgv.activity.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import br.fgv.fgv.activity.enumerated.ApplicationType;
import br.fgv.fgv.activity.enumerated.ProductType;
import br.fgv.fgv.activity.event.OnDownloadComplete;
import br.fgv.fgv.model.Product;
import br.fgv.fgv.util.CatalogDaoUtils;
import br.fgv.fgv.util.DownloadHelper;

import de.greenrobot.event.EventBus;

public class DownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        long downloadId = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor c = downloadManager.query(query);


        // The product is looked up before the cursor check so its in-progress record can be
        // removed even when DownloadManager no longer has the download.
        Product productDownloaded = CatalogDaoUtils.getProductFromIdDownload(context, downloadId);

        if (c.moveToFirst()) {
            if (productDownloaded != null) {
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

                //Apaga o item do banco relacionado a este download
                CatalogDaoUtils.deleteProductDownloading(context, productDownloaded.getId());

                // A result of 1 takes the install path. Only APK and HTML applications also have
                // their installed version set to the catalog version and their new flags cleared.
                if (DownloadHelper.getStatusResult(status) == 1) {
                    if (productDownloaded.getType() == ProductType.APPLICATION) {

                        if (productDownloaded.getSubtype() == ApplicationType.APK.getValue()
                                || productDownloaded.getSubtype() == ApplicationType.HTML.getValue()) {
                            productDownloaded.setVersionInstalledApp(productDownloaded.getVersion());
                            productDownloaded.setIsNew(null);
                            productDownloaded.setIsNewVersion(false);
                        }

                    }

                    productDownloaded.setIsInstalled(true);

                    CatalogDaoUtils.saveProductDownloaded(context, productDownloaded);

                    //Apaga o item do default product
                    CatalogDaoUtils.deleteFromDefaultContent(context, productDownloaded.getId());

                    //Registra o histórico de download no ws
                    CatalogDaoUtils.insertDownloadHistoryWS(context, productDownloaded.getId(), productDownloaded.getType().getValue());

                    CatalogDaoUtils.unzip(productDownloaded);
                } else if (DownloadHelper.getStatusResult(status) == -1) {
                    CatalogDaoUtils.deleteProductDownloaded(context, productDownloaded.getId());
                }

                // The event is posted for every status, including ones mapped to neither 1 nor -1,
                // after the database changes above.
                EventBus.getDefault().post(new OnDownloadComplete(downloadId, status, productDownloaded));
            }
        } else if (productDownloaded != null) {
            CatalogDaoUtils.deleteProductDownloading(context, productDownloaded.getId());
        }
        c.close();
    }
}
