/*
 * Coordinates file downloads between a shared file downloader, the app-wide DownloadsState, a
 * DownloadsRepository and an optional progress dialog helper. download() expands a requested asset
 * into its own download plus any related snap or measurement files, records them in DownloadsState
 * and hands them all to the downloader. The downloader then calls back into this listener:
 * enqueued items get temporary IDs, start events swap these for real IDs, progress is turned into
 * per-download "master" progress for the dialog, and completion updates the repository record. If
 * the dialog has gone away while downloads run, the coordinator cancels the affected downloads.
 * When everything finishes, it may open a file flagged to open, then clears the shared state.
 */
package net.bririvex.nomad.data.download;

import android.app.DownloadManager;
import android.util.Pair;

import com.github.dmstocking.optional.java.util.Optional;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.bririvex.genericutils.PathUtilsKt;
import net.bririvex.nomad.app.BririvexApp;
import net.bririvex.nomad.data.FileInfo;
import net.bririvex.nomad.data.api.APIClientFactory;
import net.bririvex.nomad.data.api.retrofit.models.FileAsset;
import net.bririvex.nomad.data.metrics.MetricsEventHandler;
import net.bririvex.nomad.session.Session;
import net.bririvex.utils.ContentStorageType;
import net.bririvex.utils.FileInfoUtils;
import net.bririvex.utils.MiscUtils;
import net.bririvex.utils.NomadLogger;
import net.bririvex.utils.Paths;
import net.bririvex.utils.extensions.FileAssetExtensions;

import bririvex.net.filedownloader.DownloadData;
import bririvex.net.filedownloader.DownloadEventsListener;
import bririvex.net.filedownloader.DownloadProgress;
import bririvex.net.filedownloader.DownloadStatus;
import bririvex.net.filedownloader.DownloaderFactory;
import bririvex.net.filedownloader.IFileDownloader;

public class DownloadCoordinator implements DownloadEventsListener {

    /**
     * Built with this object as its events listener; register() and unregister() attach and detach
     * the listener later.
     */
    private final IFileDownloader fFileDownloader;
    /**
     * The process-wide DownloadsState singleton, shared with DownloadDialogHelper helpers and with
     * the static methods below that call getInstance() directly.
     */
    private final DownloadsState fDownloadsState;
    private final DownloadsRepository fRepository;
    /**
     * Empty after unregister(), in which case every dialog-related callback is skipped.
     */
    private Optional<DownloadDialogHelper> fDownloadDialogHelper;
    /**
     * Held weakly so the coordinator does not keep the consumer alive; once it is collected,
     * consumer callbacks are silently dropped.
     */
    private final WeakReference<DownloadEventsConsumer> fDownloadEventsConsumerRef;

    /**
     * Callbacks to the owner of this coordinator: a finished file to open, a finished shared-link
     * download to open, the end of all downloads, and the end of enqueueing when no dialog is
     * showing.
     */
    public interface DownloadEventsConsumer {
        void onFileReadyForUse(FileInfo file);

        void onDownloadedSharedLinkReadyForUse(String sharedLinkPath);

        void onAllDownloadsCompleted();

        void onEnqueueFinished();
    }

    /**
     * Obtains the downloader from the system DownloadManager service and registers this object as
     * its listener.
     */
    public DownloadCoordinator(final DownloadEventsConsumer downloadEventsConsumer,
                               final DownloadDialogHelper downloadDialogHelper,
                               final DownloadsRepository repository) {
        fFileDownloader = DownloaderFactory.getFileDownloader(this,
                (DownloadManager) BririvexApp.getAppContext().getSystemService("download"));
        fDownloadDialogHelper = Optional.of(downloadDialogHelper);
        fDownloadEventsConsumerRef = new WeakReference<>(downloadEventsConsumer);
        fDownloadsState = DownloadsState.getInstance();
        fRepository = repository;
    }

