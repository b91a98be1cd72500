package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.database.Cursor;
import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Stand-in for the phone's download service, the part of DownloadManager that Robolectric leaves
 * out: each enqueued request that is not done yet is fetched over HTTP with the request's own headers and
 * its body written to the request's destination file; the request is then marked successful, or
 * failed when the server refuses it.
 */
public final class DeviceDownloadService {

    private DeviceDownloadService() {
    }

    /** Runs every enqueued download that is not done yet. */
    public static void runAll(DownloadManager downloadManager) {
        List<Long> ids = new ArrayList<>();
        try (Cursor c = downloadManager.query(new DownloadManager.Query())) {
            while (c.moveToNext()) {
                ids.add(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
            }
        }
        runPending(downloadManager, ids);
    }

    /** Runs the given enqueued downloads that are not done yet. */
    public static void runPending(DownloadManager downloadManager, Iterable<Long> ids) {
        ShadowDownloadManager shadowManager = shadowOf(downloadManager);
        for (long id : ids) {
            DownloadManager.Request request = shadowManager.getRequest(id);
            if (request == null) {
                continue;
            }
            ShadowDownloadManager.ShadowRequest shadowRequest = shadowOf(request);
            if (shadowRequest.getStatus() == DownloadManager.STATUS_SUCCESSFUL
                    || shadowRequest.getStatus() == DownloadManager.STATUS_FAILED) {
                continue;
            }
            shadowRequest.setStatus(DownloadManager.STATUS_RUNNING);
            File destination = new File(shadowRequest.getDestination().getPath());
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(shadowRequest.getUri().toString()).openConnection();
                for (Pair<String, String> header : shadowRequest.getRequestHeaders()) {
                    if (header.second != null) {
                        connection.addRequestProperty(header.first, header.second);
                    }
                }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    shadowRequest.setStatus(DownloadManager.STATUS_FAILED);
                    continue;
                }
                byte[] bytes;
                try (InputStream in = connection.getInputStream()) {
                    bytes = in.readAllBytes();
                }
                Files.write(destination.toPath(), bytes);
                shadowRequest.setTotalSize(bytes.length);
                shadowRequest.setBytesSoFar(bytes.length);
                shadowRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (IOException e) {
                shadowRequest.setStatus(DownloadManager.STATUS_FAILED);
            }
        }
    }
}
