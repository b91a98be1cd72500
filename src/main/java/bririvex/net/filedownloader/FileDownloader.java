package bririvex.net.filedownloader;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide singleton that enqueues requests with DownloadManager and polls each download.
 * fState moves to DOWNLOADING on download, to SUSPENDED when the listener unregisters
 * mid-download, and back to IDLE when everything finishes or is cancelled.
 */
class FileDownloader implements IFileDownloader {

    /**
     * Milliseconds between progress queries; the first query also waits this long.
     */
    private static final int PROGRESS_INTERVAL = 500;
    private static FileDownloader instance;

    // Instance members
    private WeakReference<DownloadEventsListener> fDownloadEventsListenerRef;
    private DownloadManager fDownloadManager;
    // this map holds only the disposables relative to the currently active downloads. Keys are
    // download manager ids
    private Hashtable<Long, Disposable> fFileDisposables = new Hashtable<>();
    // this map holds the observables relative to the currently active downloads. They are kept
    // to be able to reinitialize the subscriptions when the downloader is suspended. Keys are
    // download manager ids
    private Hashtable<Long, Observable<DownloadProgress>> fProgressObservables = new Hashtable<>();
    private STATE fState = STATE.IDLE;

    private enum STATE {
        IDLE,
        DOWNLOADING,
        SUSPENDED
    }

    private FileDownloader(DownloadManager downloadManager) {
        fDownloadManager = downloadManager;
    }

    private FileDownloader(DownloadEventsListener downloadEventsListener, DownloadManager downloadManager) {
        this(downloadManager);
        registerEventsListener(downloadEventsListener);
    }

    /**
     * The first caller creates the instance. Later callers get it unchanged, with their listener
     * and manager ignored; use registerEventsListener to change the listener.
     */
    synchronized static IFileDownloader getInstance(DownloadEventsListener downloadEventsListener,
                                                    DownloadManager downloadManager) {
        if (instance == null) {
            instance = new FileDownloader(downloadEventsListener, downloadManager);
        }
        return instance;
    }

    synchronized static IFileDownloader getInstance(DownloadManager downloadManager) {
        if (instance == null) {
            instance = new FileDownloader(downloadManager);
        }
        return instance;
    }

    public void registerEventsListener(DownloadEventsListener downloadEventsListener) {
        FileDownloaderLogger.logInfo("registerEventsListener", "state is " + fState.name() + " -- " + downloadEventsListener);
        // Held weakly, so the downloader never keeps the listener alive; once it is collected,
        // callbacks are silently skipped.
        fDownloadEventsListenerRef = new WeakReference<>(downloadEventsListener);
        // Only a downloader suspended by unregisterEventsListener resubscribes its saved progress
        // observables.
        if (fState == STATE.SUSPENDED) {
            // restore running observable subscriptions
            restoreProgressItems();
            fState = STATE.DOWNLOADING;
        }
    }

    public void unregisterEventsListener() {
        FileDownloaderLogger.logDebug("unregisterLstnr", "state is " + fState.name());
        fDownloadEventsListenerRef = null;
        // Disposing stops polling only. The DownloadManager downloads keep running, and their
        // observables stay in fProgressObservables so they can be restored.
        if (fState == STATE.DOWNLOADING) {
            fState = STATE.SUSPENDED;
        }
        unsubscribeAll();
    }

