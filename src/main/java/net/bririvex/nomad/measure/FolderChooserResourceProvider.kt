/*
 * Adapts the API client's folder and storage calls into the RxJava 2 Singles and data objects a
 * folder chooser consumes. provideFolderData and provideStorages return lambdas, so no request
 * starts until the caller invokes them. Each call is bridged from RxJava 1 with RxJavaInterop,
 * then its response body is unwrapped and converted. Storages become RootData keyed by a root
 * path, and folder trees become nested DirectoryData built recursively.
 */
package net.bririvex.nomad.measure

import hu.akarnokd.rxjava.interop.RxJavaInterop
import io.reactivex.Single
import java.io.File
import net.bririvex.folderchooser.model.DirectoryData
import net.bririvex.folderchooser.model.RootData
import net.bririvex.nomad.data.api.APIClientFactory
import net.bririvex.nomad.data.api.retrofit.models.Flags
import net.bririvex.nomad.data.api.retrofit.models.FolderAsset
import net.bririvex.nomad.data.api.retrofit.models.storage.Storage
import net.bririvex.nomad.filelist.FileListToolbar
import net.bririvex.utils.Paths
import net.bririvex.widgets.navigationdropdown.NavigationItem

object FolderChooserResourceProvider {

	fun provideFolderData(): (String) -> Single<DirectoryData> {
		return { resourceUri ->
			RxJavaInterop.toV2Flowable(APIClientFactory.getAPIClient().folder(resourceUri))
					.map { it.body() }
					.map { toDirectoryData(it) }
					.singleOrError()
		}
	}

	fun provideStorages(): () -> Single<List<RootData>> {
		return {
			RxJavaInterop.toV2Flowable(APIClientFactory.getAPIClient().enabledStorages())
					.map { it.body() }
					.map { enabledStorages -> enabledStorages.map { parseToStorageData(it) } }
					.singleOrError()
		}
	}

	fun parseToStorageData(storage: Storage): RootData {
		// The root path is the user prefix plus the storage type plus a separator. It must equal
		// one of the three prefixes checked below, or getNavigationDataForRootPath throws.
		val rootPath = Paths.rootUserPrefix() + storage.getStorageType() + File.separator
		val navigationDataForRootPathData = getNavigationDataForRootPath(rootPath)
		return RootData(
				rootPath,
				storage.getFolderUri(),
				navigationDataForRootPathData.drawableId,
				navigationDataForRootPathData.nameId,
				rootPath == Paths.rootS3Prefix()
		)
	}

	private fun getNavigationDataForRootPath(rootPath: String) : NavigationItem {
		return when (rootPath) {
			Paths.rootS3Prefix() -> FileListToolbar.Root()
			Paths.rootDropBoxPrefix() -> FileListToolbar.Dropbox()
			Paths.rootGoogleDrivePrefix() -> FileListToolbar.GoogleDrive()
			else -> throw IllegalStateException("Unreachable path reached")
		}
	}

	fun toDirectoryData(fileAsset: FolderAsset): DirectoryData {
		return DirectoryData(
				fileAsset.name,
				fileAsset.resourceUri,
				fileAsset.prefix,
				fileAsset.subFolders.map { toDirectoryData(it) },
				isNameValid(fileAsset.flags),
				fileAsset.flags?.isMounted ?: false
		)
	}

	private fun isNameValid(flags: Flags?): Boolean {
		// Missing flags count as valid; otherwise the file type must be supported and the name
		// must be valid and not a duplicate.
		return flags == null || flags.isFileTypeSupported && !flags.isNameDuplicate && flags.isNameValid
	}

}
