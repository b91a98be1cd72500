/*
 * Contract for a downloader that accepts DownloadData as varargs, pauses, resumes or cancels
 * downloads by id or all at once with boolean results, and registers one events listener.
 */
package bririvex.net.filedownloader;

@SuppressWarnings("unused")
public interface IFileDownloader
{
    void download(DownloadData... downloadsData);

    boolean pauseDownloads(long... downloadIds);

    boolean pauseAll();

    boolean resumeDownloads(long... downloadIds);

    boolean resumeAll();

    boolean cancelDownloads(long... downloadIds);

    boolean cancelAll();

    boolean isActive();

    void registerEventsListener(final DownloadEventsListener listener);

    void unregisterEventsListener();
}
