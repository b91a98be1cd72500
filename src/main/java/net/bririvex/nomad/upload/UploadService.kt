/*
 * Runs file uploads in a bound, sticky service using RxJava. A client binds, sets a listener
 * through LocalBinder and passes (username, localPath) pairs. upload picks a concurrency cap from
 * the paths' storage types. The emitter releases one path per tick and skips paths already
 * running, then the rest upload in parallel with retries. ADD and REMOVE events feed a scan that
 * tracks running paths. Results and errors go to the listener, and the service stops itself when
 * uploads end or fail.
 */
package net.bririvex.nomad.upload

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import io.reactivex.Flowable
import io.reactivex.Flowable.fromIterable
import io.reactivex.Flowable.interval
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.schedulers.Schedulers.computation
import java.util.concurrent.TimeUnit.MILLISECONDS
import net.bririvex.nomad.data.api.retrofit.models.FileAsset
import net.bririvex.nomad.upload.Operation.ADD
import net.bririvex.nomad.upload.Operation.REMOVE
import net.bririvex.utils.FileType
import net.bririvex.utils.LocalPathParser
import net.bririvex.utils.NomadLogger.logDebug
import net.bririvex.utils.extensions.getLocalFilePath

class UploadService : Service() {

    private val localBinder = LocalBinder()
    /**
     * Carries (localPath, operation) events, which the accumulator below folds into the list of
     * running uploads.
     */
    private val currentUploadsStateEmitter = BehaviorProcessor.create<Pair<String, Operation>>()

    private lateinit var cancelUpload: (localPath: String) -> Unit
    /**
     * Cleared on unbind and destroy, so results arriving afterwards reach no one.
     */
    private var listener: Upload.OnFileUploadedListener? = null
    private var uploadDisposable: Disposable? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        logDebug(LOGTAG, "onStartCommand, listener is $listener")
        // Asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        uploadDisposable?.dispose()
        listener = null
        logDebug(LOGTAG, "SERVICE DESTROYED")
    }

    override fun onBind(intent: Intent): IBinder {
        logDebug(LOGTAG, "SERVICE BOUND")
        return localBinder
    }

    override fun onUnbind(intent: Intent): Boolean {
        logDebug(LOGTAG, "SERVICE UNBOUND")
        listener = null
        return super.onUnbind(intent)
    }

    /** Accumulates current state of active uploads from emitted values
     *  Pair(localPath, operation)
     */
    private val currentUploadsAccumulator = currentUploadsStateEmitter
        .scan(mutableListOf<String>(), { currentUploads, (path, operation) ->
            when (operation) {
                // The seed list is one mutable instance changed in place and re-emitted, so it
                // holds each path at most once; a duplicate ADD or a REMOVE for an absent path
                // leaves it unchanged.
                ADD -> path.takeUnless(currentUploads::contains)?.let(currentUploads::add)
                REMOVE -> path.takeIf(currentUploads::contains)?.let(currentUploads::remove)
            }
            currentUploads
        })

    /**
     * Releases one distinct pair per DELAY_MILLIS tick, pairs it with the running list, and drops
     * it when its path is already uploading; with a.jpg running, a pair for a.jpg under another
     * username is filtered out.
     */
    private fun getUploadDataEmitter(
        uploadPaths: List<Pair<String, String>>
    ) = Flowable.zip(
            Flowable.zip(
                    interval(DELAY_MILLIS, MILLISECONDS),
                    fromIterable(uploadPaths).distinct(),
                    BiFunction<Long,
                    Pair<String, String>,
                    Pair<String, String>>
                { _, pair -> pair }),
            currentUploadsAccumulator,
            BiFunction<Pair<String, String>,
                MutableList<String>,
                Pair<Pair<String, String>, Boolean >>
            {upp, currentRunning ->
                upp to (currentRunning.contains(upp.second).not())})
        .filter { (_, notRunning) -> notRunning }
        .map { (pair, _) -> pair }

    private fun startUploads(
        usernameUploadPaths: List<Pair<String, String>>,
        concurrencyLevel: Int = 1
    ) {
        // stopSelf runs on completion. A path is marked ADD before its upload and REMOVE by the
        // asset's local path afterwards, so the two must match or the path stays marked as
        // running.
        uploadDisposable =
            getUploadDataEmitter(usernameUploadPaths)
            .doOnNext { pair -> currentUploadsStateEmitter.onNext(pair.second to ADD) }
            .flatMap({ pair ->
                val (username, localPath) = pair
                // delayErrors is true, so one failing file does not cancel the others, and each
                // upload is resubscribed up to RETRY_COUNT times on any error.
                FileUploader(applicationContext)
                    .uploadFile(localPath, username)
                    .retry(RETRY_COUNT) {true}
            }, true, concurrencyLevel)
            .doOnNext { asset ->
                currentUploadsStateEmitter.onNext(asset.getLocalFilePath() to REMOVE)
            }
            .subscribeOn(computation())
            .subscribe(this::notifyListener, this::onError, this::stopSelf)
    }

    /**
     * Reports the error to the listener, then asks the service to stop.
     */
    private fun onError(throwable: Throwable) {
        throwable.printStackTrace()
        listener?.onUploadFailed(throwable)
        stopSelf()
    }

    private fun notifyListener(fileAsset: FileAsset) {
        listener?.onFileUploaded(fileAsset)
    }

    /**
     * Takes the smallest cap among the paths' storage types, with 1 for unknown types or an empty
     * list: dropbox plus s3 gives min(3, 5) = 3, and adding a google_drive path gives 1.
     */
    private fun getConcurrencyLevelForUploadPaths(
        localFilePaths: List<String>
    ): Int = localFilePaths
        .map { path -> LocalPathParser(path, FileType.DEFAULT).storageType }
        .map { type ->
            when (type) {
                "google_drive" -> GOOGLE_DRIVE_MAX_CONCURRENT_UPLOADS
                "dropbox" -> DROPBOX_MAX_CONCURRENT_UPLOADS
                "s3" -> S3_MAX_CONCURRENT_UPLOADS
                else -> 1
            }
        }
        .minOrNull() ?: 1

    /**
     * Returned by onBind to in-process clients; its methods act directly on this service's fields.
     */
    inner class LocalBinder : Binder() {

        fun setOnFileUploadedListener(listener: Upload.OnFileUploadedListener) {
            this@UploadService.listener = listener
        }

        fun cancelUpload(path: String) {
            this@UploadService.cancelUpload(path)
        }

        fun upload(usernamePathPairs: List<Pair<String,String>>) {
            val extractPaths = usernamePathPairs.map { it.second }
            val concurrencyLevel = getConcurrencyLevelForUploadPaths(extractPaths)
            startUploads(usernamePathPairs, concurrencyLevel)
        }
    }
}
