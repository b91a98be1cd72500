/*
 * Keeps the app's folder listings in step between files on the device, the server and a local file
 * database. Refreshing a folder first rebuilds that folder's local dictionary entry from disk.
 * When online it then fetches the server folder, stores its sorted entries in the server
 * dictionary and merges both into the merged dictionary that most methods here read; when offline
 * the local dictionary becomes the merged one. The three dictionaries live in the injected
 * file-list repository, while a table of lower-cased folder prefixes to folder resource URIs is
 * kept here. Server file infos are written to the database as they pass through, and local deletes
 * remove disk files, thumbnails and database rows together.
 */
package net.bririvex.nomad.data;

import hu.akarnokd.rxjava.interop.RxJavaInterop;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

import kotlin.Pair;

import net.bririvex.genericutils.PathUtilsKt;
import net.bririvex.genericutils.ResourceUriUtilsKt;
import net.bririvex.genericutils.connectivity.NetworkState;
import net.bririvex.nomad.data.api.APIClientFactory;
import net.bririvex.nomad.data.api.Errors;
import net.bririvex.nomad.data.api.IAPIClient;
import net.bririvex.nomad.data.api.retrofit.models.FileAsset;
import net.bririvex.nomad.data.api.retrofit.models.FolderAsset;
import net.bririvex.nomad.data.api.retrofit.models.storage.Storage;
import net.bririvex.nomad.data.download.DownloadsState;
import net.bririvex.nomad.data.fileinfo.FileInfoComparator;
import net.bririvex.nomad.data.fileinfo.FileInfoFactory;
import net.bririvex.nomad.data.fileinfo.SharedByInfo;
import net.bririvex.nomad.database.LocalFilesDataSource;
import net.bririvex.nomad.filelist.FileListRepository;
import net.bririvex.nomad.session.Session;
import net.bririvex.nomad.thumbnails.ThumbnailManager;
import net.bririvex.nomad.thumbnails.ThumbnailUtils;
import net.bririvex.utils.FileInfoExtensions;
import net.bririvex.utils.FileInfoUtils;
import net.bririvex.utils.FileType;
import net.bririvex.utils.FileUtils;
import net.bririvex.utils.FileUtilsKt;
import net.bririvex.utils.LocalPathParser;
import net.bririvex.utils.Maps;
import net.bririvex.utils.NomadLogger;
import net.bririvex.utils.Paths;
import net.bririvex.utils.StringExtensions;
import net.bririvex.utils.extensions.FileAssetExtensions;
import net.bririvex.utils.extensions.FolderAssetExtensions;

import retrofit2.Response;

import rx.Observable;

@Singleton
public class FileManager implements Repository {


	/**
	 * Result of a refresh: DONE_ONLINE after the server folder was fetched and merged,
	 * DONE_OFFLINE when only local files were used.
	 */
	public enum REFRESH_STATE {
		DONE_ONLINE,
		DONE_OFFLINE
	}
	/**
	 * Lower-cased folder prefix, usually ending in "/", mapped to that folder's resource URI;
	 * being a Hashtable, a null key or URI passed to put throws NullPointerException.
	 */
	private Hashtable<String, String> fFolderURIs;
	/**
	 * Set by the constructor to the latest instance built, so getInstance returns null until
	 * injection has created one.
	 */
	private static FileManager fileManager;

	private final LocalFilesDataSource fLocalFilesDataSource;
	private final FileListRepository fFileListRepository;

	@Inject
	public FileManager(LocalFilesDataSource pFileIndexDataSource, FileListRepository pFileListRepository) {
		// Runs before the fields are assigned so the URI table exists as soon as the instance is
		// published through the static field.
		init();

		fLocalFilesDataSource = pFileIndexDataSource;
		fFileListRepository = pFileListRepository;
		fileManager = this;
	}

	private void init() {
		fFolderURIs = new Hashtable<>();
	}

	public static FileManager getInstance(){
		return fileManager;
	}

	@Override
	public void clear() {

		// Only the repository's state and the URI table are cleared; rows in the local files
		// database stay.
		fFileListRepository.clear();

		fFolderURIs.clear();
	}

    @Override
    public FileAsset getFileAssetByLocalPath(String localPath) {
		// Uses the lookup that excludes directories, so a directory path yields null here.
		FileInfo fileInfo = getFileInfoByLocalPath(localPath);

		if(fileInfo != null) {
			return FileInfoExtensions.toFileAsset(fileInfo, true);
		} else {
			return null;
		}
	}

    @Override
    public void insertFileAssetToDatabase(FileAsset fileModel) {
		// do nothing
	}

