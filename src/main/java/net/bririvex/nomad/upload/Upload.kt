/*
 * Binds to UploadService and hands it lists of username/path pairs to upload, with results going
 * to the given listener. prepareService must run first. A start that comes before the connection
 * is stored in deferredUpload and run from onServiceConnected, while later starts call the binder
 * directly. stopService unbinds and drops the context.
 */
package net.bririvex.nomad.upload

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import java.lang.ref.WeakReference
import net.bririvex.nomad.data.api.retrofit.models.FileAsset

class Upload(context: Context, private val listener: OnFileUploadedListener) {

    /**
     * Weak so this object does not keep the context alive; nulled by stopService, after which
     * withContextDo throws.
     */
    private var contextRef: WeakReference<Context>? = WeakReference(context)
    private lateinit var uploadBinder: UploadService.LocalBinder
    // Upload requested before the service was bound; run once the connection is established
    private var deferredUpload: ((UploadService.LocalBinder)->Unit)? = null
    private var bound = false
    private var bindRequested = false

    interface OnFileUploadedListener {
        fun onFileUploaded(fileAsset: FileAsset)
        /**
         * Default no-op, so implementers only need to handle success.
         */
        fun onUploadFailed(error: Throwable) {}
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName,
                                        service: IBinder) {
            val binder = service as UploadService.LocalBinder
            // The listener is set before the deferred upload runs, so that upload's results reach
            // it.
            binder.setOnFileUploadedListener(listener)
            deferredUpload?.invoke(binder)
            deferredUpload = null
            uploadBinder = binder
            bound = true
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            bound = false
        }
    }


    fun start(username: String, paths: List<String>) {
        // Every path is paired with the same username.
        start(paths.map { item -> Pair(username, item) })
    }

    fun start(usernamePathPairs: List<Pair<String, String>>) {
        // A receiver lambda, so upload resolves to the binder's method whether it runs now or
        // later from onServiceConnected.
        val uploadFiles: UploadService.LocalBinder.() -> Unit = {
            upload(usernamePathPairs)
        }
        if (::uploadBinder.isInitialized) {
            uploadBinder.setOnFileUploadedListener(listener)
            uploadBinder.uploadFiles()
        } else {
            deferredUpload = uploadFiles
        }
    }

    /**
     * Needs a prior connection, because reading uploadBinder before onServiceConnected throws.
     */
    fun cancel(path: String) {
        uploadBinder.cancelUpload(path)
    }

    fun prepareService() {
        withContextDo { bindService(Intent(this, UploadService::class.java), connection, Context.BIND_AUTO_CREATE) }
        // Set only after bindService returns, so a missing context leaves it false.
        bindRequested = true
    }

    fun stopService() {
        // unbindService is only called while a binding is held. The context reference is dropped either way,
        // so prepareService afterwards throws IllegalStateException.
        if(bindRequested) {
            withContextDo { unbindService(connection) }
            bindRequested = false
            bound = false
        }
        contextRef?.clear()
        contextRef = null
    }

    private fun withContextDo(action: Context.()->Unit) {
        // Throws when stopService has cleared the reference or the context has been collected.
        contextRef?.get()?.action() ?: throw IllegalStateException("Expected active context")
    }
}
