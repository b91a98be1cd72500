/*
 * Keeps the share dialog's state for its view and publishes every change through viewState: online
 * and offline from connectivity callbacks, web view ready, and the loaded file list.
 * refreshFileAssets parses a JSON array of wrapped assets and fetches each one again from the API
 * on an IO thread. It gathers the results on the main thread, stores them in fileAssets and sends
 * them back to the view as JSON. onViewActive registers the model for connectivity changes and
 * onViewInactive unregisters it.
 */
package net.bririvex.nomad.share

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.gson.Gson

import hu.akarnokd.rxjava.interop.RxJavaInterop

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import net.bririvex.genericutils.connectivity.ConnectivityChangesConsumer
import net.bririvex.genericutils.connectivity.NetworkState
import net.bririvex.nomad.data.api.APIClientFactory
import net.bririvex.utils.NomadLogger
import net.bririvex.utils.ShareJsonComposer
import net.bririvex.utils.extensions.toFileAsset

import org.json.JSONArray

class ShareViewModel: ViewModel(), ConnectivityChangesConsumer {

    /**
     * Every write uses setValue, so each caller here must run on the main thread.
     */
    val viewState = MutableLiveData<ShareDialogState>()
    /**
     * Replaced as a whole only after every asset in a refresh has been fetched.
     */
    val fileAssets = mutableListOf<FileAssetWrapper>()

    override fun switchToOffline() {
        viewState.value = ShareDialogState.Offline
    }

    override fun switchToOnline() {
        viewState.value = ShareDialogState.Online
    }

    fun onViewActive() {
        // Monitoring starts on each activation, and onViewInactive does not stop it.
        NetworkState.startMonitoring()
        NetworkState.addConsumer(this)
    }

    fun onViewInactive() {
        NetworkState.removeConsumer(this)
    }

    /**
     * The caller owns the returned Disposable. If any single fetch fails, the whole refresh ends
     * in the logger, and fileAssets and viewState stay unchanged.
     */
    fun refreshFileAssets(jsonData: String): Disposable {
        // convertJsonToAssets runs at once on the calling thread, so malformed JSON throws here
        // instead of reaching the error handler. flatMap may emit results in a different order
        // from the input.
        val disposable: Disposable = Observable.fromIterable(convertJsonToAssets(jsonData))
                .flatMap { fileAssetWrapper -> getFileAssetObservable(fileAssetWrapper) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .collectInto(mutableListOf<FileAssetWrapper>(), { list, fileAssetWrapper -> list.add(fileAssetWrapper) })
                .subscribe(
                        { list -> onAllFilesRefreshed(list)},
                        { e -> NomadLogger.logError("Error", "Error when refresh the file info-s", e) }
                )

        return disposable
    }

    fun onWebViewReady() {
        viewState.value = ShareDialogState.WebViewReady
    }

    /**
     * The API call returns an RxJava 1 stream, which is converted to v2. Folders are mapped
     * through toFileAsset, and files use the response body as it is.
     */
    private fun getFileAssetObservable(fileAssetWrapper: FileAssetWrapper) = RxJavaInterop.toV2Observable(
            if (fileAssetWrapper.isDirectory) {
                APIClientFactory.getAPIClient().folder(fileAssetWrapper.fileAsset.resourceUri)
                        .map { folderResponse -> folderResponse.body()?.let { folderAsset -> folderAsset.toFileAsset() } }
            } else {
                APIClientFactory.getAPIClient().file(fileAssetWrapper.fileAsset.resourceUri, true, false)
                        .map { fileResponseExtended -> fileResponseExtended.body() }
            }
    ).map { fileAsset ->
        if (fileAsset == null) {
            // A missing body fails this asset's stream and so fails the whole refresh.
            throw RuntimeException("The response for the file/folder with uri ${fileAssetWrapper.fileAsset.resourceUri} is null.")
        }

        // The isDirectory flag from the input is kept, because the fetched asset does not carry
        // it.
        FileAssetWrapper(fileAsset, fileAssetWrapper.isDirectory)
    }

    private fun onAllFilesRefreshed(refreshedAssets: MutableList<FileAssetWrapper>) {
        // Clearing first means a refresh with zero assets leaves an empty list.
        fileAssets.clear()
        fileAssets.addAll(refreshedAssets)
        changeToLoadedFileList(fileAssets)
    }

    private fun changeToLoadedFileList(refreshedAssets: MutableList<FileAssetWrapper>) {
        val fileAssetsAsJson = getFileAssetsAsJson(refreshedAssets)
        viewState.value = ShareDialogState.FileListLoaded(fileAssetsAsJson)
    }

    private fun getFileAssetsAsJson(refreshedAssets: MutableList<FileAssetWrapper>): String {
        val jsonArray = JSONArray()
        refreshedAssets.forEach { fileAsset -> jsonArray.put(ShareJsonComposer.composeJsonFromFileAssetWrapper(fileAsset)) }
        return jsonArray.toString()
    }

    private fun convertJsonToAssets(jsonData: String): MutableList<FileAssetWrapper> {
        val assetList = mutableListOf<FileAssetWrapper>()
        val jsonArray = JSONArray(jsonData)
        // getJSONObject throws if any element is not an object.
        val jsonObjects = (0 until jsonArray.length()).map { jsonArray.getJSONObject(it) }
        jsonObjects.forEach { assetList.add(Gson().fromJson(it.toString(), FileAssetWrapper::class.java)) }

        return assetList
    }
}