    @Override
	public long getFileId(final String filePathElement, final String fileName) {
		return fLocalFilesDataSource.getFileId(filePathElement, fileName);
	}

    @Override
	public void updateFile(long fileId, Date serverLastModDate, Date localLastModDate, String versionId)
	{
		fLocalFilesDataSource.updateFile(fileId, serverLastModDate, localLastModDate, versionId);

	}

    @Override
	public LocalFilesDataSource getLocalDataSource() {

		return this.fLocalFilesDataSource;
	}

    @Override
	public long addToDatabase(FileInfo fileInfo) {
		// Files under the user shared directory get a shared row, with the owner parsed from the
		// resource URI and the last modification date used as the share date.
		boolean isSharedFile = fileInfo.getLocalFilePath().startsWith(Paths.userSharedDirectory());

		// A missing server date is stored as DEFAULT_SERVER_DATE, the value
		// mergeLocalAndServerFilesWithPrefix reads as marking a file that exists only offline; a
		// missing local date is stored as null.
		long serverModDate = fileInfo.getServerModDate() != null ? fileInfo.getServerModDate().getTime() : LocalFilesDataSource.DEFAULT_SERVER_DATE.getTime() ;
		Long localModDate = fileInfo.getLocalModDate() != null ? fileInfo.getLocalModDate().getTime() : null;


		long id = isSharedFile ?  fLocalFilesDataSource.insertSharedFile(fileInfo.getLocalFilePath(),
				fileInfo.getName(),
				serverModDate,
                new SharedByInfo.Builder().
						withOwner(ResourceUriUtilsKt.extractOwnerFromResourceUri(fileInfo.getResourceUri())).
						withSharedDate(fileInfo.getLastModDate()).
						build(),
				fileInfo.getStorageType(),
                null,
                null,
				fFileListRepository.getMountPointOrNull(fileInfo)): fLocalFilesDataSource.insertFile(fileInfo.getLocalFilePath(),
				fileInfo.getName(),
				serverModDate,
				localModDate, null);
		return id;
	}

	/**
	 * Registers the folder URIs of the enabled storages, then refreshes the file list of the given folder.
	 */
    @Override
	public Observable<REFRESH_STATE> loadFileList(String folderResourceURI) {

		// Each storages response first registers the storage root URIs, then flatMap starts a full
		// folder refresh, so every emitted response triggers its own refresh.
		return APIClientFactory.getAPIClient().enabledStorages().doOnNext(this::addFolderUrisForStorages).flatMap(response -> refreshFileListForFolder(folderResourceURI));

	}

    @Override
	public void addNewDirectory(FileInfo mDirInfo) {

		// Key is prefix plus name plus "/", lower-cased; for example prefix "Docs/" and name
		// "Plans" give "docs/plans/".
		fFolderURIs.put((mDirInfo.getFolderPrefix() + mDirInfo.getName() + "/").toLowerCase(), mDirInfo.getResourceUri());
	}

    @Override
	public void addToLocalFilesPendingUpload(File file, String folderPrefix) {
		// The info is built from the file on disk and its database row before any dictionary is
		// touched.
		FileInfo localFileInfo = createFileInfoFromLocalFile(file, false);

		// The name is checked with ".jpg" appended when it lacks it, so "scan" is checked as
		// "scan.jpg" and "scan.jpg" stays as is; a match refreshes the existing entry with the new
		// file's data instead of adding a second entry.
		if (doesShortFilenameExists(folderPrefix, StringExtensions.appendIfMissing(localFileInfo.getName(), ".jpg"))) {
			FileInfoExtensions.replaceFileDataInOther(localFileInfo, getFileInfoByLocalPath(localFileInfo.getLocalFilePath()));

		} else {
			addNewFileInfo(localFileInfo);
		}

		// Marking the row as unuploaded is what later lets the merge keep this file even when the
		// server has no copy of it.
		fLocalFilesDataSource.markFileAsUnuploaded(file.getAbsolutePath(), file.getName());

	}

    @Override
	public void addPdfToLocalFilesPendingUpload(File file, String folderPrefix) {
		FileInfo info = createFileInfoFromLocalFile(file, false);
		// A thumbnail is rendered from a separate info before the shared pending-upload path
		// builds its own.
		createThumbnail(info);
		addToLocalFilesPendingUpload(file, folderPrefix);
	}

	private void createThumbnail(FileInfo localFileInfo) {
		ThumbnailUtils.renderThumbnail(localFileInfo, true);
		final String finalName = localFileInfo.getName();

		String thumbnailPath = ThumbnailUtils.createQueueThumbnailPath(localFileInfo.getLocalFilePath(), finalName);
		ThumbnailManager.getInstance().removeThumbnailFromCache("file://" + thumbnailPath, finalName);
	}

