/*
 * Keeps one process-wide registry of started downloads keyed by local file path, together with a
 * map from every file path to the master path of the download it belongs to. A download is
 * registered with addOngoingDownload, extra files are linked to it with addRelatedPath, and each
 * progress update is then passed to calculateProgress, which files it under the master download
 * and returns the combined progress. Clearing by path or URL drops the download and the links of
 * every file that has reported progress. Only getInstance is synchronized; the maps themselves are
 * plain HashMaps.
 */
package net.bririvex.nomad.data.download;

import com.github.dmstocking.optional.java.util.Optional;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bririvex.net.filedownloader.DownloadProgress;

/**
 * The current state of the started downloads. Used to query the status of a file or a group of
 * files.
 */
public class DownloadsState {
    private Map<String, OngoingDownload> fPathsToDownloadsMap = new HashMap<>();
    /**
     * Maps each known file path, master or related, to its master path; a master maps to itself.
     */
    private Map<String, String> fRelatedPathToMasterPathMap = new HashMap<>();

    private static DownloadsState instance;

    private DownloadsState() {
        // Not implemented to make constructor private.
    }

    public static synchronized DownloadsState getInstance() {
        if (instance == null) {
            instance = new DownloadsState();
        }
        return instance;
    }

    /**
     * Registering links the master path to itself, so its own progress updates resolve to this
     * download.
     */
    void addOngoingDownload(OngoingDownload ongoingDownload) {
        fPathsToDownloadsMap.put(ongoingDownload.fLocalFilePath, ongoingDownload);
        fRelatedPathToMasterPathMap.put(ongoingDownload.fLocalFilePath,
                ongoingDownload.fLocalFilePath);
    }

    Collection<OngoingDownload> getOngoingDownloads() {
        return fPathsToDownloadsMap.values();
    }

    /**
     * Returns false when no download is registered under the path; otherwise the path links are
     * removed only for files found in the download's progress set, so a file that never reported
     * keeps its link.
     */
    boolean clearOngoingDownloadForPath(String localFilePath) {
        if (fPathsToDownloadsMap.containsKey(localFilePath)) {
            OngoingDownload download = fPathsToDownloadsMap.remove(localFilePath);
            for (DownloadProgress progress : download.getFileProgresses()) {
                fRelatedPathToMasterPathMap.remove(progress.fDownloadPath);
            }
            return true;
        }
        return false;
    }

    void clearOngoingDownloadForUrl(String downloadUrl) {
        // Keys are gathered first because clearOngoingDownloadForPath removes from the map being
        // iterated.
        List<String> keys = new ArrayList<>();
        for (OngoingDownload download : fPathsToDownloadsMap.values()) {
            if (download.fDownloadUrl.equals(downloadUrl)) {
                keys.add(download.fLocalFilePath);
            }
        }
        for (String key : keys) {
            clearOngoingDownloadForPath(key);
        }
    }

    public void clear() {
        fPathsToDownloadsMap.clear();
        fRelatedPathToMasterPathMap.clear();
    }

    public boolean isFileDownloading(String filePath) {
        return fPathsToDownloadsMap != null && fPathsToDownloadsMap.containsKey(filePath);
    }

    void addRelatedPath(String relatedDownloadPath, String masterDownloadPath) {
        fRelatedPathToMasterPathMap.put(relatedDownloadPath, masterDownloadPath);
    }

    void addRelatedProgresses(List<DownloadProgress> relatedProgresses) {
        for (DownloadProgress progress : relatedProgresses) {
            addRelatedProgress(progress);
        }
    }

    /**
     * A progress whose path is unlinked, or whose master is no longer registered, is ignored.
     */
    private void addRelatedProgress(DownloadProgress progress) {
        String path = fRelatedPathToMasterPathMap.get(progress.fDownloadPath);
        if (path != null) {
            OngoingDownload download = fPathsToDownloadsMap.get(path);
            if (download != null) {
                download.addFileProgress(progress);
            }
        }
    }

    /**
     * Returns empty when the path is not linked, when its master download has been cleared, or
     * when the master file has not reported yet, because calculateOverallProgress then returns
     * null.
     */
    Optional<DownloadProgress> calculateProgress(DownloadProgress progress) {
        addRelatedProgress(progress);
        String downloadPath = progress.fDownloadPath;
        if (!fRelatedPathToMasterPathMap.containsKey(downloadPath)) return Optional.empty();
        String masterPath = fRelatedPathToMasterPathMap.get(downloadPath);
        OngoingDownload download = fPathsToDownloadsMap.get(masterPath);
        if (download == null) return Optional.empty();
        return Optional.ofNullable(download.calculateOverallProgress());
    }
}
