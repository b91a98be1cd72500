/*
 * Callbacks for queued downloads, each start pairing real and temporary ids, progress updates, and
 * per-download and overall completion.
 */
package bririvex.net.filedownloader;

import java.util.ArrayList;

public interface DownloadEventsListener {

    void onDownloadEnqueued(ArrayList<DownloadProgress> progress);

    void onDownloadStarted(long id, long tempId);

    void onDownloadCompleted(long downloadId, String uri);

    void onAllDownloadsCompleted();

    void onProgressReceived(DownloadProgress progress);
}
