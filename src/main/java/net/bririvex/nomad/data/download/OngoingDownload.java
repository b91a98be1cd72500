/*
 * Tracks one download made of a master file and a number of related files, keeping the latest
 * progress of each. calculateOverallProgress merges them into one progress built from the master's
 * entry, with bytes summed over all files and a combined status. The status stays that of the
 * master until the master succeeds, then waits for every related file to report, then reduces the
 * related statuses.
 */
package net.bririvex.nomad.data.download;

import io.reactivex.Observable;

import java.util.HashSet;
import java.util.Set;

import bririvex.net.filedownloader.DownloadProgress;
import bririvex.net.filedownloader.DownloadStatus;

public final class OngoingDownload {
    /**
     * Expected count of related files, not counting the master.
     */
    int fNumberOfRelated;
    private Set<DownloadProgress> fFileProgresses = new HashSet<>();
    final String fFileName;
    final String fLocalFilePath;
    final String fDownloadUrl;
    final boolean fShouldOpen;
    long fDownloadID;
    private final long fTotalSize;

    public OngoingDownload(String filename, String localFilePath, String downloadUrl,
                           boolean shouldOpen, long totalSize) {
        fFileName = filename;
        fLocalFilePath = localFilePath;
        fDownloadUrl = downloadUrl;
        fShouldOpen = shouldOpen;
        // Starts at -1, a value no download has been given yet.
        fDownloadID = -1;
        fTotalSize = totalSize;
    }

    /**
     * Returns null until the master file has reported progress. Example: master at 400 bytes and
     * two related files at 100 and 50 give 550 downloaded.
     */
    DownloadProgress calculateOverallProgress() {
        long bytesDownloaded = 0;
        DownloadProgress masterProgress = null;
        for (DownloadProgress progress : fFileProgresses) {
            if (progress.fDownloadPath.equals(fLocalFilePath)) {
                masterProgress = progress;
            }
            bytesDownloaded += progress.fBytesDownloaded;
        }
        if (masterProgress != null) {
            // A total size of -1 falls back to the master's own reported total.
            DownloadProgress.Builder progressBuilder =
                    DownloadProgress.Builder.fromExisting(masterProgress)
                            .withBytesDownloaded(bytesDownloaded)
                            .withBytesTotal(
                                    fTotalSize == -1 ? masterProgress.fBytesTotal : fTotalSize)
                            .withDownloadStatus(calculateCombinedStatus(masterProgress));
            return progressBuilder.build();
        }
        return null;
    }

    void addFileProgress(DownloadProgress progress) {
        // Set#add does not replace an equal element, so the existing entry is removed first
        // to record the update.
        if (!fFileProgresses.add(progress)) {
            fFileProgresses.remove(progress);
            fFileProgresses.add(progress);
        }
    }

    Set<DownloadProgress> getFileProgresses() {
        return fFileProgresses;
    }

    private DownloadStatus calculateCombinedStatus(DownloadProgress masterProgress) {
        if (masterProgress.fDownloadStatus != DownloadStatus.SUCCESSFUL) {
            return masterProgress.fDownloadStatus;
        }
        // The set holds the master plus one entry per related file that reported; with 2 related
        // expected and only 1 reported, the size is 2 and the result is PENDING.
        if (fNumberOfRelated != fFileProgresses.size() - 1) {
            return DownloadStatus.PENDING;
        }
        // Reduces the related statuses, first element as seed: RUNNING sticks, a PENDING or
        // RUNNING next value becomes RUNNING, SUCCESSFUL keeps the status so far, and any other
        // value replaces it. Example: SUCCESSFUL, FAILED gives FAILED; SUCCESSFUL, RUNNING, FAILED
        // gives RUNNING. With no related files the default is SUCCESSFUL.
        return Observable.fromIterable(fFileProgresses)
                .filter(progress -> !progress.equals(masterProgress))
                .map(progress -> progress.fDownloadStatus)
                .reduce((status, downloadStatus) ->
                        status == DownloadStatus.RUNNING ? DownloadStatus.RUNNING :
                                (downloadStatus == DownloadStatus.PENDING
                                ||
                                downloadStatus == DownloadStatus.RUNNING)
                                        ? DownloadStatus.RUNNING
                                        : downloadStatus == DownloadStatus.SUCCESSFUL ? status : downloadStatus)
                .blockingGet(DownloadStatus.SUCCESSFUL);
    }
}
