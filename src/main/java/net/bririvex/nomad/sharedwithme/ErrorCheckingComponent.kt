/*
 * Turns an error from shared-with-me loading into cleanup work, then hands the error to a UI
 * callback. The throwable is classified, and a CompositeException is unwrapped to its first
 * SharedWithMeException. File and folder errors call the matching caller-supplied cleanup
 * function; folder errors first trim the URI to the root link and may clear the saved sample-files
 * link. The resulting Single only sets the timing: once it ends, each error inside a
 * CompositeException, or else the single throwable, goes to the UI action.
 */
package net.bririvex.nomad.sharedwithme

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.exceptions.CompositeException
import io.reactivex.schedulers.Schedulers

import net.bririvex.nomad.data.PreferencesConstants
import net.bririvex.nomad.database.entities.SharedLink
import net.bririvex.nomad.session.Session
import net.bririvex.utils.NomadLogger
import net.bririvex.utils.Paths

class ErrorCheckingComponent {

    /**
     * The cleanup runs on the io scheduler, then the original throwable is reported on the main
     * thread. If the cleanup fails, its error is printed and the original throwable is still reported.
     */
    fun processSharedWithMeError(throwable: Throwable,
                                 onSharedLinkFileError: (String) -> Single<SharedLink>,
                                 onSharedLinkFolderError: (String) -> Single<SharedLink>,
                                 errorUIAction: (Throwable) -> Unit) {
        detectSharedWithMeError(throwable, onSharedLinkFileError, onSharedLinkFolderError)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ showErrorHandled(throwable, errorUIAction) }, { cleanupError ->
                    cleanupError.printStackTrace()
                    showErrorHandled(throwable, errorUIAction)
                })

    }

    /**
     * This runs on the caller's thread when the Single is built, so the preference reset and the
     * cleanup function calls happen there; only the subscription to the returned Single moves to
     * io.
     */
    private fun detectSharedWithMeError(throwable: Throwable,
                                        onSharedLinkFileError: (String) -> Single<SharedLink>,
                                        onSharedLinkFolderError: (String) -> Single<SharedLink>): Single<String> {
        return when(throwable){
            is SharedWithMeException.SharedLinkFileException -> getDeleteFileOrFolderObs(throwable.resourceUri, onSharedLinkFileError, onSharedLinkFolderError, false)
            is SharedWithMeException.SharedLinkFolderException -> getDeleteFileOrFolderObs(throwable.resourceUri, onSharedLinkFileError, onSharedLinkFolderError, true)
            is SharedWithMeException.SharedObjectNotFoundException -> Single.fromCallable { throwable.resourceUri }
            is CompositeException -> {
                // Only the first SharedWithMeException in the composite gets cleanup; the others
                // get none, though showErrorHandled still reports all of them.
                if(throwable.exceptions.any{ it is SharedWithMeException }){
                    val e = throwable.exceptions.first { it is SharedWithMeException }
                    detectSharedWithMeError(e,onSharedLinkFileError, onSharedLinkFolderError)
                }
                else{
                    NomadLogger.logError("Error", "An unexpected error occurred.", throwable)
                    // An empty URI is emitted so that the success path still reaches the UI
                    // action.
                    Single.just("")
                }
            }
            else -> {
                NomadLogger.logError("Error", "An unexpected error occurred.", throwable)
                Single.just("")
            }
        }
    }

    private fun showErrorHandled(throwable: Throwable, handlerAction: (Throwable)->Unit){
        when(throwable){
            is CompositeException ->{
                // Each inner error is reported on its own, so a composite of three errors invokes
                // the action three times.
                throwable.exceptions.forEach { error -> handlerAction.invoke(error) }
            }
            else -> handlerAction.invoke(throwable)
        }
    }

    private fun getDeleteFileOrFolderObs(resourceUri: String,
                                         onSharedLinkFileError: (String) -> Single<SharedLink>,
                                         onSharedLinkFolderError: (String) -> Single<SharedLink>,
                                         isFolder: Boolean) : Single<String> {
        // For folder errors the map re-emits the original URI, not the trimmed root one.
        return (if (isFolder) {
            // Folder cleanup works on the root link, so the nested-item suffix is dropped before
            // the callback runs.
            val rootLinkResourceUri = Paths.dropSharedLinkSuffixForNestedItem(resourceUri)
            resetBririvexSampleFilesSettingIfNeeded(rootLinkResourceUri)
            onSharedLinkFolderError(rootLinkResourceUri)
        } else {
            onSharedLinkFileError(resourceUri)
        }).map { resourceUri }
    }

    private fun resetBririvexSampleFilesSettingIfNeeded(rootLinkResourceUri: String) {
        val sampleFilesLinkUrl = PreferencesConstants.getSampleFilesSharedLink()
        val linkUrl = Paths.convertSharedLinkResourceUriToLinkUrl(rootLinkResourceUri)
        // Clears the saved sample-files link only for a guest session, and only when the failing
        // folder's link URL equals it.
        if(linkUrl == sampleFilesLinkUrl && Session.type == Session.Type.GUEST) {
            PreferencesConstants.setSampleFilesSharedLink(null)
        }
    }
}