    @Override
    public void onDownloadEnqueued(ArrayList<DownloadProgress> enqueuedProgresses) {
        addTempDownloadIDs(enqueuedProgresses);
        fDownloadsState.addRelatedProgresses(enqueuedProgresses);

        fDownloadDialogHelper.ifPresent(downloadDialogHelper -> {
            // No dialog yet means enqueueing is done, so the consumer is told before the helper is
            // asked to show one.
            if (downloadDialogHelper.isDownloadDialogNull())
                Optional.ofNullable(fDownloadEventsConsumerRef.get()).ifPresent(DownloadEventsConsumer::onEnqueueFinished);

            downloadDialogHelper.onDownloadEnqueued(getInitialMasterProgresses(enqueuedProgresses));
        });
    }

    @Override
    public void onDownloadStarted(long newID, long pendingID) {
        boolean wasSwapSuccessful = swapTempID(newID, pendingID);

        if (wasSwapSuccessful) {
            fDownloadDialogHelper.ifPresent(downloadDialogHelper -> {
                if (downloadDialogHelper.isDownloadDialogNull()) {
                    cancelDownload(newID);
                } else {
                    downloadDialogHelper.onDownloadStarted(newID, pendingID);
                }
            });
        }
    }

    @Override
    public void onDownloadCompleted(long id, String string) {
        // Every OngoingDownload whose current ID matches gets its repository record finalized.
        fDownloadDialogHelper.ifPresent(downloadDialogHelper -> downloadDialogHelper.onDownloadCompleted(id, string));

        for (OngoingDownload ongoingDownload : fDownloadsState.getOngoingDownloads()) {
            if (ongoingDownload.fDownloadID == id)
                finalizeCloudDownload(ongoingDownload.fLocalFilePath);
        }
    }

    @Override
    public void onProgressReceived(final DownloadProgress progress) {
        if (!fFileDownloader.isActive())
            return;

        if (progress.fDownloadStatus == DownloadStatus.FAILED) {
            final String downloadPath = progress.fDownloadPath;
            final String downloadUrl = progress.fDownloadUri;
            final long downloadId = progress.fId;
            clearFailedDownload(downloadPath, downloadUrl, downloadId);
        }

        fDownloadDialogHelper.ifPresent(downloadDialogHelper -> {
            if (downloadDialogHelper.isDownloadDialogNull()) {
                // A missing dialog cancels the download this progress belongs to; otherwise the
                // raw progress is folded into a master progress, which may be empty and then
                // nothing is shown.
                cancelDownload(progress.fId);
            } else {
                fDownloadsState.calculateProgress(progress).ifPresent(downloadDialogHelper::onProgressReceived);
            }
        });
    }

    @Override
    public void onAllDownloadsCompleted() {
        fDownloadDialogHelper.ifPresent(DownloadDialogHelper::onAllDownloadsCompleted);
        Optional.ofNullable(fDownloadEventsConsumerRef.get()).ifPresent(downloadEventsConsumer -> {
            downloadEventsConsumer.onAllDownloadsCompleted();
            handlePendingOpenFile(downloadEventsConsumer);
        });

        fDownloadsState.clear();
    }

    /**
     * Reports false, not true, when no dialog helper is registered.
     */
    public boolean isDownloadDialogNull() {
        return fDownloadDialogHelper.map(DownloadDialogHelper::isDownloadDialogNull).orElse(false);
    }

    /**
     * Lazy: nothing is merged, recorded or downloaded until the returned Single is subscribed. On
     * success, the main item and its related items are passed to the downloader in one call.
     */
    public Single<List<DownloadData>> download(Pair<FileAsset, OngoingDownload> downloadDataPair, boolean isFromSharedLink) {
        return Observable.just(downloadDataPair)
                .map(downloadData -> mergeWithRelated(downloadData, isFromSharedLink))
                .flatMapIterable(downloadData -> downloadData)
                .toList()
                .doOnSuccess(downloadDataList -> downloadAllDatas(downloadDataList));
    }

    public void cancelDownloads() {
        fFileDownloader.cancelAll();
        fDownloadsState.clear();
    }

