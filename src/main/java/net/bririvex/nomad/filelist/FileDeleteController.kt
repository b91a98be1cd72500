package net.bririvex.nomad.filelist

import hu.akarnokd.rxjava.interop.RxJavaInterop
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import net.bririvex.ResourceUriComposer
import net.bririvex.ResourceUriComposer.removeVersion
import net.bririvex.nomad.data.FileInfo
import net.bririvex.nomad.data.api.APIClientFactory
import net.bririvex.nomad.main.FilesDeleteController
import net.bririvex.utils.NomadLogger
import retrofit2.Response

class FileDeleteController : FilesDeleteController() {

    /**
     * Even though the caller has access to the return of this function,
     * one should only subscribe to single element flowables only one time.
     *
     * Therefore, if the flowable is used in a different scope than the caller,
     * one can call [resumeDelete] to use the delete flowable outside of its scope.
     */
    private lateinit var multiCastDeleteFlowable: Flowable<FileInfo>

    /**
     * Throws UninitializedPropertyAccessException if deleteFilesFlowable has not been called yet.
     */
    fun resumeDelete(): Flowable<FileInfo> {
        return multiCastDeleteFlowable
    }

    fun deleteFilesFlowable(fileInfos: List<FileInfo>): Flowable<FileInfo> {
        NomadLogger.logDebug("deleteFiles", "deleting... count is ${fileInfos.size}")

        val list = ArrayList<Flowable<FileInfo>>(fileInfos.size)

        fileInfos.forEach { fileInfo ->
            list.add(getSingleFileInfoFlowable(fileInfo))
        }

        // share() lets every subscriber use one upstream subscription, so each delete runs once. A
        // subscriber joining late sees only the files emitted after it subscribes.
        multiCastDeleteFlowable = Flowable.merge(list).share()

        // This subscription starts the deletes right away, even if the caller never subscribes. An
        // empty list completes at once and calls stop.
        val keepAliveDisp = multiCastDeleteFlowable.subscribe(
                { NomadLogger.logInfo("deleteMonitorSub", "onNext deleted file is " + it.name) },
                { it.printStackTrace() },
                ::stop)

        keepAliveDisposable = keepAliveDisp

        return multiCastDeleteFlowable
    }

    private fun getSingleFileInfoFlowable(info: FileInfo): Flowable<FileInfo> {
        return Flowable.just(info)
                .flatMap { fileInfo -> deleteFileOnServer(fileInfo) }
                .doOnNext { NomadLogger.logInfo("DELETE", "${info.name} deleted on server resourceUri: ${info.resourceUri}") }
                .map { _: Response<Void> -> info }
                .onErrorResumeNext(onErrorResumeFlowableSupplier(info))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
    }

    private fun deleteFileOnServer(fileInfo: FileInfo): Flowable<Response<Void>> {
        val resourceId = fileInfo.resourceUri
        val deleteResourceId = resourceId.removeVersion()

        return RxJavaInterop.toV2Flowable(APIClientFactory.getAPIClient().delete(deleteResourceId))
    }

    private fun onErrorResumeFlowableSupplier(info: FileInfo): (Throwable) -> Flowable<FileInfo> {
        return { t: Throwable ->
            NomadLogger.logError("DELETE", "ERROR: ${info.name}, resourceUri: ${info.resourceUri}")
            t.printStackTrace()
            // A failed delete emits nothing, so the merged stream never errors, the remaining
            // deletes keep running and the file is not reported as deleted.
            Flowable.empty()
        }
    }
}