	/**
	 * Asynchronous call to update the local files in the {@code folderResourceURI} folder.
	 */
    @Override
	public Observable<REFRESH_STATE> refreshFileListForFolder(String folderResourceURI) {
		String folderPrefix = Paths.extractUserPrefixFromResourceUri(folderResourceURI);
		// The local pass runs synchronously on the caller's thread, before the network check and
		// before any subscription.
		iterateLocalFiles(folderPrefix);
		String prefixKey = folderPrefix.toLowerCase();

		if(!NetworkState.INSTANCE.isOnline()) {
			// Offline, the entire local dictionary replaces the merged one, not just this folder's
			// key.
			fFileListRepository.setMergedFileDictionary(getLocalFileDictionary());
			return Observable.just(REFRESH_STATE.DONE_OFFLINE);
		} else {
			// A null or empty URI surfaces here as an error from the returned observable, not as a
			// thrown exception.
			return iterateServerSubfolder(folderResourceURI, prefixKey).map(success -> REFRESH_STATE.DONE_ONLINE);
		}
	}

    @Override
	public boolean isFolderInDictionary(String prefix) {
		// True whenever the key holds a list, even an empty one.
		return getMergedFileDictionary().get(prefix.toLowerCase()) != null;
	}

    @Override
	public boolean doesFullFileNameExists(String prefix, String fileName) {
		return fFileListRepository.fileNameExists(prefix, fileName, true);
	}

    @Override
	public boolean doesShortFilenameExists(String prefix, String fileName) {

		return fFileListRepository.fileNameExists(prefix, fileName, false);
	}

    @Override
	public boolean doesFileExists(String filePath, String fileName) {
        // The path is normalised with getPathCorrectCase before lookup, as isFileLocal and
        // insertFileInDb also do; -1 from getFileId means no row.
        filePath = Paths.getPathCorrectCase(filePath);

		// if the file has already been added to database, it exists.
		return fLocalFilesDataSource.getFileId(filePath, fileName) != -1;
	}

    @Override
	public boolean folderNameExists(String prefix, String fileName) {

		return fFileListRepository.folderNameExists(prefix, fileName);
	}

	@Override
	public io.reactivex.Observable<FileAsset> getLatestAssetVersion(String resourceUri, boolean isDir, boolean forceUpdate, boolean requestRelatedFiles) {

		// Fetches the asset, turns it into a file info, drops null conversions, then composes it
		// as a server response, which may write it to the database, before turning it back into an
		// asset.
		final io.reactivex.Observable<FileAsset> newFileInfoObs = getLatestAssetVersionObservableFromServer(resourceUri,
				isDir,
				forceUpdate);

		final io.reactivex.Observable<FileInfo> newInfoObs = newFileInfoObs
				.map(fileAsset -> FileAssetExtensions.toFileInfo(fileAsset, true))
				.filter(info -> info != null);

		return getUpdatedFileInfoObservable(newInfoObs, requestRelatedFiles);
	}

	/**
	 * Returns Observable for file or folder from server
	 */
	private io.reactivex.Observable<FileAsset> getLatestAssetVersionObservableFromServer(String resourceUri,
																			  boolean isDir,
																					  boolean forceUpdate) {

		final IAPIClient apiClient = APIClientFactory.getAPIClient();

		if (isDir) {
			// Folders are fetched as folder assets and converted; forceUpdate only reaches the
			// file request.
			final Observable<Response<FolderAsset>> folderObs = apiClient.folder(resourceUri);
			return RxJavaInterop.toV2Observable(folderObs.map(Response::body).map(FolderAssetExtensions::toFileAsset));
		}

		final Observable<Response<FileAsset>> fileObs = apiClient.file(resourceUri, true, forceUpdate);
		return RxJavaInterop.toV2Observable(fileObs.map(Response::body));

	}

