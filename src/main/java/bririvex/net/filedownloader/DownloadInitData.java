package bririvex.net.filedownloader;

/**
 *
 * Data passed downstream when a download is started. The id is the download manager id.
 * The temp id is used if we pass in the downstream chain a downloadData object with an
 * initially unknown id, which will be known once the download is queued
 * The displayName is the name given for the download
 *
 */
class DownloadInitData {

    /**
     * tempId is the random id given to the entry in onDownloadEnqueued; id is the one returned by
     * DownloadManager.enqueue.
     */
    DownloadInitData(long id, long tempId, String displayName) {
        this.id = id;
        this.tempId = tempId;
        this.displayName = displayName;
    }

    public final long id;
    public final long tempId;
    public final String displayName;
}
