/*
 * Deletes shared files on the server and exposes the results as one multicast stream of resource
 * URIs. deleteFilesFlowable builds one delete per URI, merges and shares them, and subscribes a
 * logging monitor. That monitor is stored as keepAliveDisposable and calls stop on completion.
 * Each delete emits its URI only on success. A failure is logged and becomes an empty stream, so
 * the other deletes go on and the merged stream still completes.
 */
package net.bririvex.nomad.shared

import hu.akarnokd.rxjava.interop.RxJavaInterop

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import net.bririvex.nomad.data.api.APIClientFactory
import net.bririvex.nomad.main.FilesDeleteController
import net.bririvex.utils.NomadLogger
import net.bririvex.utils.Paths

import retrofit2.Response

class SharedFileDeleteController : FilesDeleteController() {

    /**
     * Replaced on every deleteFilesFlowable call, and readable only after the first call.
     */
    private lateinit var multiCastDeleteAssetFlowable: Flowable<String>

    fun deleteFilesFlowable(resourceUris: List<String>): Flowable<String> {
        NomadLogger.logDebug(this::deleteFilesFlowable.name, "deleting... count is ${resourceUris.size}")
        // The monitor's subscription below starts the requests. A caller subscribing to the
        // returned stream joins that same run instead of sending the deletes again.
        multiCastDeleteAssetFlowable = Flowable.merge(resourceUris.map { getSingleFileInfoFlowable(it) }).share()
        val deleteMonitorDisposable =
                multiCastDeleteAssetFlowable.subscribe(Consumer { deletedFile ->
                    NomadLogger.logInfo("deleteMonitorSub",
                            "onNext deleted file is ${getNameFromResUri(deletedFile)}")
                }, Consumer<Throwable> { it.printStackTrace() }, this::stop)
        keepAliveDisposable = deleteMonitorDisposable
        return multiCastDeleteAssetFlowable
    }

    private fun getNameFromResUri(resourceUri: String) = Paths.extractNameFromResourceUri(
            resourceUri)

    /**
     * Emits the URI only when the delete succeeded, so downstream never treats a file that is
     * still there as deleted.
     */
    private fun getSingleFileInfoFlowable(resourceUri: String): Flowable<String> =
            Flowable.just(resourceUri)
                    .flatMap { deleteFileOnServer(resourceUri) }
                    .doOnNext { NomadLogger.logInfo("DELETE", "${getNameFromResUri(resourceUri)} deleted on server resourceUri: $resourceUri") }
                    .map { resourceUri }
                    .onErrorResumeNext(onErrorResumeFlowableSupplier(resourceUri))
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())

    /**
     * Removes the shared-with-me component from the URI to get the server path, then converts the
     * RxJava 1 result of the API call into an RxJava 2 Flowable.
     */
    private fun deleteFileOnServer(resourceUri: String): Flowable<Response<Void>> {
        val resPath = Paths.removeSharedWithMeComponentFromResourceUri(resourceUri)
        return RxJavaInterop.toV2Flowable(APIClientFactory.getAPIClient().delete(resPath))
    }

    /**
     * Logs and prints the error, then completes without emitting. The failing URI therefore never
     * appears downstream.
     */
    private fun onErrorResumeFlowableSupplier(resourceUri: String): (Throwable) -> Flowable<String> =
            {
                NomadLogger.logError("DELETE", "ERROR: ${getNameFromResUri(resourceUri)}, resourceUri: $resourceUri")
                it.printStackTrace()
                Flowable.empty()
            }
}
