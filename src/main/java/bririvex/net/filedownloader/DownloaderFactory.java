/*
 * Static entry points returning the one shared FileDownloader; it is created on the first call
 * only, so a listener passed on later calls is ignored.
 */
package bririvex.net.filedownloader;

import android.app.DownloadManager;

/**
 * Factory for creating IFileDownloader objects
 */
@SuppressWarnings("unused")
public class DownloaderFactory {

    public static IFileDownloader getFileDownloader(DownloadEventsListener downloadEventsListener,
                                                    DownloadManager downloadManager) {
        return FileDownloader.getInstance(downloadEventsListener, downloadManager);
    }

    public static IFileDownloader getFileDownloader(DownloadManager downloadManager) {
        return FileDownloader.getInstance(downloadManager);
    }
}
