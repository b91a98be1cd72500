/*
 * Callbacks an implementer receives as downloads are enqueued, start with a total length, report
 * progress, complete with a file path, and when all downloads finish.
 */
package bririvex.net.filedownloader;

import java.util.ArrayList;

public interface IDownloadEventsListener
{
    void onDownloadEnqueued(ArrayList<DownloadProgress> enqueuedDownloadsProgress);

    void onDownloadStarted(long downloadId, long totalContentLength);

    void onProgressReceived(DownloadProgress downloadProgress);

    void onDownloadCompleted(long downloadId, String filePath);

    void onAllDownloadsCompleted();
}
