/*
 * Clears a user's cached files in the background, then updates the local file records and reports
 * completion to a weakly held listener. clear() deletes the contents of several user directories
 * on an IO thread, calls two update methods on the given LocalFilesDataSource, and finishes on the
 * main thread. If no listener is reachable at completion, the state is left READY so a later
 * pollState() call can deliver the notification. One shared instance holds the listener, the state
 * and the running disposable for every caller.
 */
package net.bririvex.nomad.data.async;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import net.bririvex.nomad.database.LocalFilesDataSource;
import net.bririvex.nomad.session.Session;
import net.bririvex.nomad.thumbnails.ThumbnailUtils;
import net.bririvex.utils.FileUtils;
import net.bririvex.utils.MiscUtils;
import net.bririvex.utils.NomadLogger;
import net.bririvex.utils.Paths;

import rx.functions.Action1;

public class FileCache {
    /**
     * Held weakly so the cache does not stop the listener from being garbage collected; null after
     * unregisterListener().
     */
    private WeakReference<IClearCacheListener> fListenerRef;
    private Disposable fClearCacheDisposable;

    /**
     * IN_PROGRESS while clearing, ERROR on failure, READY when done with nobody notified, IDLE
     * once the listener has been told.
     */
    enum STATE {
        IDLE, IN_PROGRESS, READY, ERROR
    }
    private static FileCache instance;
    private STATE fState;

    private FileCache(IClearCacheListener listener) {
        fListenerRef = new WeakReference<>(listener);
    }

    /**
     * The listener only matters on the first call; later calls return the existing instance and
     * ignore it, so use registerListener() to switch.
     */
    public static FileCache getInstance(IClearCacheListener listener) {
        if(null == instance) {
            instance = new FileCache(listener);
        }
        return instance;
    }

    public void registerListener(IClearCacheListener listener) {
        fListenerRef = new WeakReference<>(listener);
    }

    public void unregisterListener() {
        if(null != fListenerRef) {
            fListenerRef.clear();
        }
        fListenerRef = null;
    }

    public void clear(LocalFilesDataSource localFilesDataSource) {
        fState = STATE.IN_PROGRESS;
        fClearCacheDisposable = Observable.fromCallable(() -> {
                    return deletePhysicalFiles();
                })
                .map(status -> {
                              // Runs only after every file is deleted, still on the IO thread
                              // chosen by subscribeOn; the boolean status is not checked.
                              localFilesDataSource.updateLocallyDeletedFilesForUser();
                              localFilesDataSource.markAllFilesUploadedForUser();
                              return 1;
                          }
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(status -> {
                                NomadLogger.INSTANCE.logInfo("ClearCache", "onNext");
                           },
                           t -> {
                               // On error the listener is never notified, and pollState() will not
                               // notify either, since it acts only in READY.
                               t.printStackTrace();
                               fState = STATE.ERROR;
                           },
                           () -> {
                               if(MiscUtils.isReferenceActive(fListenerRef)) {
                                   fListenerRef.get().onFileCacheCleared();
                                   fState = STATE.IDLE;
                               } else {
                                   fState = STATE.READY;
                               }
                           }
                );

    }

    /**
     * Call when a listener comes back, for example after registerListener(); does nothing unless a
     * clear finished unnotified and the listener is reachable.
     */
    public void pollState() {
        if(fState == STATE.READY) {
            if(MiscUtils.isReferenceActive(fListenerRef)) {
                fListenerRef.get().onFileCacheCleared();
                fState = STATE.IDLE;
            }
        }
    }

    /**
     * Stops delivery of results from a running clear; fState is left as it was.
     */
    public void cancel() {
        if(null != fClearCacheDisposable) {
            if(!fClearCacheDisposable.isDisposed()) {
                fClearCacheDisposable.dispose();
            }
            fClearCacheDisposable = null;
        }

    }

    /**
     * Collects the direct children of four user directories, then deletes each recursively, so the
     * directories themselves remain.
     */
    private boolean deletePhysicalFiles() {

        File fileDir = new File(Paths.userFilesDirectory());
        File fileDir1 = new File(Paths.internalUserDirectory());
        File fileDir2 = new File(Paths.queueUserDirectory());
        File fileDir3 = new File(Session.INSTANCE.requireUser().getUserFilesDirectory());
        ArrayList<File> filesLists = new ArrayList<>();

        Action1<File[]> addFunc = new Action1<File[]>()
        {
            public void call(File[] subFiles)
            {
                // File.listFiles() returns null when a directory does not exist or cannot be read,
                // so such a directory adds nothing.
                if (subFiles != null)
                {
                    filesLists.addAll(Arrays.asList(subFiles));
                }
            }
        };
        addFunc.call(fileDir.listFiles());
        addFunc.call(fileDir1.listFiles());
        addFunc.call(fileDir2.listFiles());
        addFunc.call(fileDir3.listFiles((dir, name) -> !ThumbnailUtils.isThumbnail(name))); //ignore thumbnails
        for (File subChild : filesLists)
        {
            FileUtils.deleteRecursive(subChild);
        }

        return true;
    }
}