    /**
     * A null helper leaves the coordinator without dialog handling but still listening for
     * downloader events.
     */
    public void register(DownloadDialogHelper downloadDialogHelper) {
        fDownloadDialogHelper = Optional.ofNullable(downloadDialogHelper);
        fFileDownloader.registerEventsListener(this);
    }

    public void unregister() {
        fDownloadDialogHelper = Optional.empty();
        fFileDownloader.unregisterEventsListener();
    }

    /**
     * Builds the list with the main asset first, followed by its related items, and records them
     * in DownloadsState as a side effect.
     */
    private List<DownloadData> mergeWithRelated(Pair<FileAsset, OngoingDownload> downloadDataPair, boolean isFromSharedLink) {
        List<DownloadData> allDatas = new ArrayList<>();
        final FileAsset fileAsset = downloadDataPair.first;
        final OngoingDownload ongoingDownload = downloadDataPair.second;

        Pair<String, String> assetNameAndLocalFilePathForOngoingDownload = getAssetNameToLocalPathForOngoingDownload(isFromSharedLink, ongoingDownload, fileAsset);
        final String assetName = assetNameAndLocalFilePathForOngoingDownload.first;
        final String assetLocalPath = assetNameAndLocalFilePathForOngoingDownload.second;

        DownloadData downloadData = composeDataFromFileAsset(fileAsset, assetName, assetLocalPath);
        allDatas.add(downloadData);

        final List<DownloadData> relatedDownloadDatas = collectRelatedDatas(fileAsset, fRepository, isFromSharedLink, assetLocalPath);
        allDatas.addAll(relatedDownloadDatas);

        prepareDownloadsState(ongoingDownload, relatedDownloadDatas);

        return allDatas;
    }

    /**
     * Shared-link downloads take their name and path from the OngoingDownload; other downloads
     * take them from the asset itself.
     */
    private Pair<String, String> getAssetNameToLocalPathForOngoingDownload(boolean isFromSharedLink,
                                                                           OngoingDownload ongoingDownload,
                                                                           FileAsset fileAsset) {
        return isFromSharedLink ? new Pair<>(ongoingDownload.fFileName, ongoingDownload.fLocalFilePath) :
                new Pair<>(fileAsset.getName(), FileAssetExtensions.getLocalFilePath(fileAsset, false));
    }

    /**
     * Maps each related item's local path to the main file's path and stores how many related
     * items there are, so their progress can be tied back to the main download.
     */
    private void prepareDownloadsState(OngoingDownload ongoingDownload, List<DownloadData> relatedDownloadDatas) {
        DownloadsState.getInstance().addOngoingDownload(ongoingDownload);

        for (DownloadData relatedDownloadData : relatedDownloadDatas) {
            fDownloadsState.addRelatedPath(relatedDownloadData.getLocalPath(), ongoingDownload.fLocalFilePath);
        }

        ongoingDownload.fNumberOfRelated = relatedDownloadDatas.size();
    }

    private void downloadAllDatas(List<DownloadData> allDatas) {
        fFileDownloader.download(allDatas.toArray(new DownloadData[]{}));
    }

    /**
     * Returns the first OngoingDownload flagged to open; any later flagged ones are ignored.
     */
    private Optional<String> getPendingOpenPath() {
        String localFilePath = null;
        for (OngoingDownload ongoingDownload : fDownloadsState.getOngoingDownloads()) {
            if (ongoingDownload.fShouldOpen) {
                localFilePath = ongoingDownload.fLocalFilePath;
                break;
            }
        }
        return Optional.ofNullable(localFilePath);
    }

    /**
     * Converts each arriving progress into its master progress. The HashSet removes duplicates
     * when several related files map to the same master, and it does not keep the arrival order.
     */
    private static ArrayList<DownloadProgress> getInitialMasterProgresses(ArrayList<DownloadProgress> allArrivedDownloadProgresses) {
        final Set<DownloadProgress> masterProgressSet = new HashSet<>();
        for (DownloadProgress downloadProgress : allArrivedDownloadProgresses) {
            Optional<DownloadProgress> masterProgressOptional = DownloadsState.getInstance().calculateProgress(downloadProgress);
            masterProgressOptional.ifPresent(masterProgressSet::add);
        }

        return new ArrayList<>(masterProgressSet);
    }

