/*
 * Singleton that runs DownloadUpdateRunnable progress tasks on a fixed pool of 30 threads and
 * keeps one runnable per download id in a set and a map. add records a runnable only for an id not
 * yet seen, but submits it to the pool in both cases. remove and the EventBus OnDownloadComplete
 * handler both stop the recorded runnable through setIsExecuting(false) and forget its id.
 */
package br.fgv.fgv.util;

import br.fgv.fgv.activity.event.OnDownloadComplete;
import br.fgv.fgv.activity.runnable.DownloadUpdateRunnable;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FGVDownloadManager {
    private static final int MAX_THREADS = 30;
    private ExecutorService mExecutor;
    private HashSet<Long> downloadIdSet;
    private HashMap<Long, DownloadUpdateRunnable> runnableMap;
    private static FGVDownloadManager instance;

    public FGVDownloadManager() {
        mExecutor = Executors.newFixedThreadPool(MAX_THREADS);
        downloadIdSet = new HashSet<>();
        runnableMap = new HashMap<>();
        // Registering with the default EventBus here is what lets onEvent receive
        // download-complete events; the single instance stays registered.
        EventBus.getDefault().register(this);
    }


    public synchronized static FGVDownloadManager getInstance() {
        if (instance == null) {
            instance = new FGVDownloadManager();
        }
        return instance;
    }

    public void add(DownloadUpdateRunnable downloadUpdateRunnable) {
        // For a duplicate id the map keeps the first runnable, so remove stops that one, not the
        // newly submitted one.
        if(!downloadIdSet.contains(downloadUpdateRunnable.getDownloadInfo().getIdDownload())){
            downloadIdSet.add(downloadUpdateRunnable.getDownloadInfo().getIdDownload());
            runnableMap.put(downloadUpdateRunnable.getDownloadInfo().getIdDownload(), downloadUpdateRunnable);
        }

        mExecutor.execute(downloadUpdateRunnable);

    }

    public void remove(long downloadId) {
        if(downloadIdSet.contains(downloadId)){
            downloadIdSet.remove(downloadId);
            runnableMap.get(downloadId).setIsExecuting(false);
            runnableMap.remove(downloadId);
        }
    }

    public void onEvent(OnDownloadComplete downloadComplete) {
        if(downloadIdSet.contains(downloadComplete.getDownloadId())) {
            downloadIdSet.remove(downloadComplete.getDownloadId());
            runnableMap.get(downloadComplete.getDownloadId()).setIsExecuting(false);
            runnableMap.remove(downloadComplete.getDownloadId());
        }
    }

}