    public void download(DownloadData ... downloadDatas) {
        // The empty action only tests whether a listener is reachable. Without one, or with no
        // data, nothing is enqueued and the state goes back to IDLE.
        if (!executeAction(() -> {
        }) || downloadDatas.length == 0)
        {
            fState = STATE.IDLE;
            return;
        }

        fState = STATE.DOWNLOADING;

        List<Observable<DownloadInitData>> downloadObservables = new ArrayList<>(downloadDatas.length);

        // init the data we will send back to the listener
        ArrayList<DownloadProgress> progressList = new ArrayList<>();

        Random rand = new Random();

        // init the observables we will send upstream, the onNext will be called with the download init data
        for (DownloadData data : downloadDatas) {
            // Placeholder id until DownloadManager assigns the real one; onDownloadStarted reports
            // both so the listener can match them. Collisions are not checked.
            long tempId = rand.nextLong();
            String localPath = data.getLocalPath();
            String name = data.getName();
            String downloadUri = data.getUrl();

            progressList.add(new DownloadProgress.Builder(data.getName(), downloadUri, localPath, DownloadStatus.PENDING)
                    .withBytesTotal(data.getSize())
                    .withBytesDownloaded(0)
                    .withId(tempId)
                    .build()
            );
            Observable<DownloadInitData> downloadObservable = createDownloadObs(
                    localPath, downloadUri, name, data.isOverwriteExisting(), tempId, data.getCookies());
            downloadObservables.add(downloadObservable);
        }
        // call back the listener
        executeConsumer(listener -> listener.onDownloadEnqueued(progressList));

        // Each download observable enqueues on its own new thread, and merge lets them run at
        // once. Because createDownloadObs observes on the main thread, doOnNext and the map writes
        // happen there.
        Observable
                // do the merging of all download requests
                .mergeDelayError(downloadObservables)
                // create the progress observables
                .doOnNext(downloadInitData -> {
                    // save the progress observable to the progressObservables hashtable
                    long downloadId = downloadInitData.id;
                    String name = downloadInitData.displayName;

                    Observable<DownloadProgress> progressObs = createProgressObs(downloadId, name);
                    fProgressObservables.put(downloadId, progressObs);
                    // subscribe to start polling the download progress
                    Disposable disposable = subscribeToProgressObservable(progressObs, downloadId, downloadInitData.displayName);
                    // save the file disposable to be able to extract the download progress and all other
                    // uses like cancelling the download (closing the subscription before onCompleted) etc
                    fFileDisposables.put(downloadId, disposable);
                })
                // transfer back to the main thread so that we perform main thread operations (next)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        downloadInitData -> {
                            executeConsumer(listener -> listener.onDownloadStarted(downloadInitData.id, downloadInitData.tempId));
                        },
                        Throwable::printStackTrace
                );
    }

    /**
     * Returns false in every path, including after a successful cancel.
     */
    public boolean cancelAll() {
        if (fFileDisposables == null || fFileDisposables.isEmpty()) return false;
        // Subscriptions are disposed first so that no completion callbacks fire for downloads that
        // are about to be removed.
        unsubscribeAll();
        Set<Long> ids = fFileDisposables.keySet();
        Long[] idsAsArray = ids.toArray(new Long[ids.size()]);
        FileDownloaderLogger.logWarning("cancelAll", "about to abort downloads " + Arrays.toString(idsAsArray));
        // DownloadManager.remove takes primitive longs, so the boxed ids are copied into a long
        // array.
        long[] longIdsAsArray = new long[ids.size()];
        for (int i = 0; i < idsAsArray.length; i++) {
            longIdsAsArray[i] = idsAsArray[i];
        }
        fDownloadManager.remove(longIdsAsArray);
        fFileDisposables.clear();
        fProgressObservables.clear();
        fState = STATE.IDLE;
        FileDownloaderLogger.logInfo("cancelAll", "Cancelling complete");
        return false;
    }

    /**
     * The subscription is not disposed. Removing the key makes shouldContinue false at the next
     * poll, so the stream completes and its completion handler runs.
     */
    public boolean cancelDownloads(long... ids) {
        if (fFileDisposables.isEmpty()) fState = STATE.IDLE;
        if (ids.length > 0) {
            fDownloadManager.remove(ids);
            fDownloadManager.remove(ids);
            for (long id : ids) {
                fFileDisposables.remove(id);
            }
            return true;
        }
        return false;
    }

    public boolean isActive() {
        // True when idle as well as while downloading; only SUSPENDED counts as inactive.
        return fState !=  STATE.SUSPENDED;
    }

    // Private functions

    /**
     * Called when a listener registers while the downloader is suspended.
     * Here we restore all progress subscriptions.
     */
    private void restoreProgressItems() {
        for (Map.Entry<Long, Observable<DownloadProgress>> entry : fProgressObservables.entrySet()) {
            // A null name makes checkProgress use the DownloadManager title.
            Disposable disposable = subscribeToProgressObservable(entry.getValue(), entry.getKey(), null);
            fFileDisposables.put(entry.getKey(), disposable);
        }
        Long[] idArray = fProgressObservables.keySet().toArray(new Long[fProgressObservables.size()]);
        FileDownloaderLogger.logWarning("restoreProgressItems", "to be restored: " + Arrays.toString(idArray));
    }

    private void unsubscribeAll() {
        for (Map.Entry<Long, Disposable> entry : fFileDisposables.entrySet()) {
            Disposable disposable = entry.getValue();
            if (!disposable.isDisposed()) {
                disposable.dispose();
                FileDownloaderLogger.logDebug("Dispose", "disposed" + entry.getKey());
            }
        }
    }

    /**
     * Creates a download manager request, creating the parent directory of the local file if needed
     *
     * @return the download manager request
     */
    private DownloadManager.Request downloadManagerRequest(String localFilename, String downloadUri, String cookies) {
        FileDownloaderLogger.logInfo("downloadManagerRequest", "localPath: " + localFilename + ", downloadUri: " + downloadUri + ", runs on Thread: " + Thread.currentThread());
        File dir = new File(localFilename);
        // Throwing here becomes an error of that download's observable, so no request is enqueued
        // for it.
        if (!dir.getParentFile().exists() && !dir.getParentFile().mkdirs()) {
            throw new RuntimeException("Couldn't create parent directory for file path " + localFilename);
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUri));
        request.addRequestHeader("Cookie", cookies);

        // set request specs
        request.setDescription("Bririvex");
        request.allowScanningByMediaScanner();
        // On Android a hidden notification requires the DOWNLOAD_WITHOUT_NOTIFICATION permission.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        request.setDestinationUri(Uri.fromFile(new File(localFilename)));

        return request;
    }

    /**
     * Nothing is deleted or enqueued until subscription. enqueue then runs on a new thread, and
     * the resulting init data is delivered on the main thread.
     */
    private Observable<DownloadInitData> createDownloadObs(String localPath,
                                                           String downloadUri,
                                                           String displayName,
                                                           boolean overwriteFile,
                                                           long requestId,
                                                           String cookies) {

        // this observable makes the actual download request, it will be executed only on
        // subscription
        Observable<DownloadInitData> deferred = Observable
                .fromCallable(() -> downloadManagerRequest(localPath, downloadUri, cookies))
                .map(request -> fDownloadManager.enqueue(request))
                .map(downloadId -> new DownloadInitData(downloadId, requestId, displayName))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread());

        // The delete has no subscribeOn, so it runs on the subscribing thread. Its result is
        // ignored, and the download is enqueued whether or not a file was removed.
        if (overwriteFile) {
            // return an observable that deletes the current files in the filesystem (if they exist)
            // before executing the download request
            return Single.fromCallable(() -> {
                File file = new File(localPath);
                if (file.exists()) {
                    return file.delete();
                }
                return false;
            })
            .flatMapObservable(deleted -> deferred);
        }
        // don't overwrite defaults to just downloading the file
        return deferred;
    }


    /**
     * This observable does the actual calling of the progress retrieval.
     *
     * @param downloadID the download manager ID
     * @return an observable that emits the progress downloaded so far (called every 500 millis)
     * - completes when the file is completely downloaded or when the download is failed
     */
    private Observable<DownloadProgress> createProgressObs(Long downloadID, String fileName) {

        // takeWhile ends the stream at the first FAILED or SUCCESSFUL status, or once the id
        // leaves fFileDisposables. That final item is not emitted, so the terminal handlers query
        // the progress again.
        Observable<DownloadProgress> progressObservable = Observable
                .interval(PROGRESS_INTERVAL, TimeUnit.MILLISECONDS)
                .map(ignore -> checkProgress(downloadID, fileName))
                .takeWhile(downloadProgress -> shouldContinue(downloadProgress, downloadID))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate(() -> {
                    // emit before completing
                    executeConsumer(downloadEventsListener ->
                            downloadEventsListener.onProgressReceived(checkProgress(downloadID, fileName))
                    );
                    // Removed here too, so a finished or failed stream is never resubscribed by
                    // restoreProgressItems.
                    fProgressObservables.remove(downloadID);

                });

        return progressObservable;
    }

    /**
     * @param progressObservable the observable that emits download progress
     * @param downloadID the download manager ID of the progressObservable
     * @param fileName optional file name, when null the download manager title is used
     */
    private Disposable subscribeToProgressObservable(Observable<DownloadProgress> progressObservable,
                                                     final long downloadID,
                                                     String fileName) {

        Disposable disposable = progressObservable
                .subscribe(
                        downloadProgress -> executeConsumer(
                                downloadEventsListener -> downloadEventsListener.onProgressReceived(downloadProgress)),
                        Throwable::printStackTrace,
                        () -> {
                            // Runs on every takeWhile exit, so failed and cancelled downloads also
                            // reach onDownloadCompleted; the progress sent just before it carries
                            // the real status.
                            executeConsumer(
                                    listener -> {
                                        DownloadProgress downloadProgress = checkProgress(downloadID, fileName);
                                        listener.onProgressReceived(downloadProgress);
                                        listener.onDownloadCompleted(downloadID, downloadProgress.fDownloadPath);
                                    }
                            );
                            //remove this download from the maps
                            fFileDisposables.remove(downloadID);
                            fProgressObservables.remove(downloadID);
                            // Only the last active download triggers onAllDownloadsCompleted and
                            // the return to IDLE.
                            if (fFileDisposables.isEmpty()) {
                                FileDownloaderLogger.logWarning("subscribeToProgress", "All files downloaded");
                                if (fProgressObservables.size() > 0) {
                                    FileDownloaderLogger.logError("onComplete", "ERROR, fProgressObservables size is " + fProgressObservables.size() + " should be 0");
                                }
                                executeConsumer(listener -> listener.onAllDownloadsCompleted());
                                fState = STATE.IDLE;
                            }
                        });
        return disposable;
    }

    private boolean shouldContinue(DownloadProgress downloadProgress, long downloadID) {
        return downloadProgress.fDownloadStatus != DownloadStatus.FAILED &&
                downloadProgress.fDownloadStatus != DownloadStatus.SUCCESSFUL &&
                fFileDisposables.containsKey(downloadID);
    }

    /**
     * Used by the progress observable functions to check the download's status
     *
     * @param downloadID the id of the download
     * @return a DownloadProgress object
     */
    private DownloadProgress checkProgress(long downloadID, String fileName) {
        FileDownloaderLogger.logDebug("checkProgress", Long.toString(downloadID));
        Cursor c = null;
        // These defaults survive when the cursor has no row, because getInt then throws
        // CursorIndexOutOfBoundsException. An unknown id therefore reports FAILED and stops
        // polling.
        int downloaded = -1;
        String uri = "";
        String path = "";
        String title = fileName;
        int total = -1;
        int status = DownloadManager.STATUS_FAILED;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadID);
        try {
            c = fDownloadManager.query(query);
            c.moveToFirst();
            downloaded = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            total = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            String androidUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            if (androidUri != null) {
                path = Uri.parse(androidUri).getPath();
            }
            if (title == null) {
                title = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));
            }
            status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
            // Both statuses are in the DownloadStatus map, so valueOf(status) below is not null
            // here.
            if (status == DownloadManager.STATUS_FAILED || status == DownloadManager.STATUS_PAUSED) {
                int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                FileDownloaderLogger.logWarning("Download", "Problem with " + title + ", status is: " + DownloadStatus.valueOf(status).name() + ", reason: " + reason);
            }
        } catch (CursorIndexOutOfBoundsException iob) {
            iob.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) c.close();
        }
        // Used only for logging, e.g. 512 of 2048 bytes gives 25.0.
        double downloadProgress = ((double) downloaded / (double) total) * 100;
        FileDownloaderLogger.logDebug("PROGRESS", String.format("name: %s, path: %s, ID: %d, downloaded: %d, total: %d, dl_progress: %f," +
                "status: %s, uri: %s, thread: %s", title, path, downloadID, downloaded, total, downloadProgress, DownloadStatus.valueOf(status).name(), uri, Thread.currentThread().getName()));
        DownloadStatus downloadStatus = DownloadStatus.valueOf(status);
        FileDownloaderLogger.logDebug("PROGRESS", "ID: " + downloadID + ", recalculated status: " + downloadStatus);
        return new DownloadProgress.Builder(title, uri, path, downloadStatus)
                .withId(downloadID)
                .withBytesDownloaded(downloaded)
                .withBytesTotal(total)
                .build();
    }

    // Pausing is currently disabled

    @Override
    public boolean pauseAll() {
        return false;
    }

    @Override
    public boolean pauseDownloads(long... ids) {
        return false;
    }

    @Override
    public boolean resumeAll() {
        return false;
    }

    @Override
    public boolean resumeDownloads(long... ids) {
        return false;
    }

    /**
     * Executes a DownloadEventsListener lambda on the current listener
     *
     * @param consumer a lambda operating on a DownloadEventsListener parameter
     * @return true if the consumer call was successfully executed, otherwise false
     */
    private boolean executeConsumer(Consumer<DownloadEventsListener> consumer) {
        // The field is read once into a local, so an unregister on another thread cannot null it
        // between the check and the call.
        WeakReference<DownloadEventsListener> current = fDownloadEventsListenerRef;
        if (current != null) {
            DownloadEventsListener listener = current.get();
            if(listener != null) {
                try {
                    consumer.accept(listener);
                }
                catch (Exception ex) {
                    // we don't really want to propagate the exception but just to catch it and
                    // notify about it, since it's coming from the client, they don't have access
                    // to our environment and will not be able to propagate the exception themselves
                    ex.printStackTrace();
                }
                // Returns true even when the consumer threw; the result only tells whether a
                // listener was reachable.
                return true;
            }
            FileDownloaderLogger.logDebug("executeConsumer", "listener is null");

        }
        else {
            FileDownloaderLogger.logDebug("executeConsumer", "ref is null");
        }
        return false;
    }

    /**
     * Executes a lambda on the current listener
     *
     * @param action a lambda not accepting parameters
     * @return true if the consumer call was successfully executed, otherwise false
     */
    private boolean executeAction(Action action) {
        // Same reachability rule as executeConsumer; download uses this with an empty action
        // purely as a listener check.
        WeakReference<DownloadEventsListener> current = fDownloadEventsListenerRef;
        if (current != null) {
            DownloadEventsListener listener = current.get();
            if(listener != null) {
                try {
                    action.run();
                }
                catch (Exception ex) {
                    // we don't really want to propagate the exception but just to catch it and
                    // notify about it, since it's coming from the client, they don't have access
                    // to our environment and will not be able to propagate the exception themselves
                    ex.printStackTrace();
                }
                return true;
            }
            FileDownloaderLogger.logDebug("executeAction", "listener is null");
        }
        else {
            FileDownloaderLogger.logDebug("executeAction", "ref is null");
        }
        return false;
    }
}