    private static DownloadData composeDataFromFileAsset(FileAsset fileAsset, String fileName, String localPath) {
        // The asset's download URL is relative and is prefixed with the API client's base URL. A
        // full size of 0 falls back to the plain size, so fullSize 0 with size 2048 gives 2048.
        // Session cookies are attached, and any existing file is overwritten.
        final String fileDownloadUrl = APIClientFactory.getAPIClient().getBaseUrl() + fileAsset.getDownloadUrl();
        final long fileSize = fileAsset.getFullSize() == 0 ? fileAsset.getSize() : fileAsset.getFullSize();
        return new DownloadData.Builder(fileDownloadUrl, fileName, localPath).withCookies(Session.INSTANCE.getCookieStore().getAllCookies())
                                                                             .withOverwriteExisting(true)
                                                                             .withSize(fileSize)
                                                                             .build();
    }

    /**
     * Related files are considered only when the main asset is a PDF. Only related assets with the
     * same short name as the main asset count. Of those, each non-PDF local copy is deleted first,
     * and only SNAP and MEASUREMENT types are queued again. For example, a PDF with a related
     * MEASUREMENT of matching short name yields one item, while an unmatched short name yields
     * none.
     */
    private static List<DownloadData> collectRelatedDatas(FileAsset fileAsset,
                                                          DownloadsRepository repository,
                                                          boolean isFromSharedLink,
                                                          String fileAssetLocalPath) {
        final List<DownloadData> relatedDownloadDatas = new ArrayList<>();
        Collection<FileAsset> relatedFileAssets = fileAsset.getRelated();
        final boolean shouldConsiderRelatedAssets = FileInfoUtils.getFileTypeFromName(fileAsset.getName()) == FileInfo.FILETYPE.PDF;
        if (relatedFileAssets.size() > 0 && shouldConsiderRelatedAssets) {
            for (FileAsset relatedFileAsset : relatedFileAssets) {
                if (!FileAssetExtensions.getShortName(relatedFileAsset).equals(FileAssetExtensions.getShortName(fileAsset))) continue;
                final FileInfo.FILETYPE relatedFileAssetType = FileInfoUtils.getFileTypeFromName(relatedFileAsset.getName());
                if (relatedFileAssetType != FileInfo.FILETYPE.PDF){
                    // Runs for any related non-PDF type with a matching short name, including
                    // types that are not downloaded again below.
                    repository.deleteLocalFile(relatedFileAsset.getName(),
                            FileAssetExtensions.getLocalFilePath(relatedFileAsset,true),
                            relatedFileAsset.getThumbnail3d(),
                            relatedFileAsset.getThumbnail(),
                            false);
                }
                if (relatedFileAssetType == FileInfo.FILETYPE.SNAP || relatedFileAssetType == FileInfo.FILETYPE.MEASUREMENT) {
                    final String relatedFileAssetLocalPath = getRelatedAssetPath(relatedFileAsset, fileAssetLocalPath, isFromSharedLink);
                    final String fileName = getRelatedAssetName(relatedFileAsset, isFromSharedLink);
                    DownloadData relatedDownloadData = composeDataFromFileAsset(relatedFileAsset, fileName, relatedFileAssetLocalPath);
                    relatedDownloadDatas.add(relatedDownloadData);
                }
            }
        }
        return relatedDownloadDatas;
    }

    private static String getRelatedAssetName(FileAsset relatedFileAsset, boolean isFromSharedLink) {
        return isFromSharedLink ? FileAssetExtensions.composeSharedLinkAssetDatabaseName(relatedFileAsset) : relatedFileAsset.getName();
    }

