/*
 * Turns Upload's callbacks into a Flowable of (done, total) progress for one batch of paths. The
 * Upload is created and its service bound on construction. When the Flowable is subscribed, its
 * emitter is wired into listener and failure, and onFileUploaded and onUploadFailed push results
 * through them. stop unbinds the service.
 */
package net.bririvex.nomad.upload

import android.content.Context
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import javax.inject.Inject
import net.bririvex.genericutils.getLastPathComponent
import net.bririvex.nomad.data.api.retrofit.models.FileAsset
import net.bririvex.nomad.data.component.injectDependencies
import net.bririvex.nomad.database.LocalFilesDataSource
import net.bririvex.utils.extensions.getLocalFilePath

class UploadDispatcher(context: Context): Upload.OnFileUploadedListener {

    private var listener: ((String)->Unit)? = null
    private var failure: ((Throwable)->Unit)? = null
    @Inject lateinit var localFilesDataSource: LocalFilesDataSource
    /**
     * Field initializers run before the init block, so binding is requested before
     * localFilesDataSource is injected.
     */
    private val upload = Upload(context, this).apply { prepareService() }

    init {
        injectDependencies(context, this)
    }

    fun startUploads(username: String, paths: List<String>): Flowable<Pair<Int, Int>> {
        upload.start(paths.map { Pair(username, it) })
        return Flowable.create<String>({
            this.listener = { path -> it.onNext(path) }
            this.failure = { error -> it.onError(error) }
        }, BackpressureStrategy.BUFFER)
                .filter { file -> file in paths }
                .scan(getInitialProgress(paths)) { accumulated, _ ->
                    Pair(accumulated.first + 1, accumulated.second)
                }
                .takeUntil { progress -> progress.first == progress.second }
    }

    fun stop() {
        upload.stopService()
    }

    override fun onFileUploaded(fileAsset: FileAsset) {
        // Converted back to a local path so the filter can match it against the requested paths.
        this.listener?.invoke(fileAsset.getLocalFilePath())
    }

    override fun onUploadFailed(error: Throwable) {
        this.failure?.invoke(error)
    }

    /**
     * Counts the paths that isFileUnuploaded rejects, looking each up by its full path and its
     * last path component.
     */
    private fun getInitialProgress(paths: List<String>) = paths.count { path ->
        getLastPathComponent(path).let { filename ->
            !localFilesDataSource.isFileUnuploaded(path, filename)
        }
    } to paths.size
}
