package bririvex.net.filedownloader;

import java.util.HashMap;
import java.util.Map;

/**
 * Download states as single-bit codes matching the DownloadManager STATUS_ constants, with a
 * code-to-constant map filled once at class load.
 */
public enum DownloadStatus {
    PENDING(1 << 0),
    RUNNING(1 << 1),
    PAUSED(1 << 2),
    SUCCESSFUL(1 << 3),
    FAILED(1 << 4);

    private int status;

    private static Map<Integer, DownloadStatus> map = new HashMap<>();

    static {
        for (DownloadStatus downloadStatus : DownloadStatus.values()) {
            map.put(downloadStatus.status, downloadStatus);
        }
    }

    DownloadStatus(final int stat) {
        status = stat;
    }

    /**
     * Returns null for unmapped codes, e.g. 3.
     */
    public static DownloadStatus valueOf(int status) {
        return map.get(status);
    }

}