    /**
     * For shared links, the related file goes into the main file's folder, under the composed
     * database name appended directly to the result of removeLastPathComponent. Otherwise it uses
     * the asset's own local path.
     */
    private static String getRelatedAssetPath(FileAsset relatedFileAsset, String mainFileAssetPath, boolean isFromSharedLink) {
        final String relatedFileAssetLocalPath;
        if (isFromSharedLink) {
            final String databaseName = FileAssetExtensions.composeSharedLinkAssetDatabaseName(relatedFileAsset);
            relatedFileAssetLocalPath = PathUtilsKt.removeLastPathComponent(mainFileAssetPath) + databaseName;
        } else {
            relatedFileAssetLocalPath = FileAssetExtensions.getLocalFilePath(relatedFileAsset, true);
        }
        return relatedFileAssetLocalPath;
    }

    /**
     * fileId stays -1 when no asset is found for the path or the repository has no matching
     * record. In that case the method returns before touching the file, which also keeps fileAsset
     * non-null below. Metrics are tracked whenever an asset is found, even if the lookup of the
     * record then fails.
     */
    private void finalizeCloudDownload(final String localFilePath) {
        long fileId = -1;
        String correctCasePath = localFilePath;
        boolean isFromSharedLink = Paths.isLocalPathForLink(localFilePath);
        FileAsset fileAsset = fRepository.getFileAssetByLocalPath(localFilePath);
        if (fileAsset != null) {
            // Non-link downloads use the path derived from the asset rather than the reported
            // path. Shared-link records are looked up by prefix and composed name, others by
            // case-corrected path and asset name.
            if (!isFromSharedLink)
                correctCasePath = FileAssetExtensions.getLocalFilePath(fileAsset, false);

            if (isFromSharedLink) {
                fileId = fRepository.getFileId(fileAsset.getPrefix(), FileAssetExtensions.composeSharedLinkAssetDatabaseName(fileAsset));
            } else {
                String pathCorrectCase = Paths.getPathCorrectCase(correctCasePath);
                fileId = fRepository.getFileId(pathCorrectCase, fileAsset.getName());
            }

            handleMetricsOnFinishedDownload(fileAsset);
        }

        if (fileId == -1) return;

        final File file = new File(correctCasePath);
        if (file.exists()) {
            // Stores the server's last-modified time, the file's on-disk modification time and the
            // version ID; a missing file only logs an error.
            fRepository.updateFile(fileId, fileAsset.getServerLastModified(), new Date(file.lastModified()), fileAsset.getVersionId());
            NomadLogger.INSTANCE.logInfo("finalizeCloudDownload", "File " + fileAsset.getName());
        } else
            NomadLogger.INSTANCE.logError("DownloadCoordinator", "finalizeCloudDownload - file " + fileAsset.getName() + " does not exist!");
    }

    private void handleMetricsOnFinishedDownload(FileAsset finishedDownloadAsset) {
        // Storage type strings are compared with the enum names. S3 assets are further split by
        // whether their resource URI is shared-with-me, and any unrecognized type falls to the
        // generic event.
        if (ContentStorageType.S3.toString().equals(finishedDownloadAsset.getStorageType())) {
            if (Paths.isSharedWithMeResourceUri(finishedDownloadAsset.getResourceUri()))
                MetricsEventHandler.trackUserActionFileList("document_downloaded_from_shared_with_me_folder");
            else
                MetricsEventHandler.trackUserActionFileList("document_downloaded_from_s3");
        } else if (ContentStorageType.DROPBOX.toString().equals(finishedDownloadAsset.getStorageType())) {
            MetricsEventHandler.trackUserActionFileList("document_downloaded_from_dropbox");
        } else if (ContentStorageType.GOOGLE_DRIVE.toString().equals(finishedDownloadAsset.getStorageType())) {
            MetricsEventHandler.trackUserActionFileList("document_downloaded_from_google_drive");
        } else {
            MetricsEventHandler.trackUserActionFileList("document_downloaded");
        }
    }