	/**
	 * Returns an updated version of a new FileInfo observable
	 */
	private io.reactivex.Observable<FileAsset> getUpdatedFileInfoObservable(io.reactivex.Observable<FileInfo> newFileInfoObs, boolean requestRelatedFiles) {

		// Each emitted info is composed as a server response, optionally renewed from the merged
		// dictionary, and converted back to an asset.
		return newFileInfoObs
				.map(this::createFileInfoFromServerResponse)
				.map(info -> {

					if(requestRelatedFiles) {
						return renewFileInfo(info);
					} else {
						return info;
					}
				})
				.map(info -> FileInfoExtensions.toFileAsset(info, true))
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * Renews {@code newInfo} from the merged file dictionary, stores it in the local database and returns it.
	 *
	 * @param newInfo new FileInfo object 
	 */
    @Override
	public FileInfo refreshFileInfo(FileInfo newInfo) {
		FileInfo updatedFileInfo = renewFileInfo(newInfo);

        Long localModDate = updatedFileInfo.getLocalModDate() != null ? updatedFileInfo.getLocalModDate().getTime() : null;
        // The renewed info's last modification date becomes the stored server date, so it must be
        // non-null here.
        fLocalFilesDataSource.insertFile(updatedFileInfo.getLocalFilePath(), updatedFileInfo.getName(), updatedFileInfo.getLastModDate().getTime(), localModDate, null);

		return updatedFileInfo;
	}


	/**
	 * Attempts to update {@code newFileInfo} by searching it by its local path in the merged file dictionary.
	 * If it's not found there, {@code newFileInfo} is returned.
	 */
	private FileInfo renewFileInfo(FileInfo newFileInfo) {
		// Returns the merged dictionary entry renewed with the new data when one with the same
		// exact local path exists, else the new info unchanged.
		FileInfo updatedFileInfo = null;
		// linear scan
		String folderPrefix = Session.INSTANCE.requireUser().getLogin() + "/" + newFileInfo.getStorageType() + "/" + newFileInfo.getStoragePrefix();
		// Strips only a trailing copy of the name, quoted so dots match literally: login "user",
		// storage "s3", storage prefix "Docs/a.pdf" and name "a.pdf" give "user/s3/Docs/", looked
		// up as "user/s3/docs/".
		String prefixKey = folderPrefix.replaceAll(Pattern.quote(newFileInfo.getName()) + "$", "");
		List<FileInfo> fileList = getMergedFileDictionary().get(prefixKey.toLowerCase()) ;
		if(fileList == null) {
			fileList = new ArrayList<>();
		}
		// The loop does not stop at a match, so if several entries share the path the last one
		// wins.
		for (FileInfo info : fileList) {
			if (info.getLocalFilePath().equals(newFileInfo.getLocalFilePath())) {
				updatedFileInfo = getRenewedFileInfo(info, newFileInfo);
			}
		}
		return updatedFileInfo != null ? updatedFileInfo : newFileInfo;
	}

	private FileInfo getRenewedFileInfo(FileInfo currentInfo, FileInfo newFileInfo) {
		FileInfo updatedFileInfo;
		// Bririvex files are rebuilt entirely from the server model. Other types merge the new
		// data into the current info.
		if(FileInfoUtils.getFileTypeFromName(currentInfo.getName()) != FileInfo.FILETYPE.BRIRIVEX) {
			updatedFileInfo = FileInfoUtils.getUpdatedFileInfo(newFileInfo, currentInfo);
		} else {
			updatedFileInfo = FileInfoFactory.createVwxFileInfoFromServerModel(newFileInfo);
		}
		return updatedFileInfo;
	}

	@Override
	public void iterateLocalFiles(String folderPrefix) {
		// A folder prefix not starting with the user's login is treated as external storage.
		boolean isExternalStorage = !folderPrefix.startsWith(Session.INSTANCE.requireUser().getLogin());

		// The root S3 prefix is cleared under the root user prefix key, yet the new entry below is
		// stored under the lower-cased folder prefix itself.
		String prefixKey = (folderPrefix.equals(Paths.rootS3Prefix()) ?Paths. rootUserPrefix() : folderPrefix).toLowerCase();
		// Clears every local dictionary key starting with this key, so entries for subfolders go
		// too.
		Maps.removeKeysForPrefix(getLocalFileDictionary(), prefixKey);

		// Shared-with-me folders end with their local entries cleared and none added.
		if (folderPrefix.startsWith(Paths.rootSharedWithMePrefix())) {
			// Shared with me files should not be merged with local
			return;
		}

		// External-storage folders are read from disk under the shared-with-me root joined with
		// the folder prefix.
		final String localFolderPrefix = isExternalStorage ? Paths.rootSharedWithMePrefix() + folderPrefix : folderPrefix;

		final String localFolderPath = Paths.concatPath(Arrays.asList(Paths.rootFilesDirectory(), localFolderPrefix), true);

		final List<File> allNomadFiles = new ArrayList<>();
		// The file list is built in three passes, and each later pass is handed the files found so
		// far.
		allNomadFiles.addAll(FileUtils.listInternalVwgFilesAndDirectories(localFolderPath, fLocalFilesDataSource));
		allNomadFiles.addAll(FileUtils.listMissingFilesAndDirectories(localFolderPath, allNomadFiles));
		allNomadFiles.addAll(fFileListRepository.listMountedFiles(localFolderPath, allNomadFiles));
		// Each file becomes a file info with this manager passed in, then the list is stored under
		// the lower-cased folder prefix.
		fFileListRepository.addToLocalFileDictionary(folderPrefix.toLowerCase(), new ArrayList<>(FileInfoUtils.getFileInfosForFiles(allNomadFiles, this)));
    }

	/**
	 * Loads the server folder under {@code resourceUri} and merges it with the local files stored for {@code prefixKey}.
	 */
	private Observable<Boolean> iterateServerSubfolder(String resourceUri, String prefixKey) {

		// Fails before the URI table is touched.
		if (resourceUri == null || resourceUri.length() <= 0) {
			return Observable.error(new Errors.InvalidUriException("iterateServerSubf"));
		}

		// The URI is recorded before the request, so it stays in the table even if the request
		// fails.
		fFolderURIs.put(prefixKey, resourceUri);

		NomadLogger.INSTANCE.logWarning("ITERATE_SERVER_SUB", "folderURI: " + resourceUri + " prefix: " + prefixKey);

		return getFolderObservable(resourceUri, prefixKey)
				.doOnNext(allInfosList -> completeFolderInfoComposition(new ArrayList<>(allInfosList), prefixKey))
				.map(ignored -> {
					return true;
				});

	}

	/**
	 * Returns an observable which returns a list of FileInfos for a folder
	 * @return Observable of a list of FileInfos
	 */
	private Observable<List<FileInfo>> getFolderObservable(String resourceUri, String folderPrefix) {
		final IAPIClient apiClient = APIClientFactory.getAPIClient();

		return apiClient.folder(resourceUri).map(Response::body).map(folder -> {
			// A folder the server reports as missing has its local directory deleted and yields an
			// empty list, so the merge then finds no server entries for the prefix.
			if(folder.getExists()) {
				return createFolderInfoFromModel(folder, folderPrefix);
			} else {
				String localFilePath = FolderAssetExtensions.getLocalFilePath(folder);
				deleteDirectory(localFilePath);
				return Collections.emptyList();
			}
		});
	}

	/**
	 * Takes a FolderAsset model directly received from the API and converts it into list of FileInfos
	 * @return a list of FileInfos
	 */
	private List<FileInfo> createFolderInfoFromModel(FolderAsset folderModel, String folderPrefix) {
		// Subfolder infos come first, then file infos; the final order is set by the later sort.
		List<FileInfo> allFiles = FolderAssetExtensions.filesToFileInfos(folderModel);
		List<FolderAsset> subFolders = folderModel.getSubFolders();

		// Create folder info objects
		List<FileInfo> allInfos = new ArrayList<>(getFolderInfosFromModels(subFolders));

		// Create file info objects
		allInfos.addAll(getFileInfosFromModels(folderPrefix, allFiles));
		return allInfos;
	}
	
	/**
	 * Sets the folder prefix on FileInfos received from the API and composes them as server FileInfos
	 * @return a list of FileInfos
	 */
	private List<FileInfo> getFileInfosFromModels(String folderPrefix, List<FileInfo> fileModelsList) {
		List<FileInfo> allFiles = new ArrayList<>();
		for (FileInfo fileInfo : fileModelsList) {
			// The incoming infos are modified in place, and each composed info may be written to
			// the database by createFileInfoFromServerResponse.
			fileInfo.setFolderPrefix(folderPrefix);

			final FileInfo newFileInfo = createFileInfoFromServerResponse(fileInfo);

			allFiles.add(newFileInfo);
		}
		return allFiles;
	}

	/**
	 * Takes a list of FolderAssets received directly from the API and creates FileInfo objects out of them
	 */
	private List<FileInfo> getFolderInfosFromModels(List<FolderAsset> subFolderModels) {
		// Create folder info objects
		List<FileInfo> folderInfos = new ArrayList<>();

		for (FolderAsset folderAsset : subFolderModels) {
			FileInfo folderInfo = FileInfoFactory.createFolderInfoFromFolderAssetAndSharingData(folderAsset);
			// Each subfolder's URI is registered under the lower-cased prefix composed from its
			// storage type and storage prefix.
			String key = Paths.composeUserPrefixFromStorageData(folderInfo.getStorageType(),
					folderInfo.getStoragePrefix()).toLowerCase();

			fFolderURIs.put(key, folderInfo.getResourceUri());

			folderInfos.add(folderInfo);
		}
		return folderInfos;
	}

	private void completeFolderInfoComposition(ArrayList<FileInfo> allInfos, String prefixKey) {

		// Sorting and storing must come before the merge, which reads this list back from the
		// server dictionary.
		Collections.sort(allInfos, new FileInfoComparator());
		fFileListRepository.addToServerFileDictionary(prefixKey, allInfos);
		mergeLocalAndServerFilesWithPrefix(prefixKey);
	}

    @Override
	public void mergeLocalAndServerFilesWithPrefix(String prefixKey) {
		// Checked on the prefix before it is lower-cased.
		if (prefixKey.startsWith(Paths.rootSharedWithMePrefix())) {
			// If prefix is share with me, there is no merging to be done
			return;
		}

		prefixKey = prefixKey.toLowerCase();
		List<FileInfo> localFileList = getLocalFileDictionary().get(prefixKey);
		// Missing entries become empty lists that are not put back into either dictionary.
		if (localFileList == null) {
			localFileList = new ArrayList<>();
		}
		List<FileInfo> serverFileList = getServerFileDictionary().get(prefixKey);
		if (serverFileList == null) {
			serverFileList = new ArrayList<>();
		}

		final List<FileInfo> localFilesToMove = new ArrayList<>();
		final List<FileInfo> localFilesToDelete = new ArrayList<>();

		Pair<List<FileInfo>, List<FileInfo>> dirToFileLocalLists = fFileListRepository.partitionDirectoriesToFilesFromList(localFileList);
		// Handle directories
		fFileListRepository.mergeLocalAndServerDirectories(serverFileList, dirToFileLocalLists.getFirst());

		// Handle files
		for (FileInfo info : dirToFileLocalLists.getSecond()) {
			// True when the server date equals the marker addToDatabase stores when no server date
			// was known.
			boolean isOffline = LocalFilesDataSource.DEFAULT_SERVER_DATE.equals(info.getServerModDate());

			// Files missing on the server, or neither downloaded nor downloading, are kept only
			// if they are pending upload; otherwise they are deleted
			if ((!isOffline && !serverFileList.contains(info))
					|| isOffline && !fFileListRepository.serverContains(serverFileList, info)
					|| !fLocalFilesDataSource.isFileDownloaded(info.getLocalFilePath(), info.getName())
						&& !isFileDownloading(info)) {
				if (fLocalFilesDataSource.isFileUnuploaded(info.getLocalFilePath(), info.getName())) {
					// Server entries with the same path are removed first so the local info added
					// later replaces them instead of appearing twice.
					removeDuplicateInfo(serverFileList, info);
					localFilesToMove.add(info);
				} else {
					NomadLogger.INSTANCE.logDebug("Bririvex Nomad", "Deleting local file " + info.getName() + " not found on server.");
					deleteLocalFile(info);
					localFilesToDelete.add(info);
				}
			}
		}

		// Deleted files are dropped so the copy loop below cannot take data from them.
		localFileList.removeAll(localFilesToDelete);

		// Kept local files join the server list, which is then sorted again as a whole.
		serverFileList.addAll(localFilesToMove);
		localFilesToMove.clear();

		Collections.sort(serverFileList, new FileInfoComparator());

		// Copy over local information from local file list
		for (FileInfo serverInfo : serverFileList) {
			FileInfo localInfo = null;
			for (FileInfo localInfoLoop : localFileList) {
				if (localInfoLoop.getLocalFilePath().equals(serverInfo.getLocalFilePath())) {
					localInfo = localInfoLoop;
					break;
				}
			}

			if (localInfo != null) {
				// Copy over related files
				serverInfo.setRelatedFiles(localInfo.getRelatedFiles());

				// Copy over offline creation time if applicable
				serverInfo.setLocalModDate(localInfo.getLocalModDate());
			}
		}
		// The server list, now also holding kept local files, becomes the merged entry for the
		// key.
		fFileListRepository.addToMergedFileDictionary(prefixKey, serverFileList);
	}

	private boolean isFileDownloading(FileInfo localFileInfo) {
		return DownloadsState.getInstance().isFileDownloading(localFileInfo.getLocalFilePath());
	}

	/**
	 * Removes server entries with the same local path (ignoring case) as {@code localOnlyInfo}.
	 */
	private void removeDuplicateInfo(List<FileInfo> serverFileList, FileInfo localOnlyInfo) {
		// The iterator's remove is used so the list can shrink while it is walked; every
		// case-insensitive match is removed, not just the first.
		if (fFileListRepository.serverContains(serverFileList, localOnlyInfo)) {
			for (ListIterator<FileInfo> iterator = serverFileList.listIterator(); iterator.hasNext();) {
				FileInfo serverInfoLoop = iterator.next();
				if (serverInfoLoop.getLocalFilePath().equalsIgnoreCase(localOnlyInfo.getLocalFilePath())) {
					iterator.remove();
					NomadLogger.INSTANCE.logDebug("FileManager", String.format("Duplicate FileInfo %s removed from serverFileList", localOnlyInfo.getName()));
				}
			}
		}
	}

    @Override
	public void addNewFileInfo(FileInfo newFileInfo) {

		String prefixKey = newFileInfo.getFolderPrefix().toLowerCase();

		List<FileInfo> fileList = getMergedFileDictionary().get(prefixKey);
		// A list made for a new key is registered before the info is added to it.
		if (fileList == null) {
			fileList = new ArrayList<FileInfo>();
			fFileListRepository.addToMergedFileDictionary(prefixKey, fileList);
		}

		// There is no duplicate check, so adding the same info twice gives two entries and two
		// database inserts.
		addToDatabase(newFileInfo);
		fileList.add(newFileInfo);
		Collections.sort(fileList, new FileInfoComparator());
	}

    @Override
	public void removeFileInfo(FileInfo newFileInfo) {

		List<FileInfo> fileList = getMergedFileDictionary().get(newFileInfo.getFolderPrefix().toLowerCase());
		if(fileList != null) {
			// List.remove uses FileInfo.equals and removes only the first equal element.
			fileList.remove(newFileInfo);
			Collections.sort(fileList, new FileInfoComparator());
		}
	}

    @Override
	public FileInfo updateSharingInfo(FileInfo newFileInfo) {
		// Internal paths are mapped back first; the key is the parsed folder prefix, lower-cased
		// and without its ending separator.
		String localFilePath = Paths.isInternal(newFileInfo.getLocalFilePath()) ? Paths.getPathByInternalPath(newFileInfo
				.getLocalFilePath()) : newFileInfo.getLocalFilePath();
		String folderPrefix = PathUtilsKt.trimEndingPathSeparator((new LocalPathParser(localFilePath, FileType.DEFAULT)).getFolderPrefix().toLowerCase());
		List<FileInfo> fileList = getMergedFileDictionary().get(folderPrefix);
		if (fileList == null) {
			return null;
		}

		for (FileInfo info : fileList) {
			// The first entry with the exact same name is updated in place and returned; null
			// means the folder key or the name was not found.
			if (info.getName().equals(newFileInfo.getName())) {
				info.setSharingInfo(newFileInfo.getSharingInfo());

				return info;
			}
		}
		// not found
		return null;
	}


	@Override
	public FileInfo createFileInfoFromLocalFile(File file, boolean isRelatedFile) {

		FileInfo responseInfo = FileInfoFactory.createFileInfoFromFilePath(file.getAbsolutePath());

		// The info is built from the absolute path, then filled from the file on disk and its
		// database row.
		responseInfo.populateFromLocalFile(file, isRelatedFile, fLocalFilesDataSource);

		return responseInfo;
	}

	@Override
	public FileInfo createFileInfoFromServerResponse(FileInfo fileInfo) {
		return createFileInfoFromServerResponse(fileInfo, false);
	}

	@Override
	public FileInfo createRelatedFileInfoFromServerResponse(FileInfo fileInfo) {
		return createFileInfoFromServerResponse(fileInfo, true);
	}

	private FileInfo createFileInfoFromServerResponse(FileInfo responseInfo, boolean isRelatedFile) {
		NomadLogger.INSTANCE.logDebug("createFIFromServer", responseInfo.getName());

		FileInfo serverInfo = FileInfoFactory.createFileInfoFromServerModel(responseInfo, isRelatedFile);

		// Invalid infos skip the database but are still returned.
		if (FileInfoExtensions.isValid(serverInfo)) {
			insertFileInDb(serverInfo, isRelatedFile);
		}

		return serverInfo;
	}

	private void insertFileInDb(FileInfo responseInfo, boolean isRelatedFile) {
		String filename = responseInfo.getName();
		String localPath = responseInfo.getLocalFilePath();
		String correctCasePath = Paths.getPathCorrectCase(localPath);
		// See if item is in local database
		long fileId = fLocalFilesDataSource.getFileId(correctCasePath, filename);
		boolean nonExistingInDB = fileId == -1;

		// Add it unless it is already in the database and downloaded; related files are not added
		if ((nonExistingInDB || !fLocalFilesDataSource.isFileDownloaded(localPath, filename)) && !isRelatedFile && FileInfoExtensions.isValid(responseInfo)) {
			addToDatabase(responseInfo);
		}
	}
	
	/**
	 * Retrieves all known files or directories with path {@code pPrefix}.
	 */

    @Override
	public List<FileInfo> getAllFiles(String pPrefix) {
		// Directories are excluded by default.
		return getAllFiles(pPrefix, false);
	}

    @Override
	public List<FileInfo> getAllFiles(String pPrefix, boolean includeDirs) {
		return fFileListRepository.getAllFiles(pPrefix, includeDirs);
	}

    @Override
	public FileInfo getFileInfo(String mResourceURI) {

		return fFileListRepository.getFileInfo(mResourceURI);
	}

    @Override
	public FileInfo getFileInfoByLocalPath(String localPathElement) {

		return getFileInfoByLocalPath(localPathElement, false);
	}

    @Override
	public FileInfo getFileInfoByLocalPath(String localPathElement, boolean includeDirectory) {

		return fFileListRepository.getFileInfoByLocalPath(localPathElement, includeDirectory);
	}

	@Override
	public boolean isFileLocal(FileInfo file) {

		// Same case normalisation as in doesFileExists before asking the database.
		String correctCasePath = Paths.getPathCorrectCase(file.getLocalFilePath());
		return fLocalFilesDataSource.isFileLocal(correctCasePath, file.getName());
	}

    @Override
	public void deleteDirectory(String parentPath) {
		fFileListRepository.deleteLocalDirectory(parentPath);
	}

    @Override
	public Single<Integer> deleteLocalFile(FileInfo file) {

    	return deleteLocalFile(file.getName(), file.getLocalFilePath(), file.getThumbnail3d(), file.getFileThumbnailURL(), file.isDirectory());
	}

    @Override
	public Single<Integer> deleteLocalFile(String name, String localPath, String thumbnail3dUrl, String thumbnailUrl, boolean isDirectory) {

		// The file and any parent folders left empty are removed right away; PDFs also lose their
		// measurement and snap files.
		FileUtilsKt.deleteFileAndParentEmptyFolders(localPath);
        if (FileInfoUtils.getFileTypeFromName(name) == FileInfo.FILETYPE.PDF) {
			FileUtilsKt.deleteFileAndParentEmptyFolders(Paths.getMeasurementPathForFile(name, localPath));
            FileUtilsKt.deleteFileAndParentEmptyFolders(Paths.getSnapPathForFile(name, localPath));
        }

		String correctCasePath = Paths.getPathCorrectCase(localPath);

		ThumbnailUtils.clearThumbnails(name, isDirectory, localPath, thumbnail3dUrl, thumbnailUrl);

		// Disk files and thumbnails are already gone when this database delete is returned.
		return fLocalFilesDataSource.deleteFileFromDatabase(name, correctCasePath);
	}
    
    @Override
	public void onDropboxAccessRevoked() {
		removeExternalStorageKeys(Paths.rootDropBoxPrefix());
	}
    
    @Override
	public void onGoogleDriveAccessRevoked() {
		removeExternalStorageKeys(Paths.rootGoogleDrivePrefix());
	}
    
    /**
     * Handles the external storage disconnection by removing all dictionary and folderURI keys
     * that start with the storage's prefix.
     * 
     * @param prefix
     */
	private void removeExternalStorageKeys(String prefix) {
		// All four maps are pruned, so entries for a storage whose access was revoked do not
		// remain in any of them.
		Maps.removeKeysForPrefix(getMergedFileDictionary(), prefix);
		Maps.removeKeysForPrefix(getLocalFileDictionary(), prefix);
		Maps.removeKeysForPrefix(getServerFileDictionary(), prefix);
		Maps.removeKeysForPrefix(fFolderURIs, prefix);
	}

	private void addFolderUrisForStorages(Response<List<Storage>> response) {
		// Each storage root is keyed as the root user prefix plus the storage type plus "/",
		// lower-cased as a whole, for example type "Dropbox" ending in "dropbox/".
		for(Storage storage : response.body()) {
			fFolderURIs.put((Paths.rootUserPrefix() + storage.getStorageType() + "/").toLowerCase(), storage.getFolderUri());
		}
	}

	/**
	 * Fetched from the repository on every call rather than cached here.
	 */
	private Map<String, List<FileInfo>> getMergedFileDictionary() {
		return fFileListRepository.getMergedFileDictionary();
	}

	private Map<String, List<FileInfo>> getLocalFileDictionary() {
		return fFileListRepository.getLocalFileDictionary();
	}

	private Map<String, List<FileInfo>> getServerFileDictionary() {
		return fFileListRepository.getServerFileDictionary();
	}

}