    private void handlePendingOpenFile(final DownloadEventsConsumer consumer) {
        getPendingOpenPath().ifPresent(pendingOpenPath -> {
            // Shared-link paths are passed straight through as a path; other files are resolved to
            // a FileInfo first.
            if (Paths.isSharedLinkPath(pendingOpenPath)) {
                handleOpeningOfDownloadedSharedLink(consumer, pendingOpenPath);
            } else {
                handleOpeningOfDownloadedFile(consumer, pendingOpenPath);
            }
        });
    }

    private void handleOpeningOfDownloadedSharedLink(final DownloadEventsConsumer consumer, final String localFilePath) {
        consumer.onDownloadedSharedLinkReadyForUse(localFilePath);
    }

    private void handleOpeningOfDownloadedFile(final DownloadEventsConsumer consumer, final String localFilePath) {
        // Prefers the repository's asset for this path. Otherwise it builds a FileInfo from the
        // file on disk and adds it to the repository before notifying the consumer. If neither
        // works, nothing is sent.
        Optional.ofNullable(fRepository.getFileAssetByLocalPath(localFilePath))
             .map(fileAsset -> FileAssetExtensions.toFileInfo(fileAsset, true))
                .or(() -> Optional.ofNullable(fRepository.createFileInfoFromLocalFile(new File(localFilePath), false))
                     .map(fileInfo -> {
                         fRepository.addNewFileInfo(fileInfo);
                         return fileInfo;
                     })).ifPresent(consumer::onFileReadyForUse);
    }

    private void clearFailedDownload(String relativePath, String downloadUrl, long downloadId) {
        // Cancels first, because cancelDownload finds the request IDs through the OngoingDownload
        // that is cleared next. The ongoing entry is matched by path, and by URL only if that
        // fails.
        cancelDownload(downloadId);
        final DownloadsState downloadsState = DownloadsState.getInstance();
        if (!downloadsState.clearOngoingDownloadForPath(relativePath)) {
            downloadsState.clearOngoingDownloadForUrl(downloadUrl);
        }

        NomadLogger.INSTANCE.logWarning("clearFailedDownload", "" + downloadId);
    }

    private void cancelDownload(long downloadId) {
        // Collects every file request ID of the OngoingDownload with this ID, skipping -1
        // placeholders, and cancels them together. With no scheduler this chain runs immediately
        // on subscribe, and an empty list still calls cancelDownloads.
        Observable.fromIterable(fDownloadsState.getOngoingDownloads())
                .filter(ongoingDownload -> ongoingDownload.fDownloadID == downloadId)
                .flatMap(ongoingDownload -> Observable.fromIterable(ongoingDownload.getFileProgresses()))
                .filter(downloadProgress -> downloadProgress.fId != -1L)
                .map(downloadProgress -> downloadProgress.fId)
                .toList()
                .map(longList -> longList.toArray(new Long[longList.size()]))
                .subscribe((Long[] requestIds) -> fFileDownloader.cancelDownloads(MiscUtils.toPrimitive(requestIds)));
    }

    /**
     * Matches by file name, so every OngoingDownload with the same name takes the progress ID; a
     * later progress with the same name overwrites an earlier one.
     */
    private void addTempDownloadIDs(List<DownloadProgress> downloadProgresses) {
        for (DownloadProgress downloadProgress : downloadProgresses) {
            for (OngoingDownload ongoingDownload : fDownloadsState.getOngoingDownloads()) {
                if (downloadProgress.fDownloadName.equals(ongoingDownload.fFileName)) {
                    ongoingDownload.fDownloadID = downloadProgress.fId;
                }
            }
        }
    }

    /**
     * Replaces only the first OngoingDownload holding oldID, and returns false when none does, for
     * example when it was already swapped or cleared.
     */
    private boolean swapTempID(long newID, long oldID) {
        for (OngoingDownload ongoingDownload : fDownloadsState.getOngoingDownloads()) {
            if (ongoingDownload.fDownloadID == oldID) {
                ongoingDownload.fDownloadID = newID;
                return true;
            }
        }

        return false;
    }
}
