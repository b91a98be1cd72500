/*
 * Runs the downloader end to end against a local StubServer. Each test gets a fresh server serving
 * a data folder. signInSession walks the server's sign-in redirects to get a session cookie, and
 * download() queues one file through the platform DownloadManager and pumps it until the listener
 * hears that all downloads are done. RecordingListener collects every callback, so each test can
 * check the final progress entry, the reported path and the file on disk; one test uses a real
 * session, the other an unknown one.
 */
package bririvex.net.filedownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import device.DeviceDownloadService;
import stubserver.StubServer;

/**
 * The download itself: the app's FileDownloader hands a file of the signed-in user to the
 * device's DownloadManager, polls it and reports it complete once the file has landed at the local
 * path. Runs against the stub server; the device's download service is a stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * A new temporary folder per test holds the server's data, so the tests share no server state.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private StubServer server;
    private String base;
    private Context context;

    /**
     * Records callbacks in the order they arrive; startedIds also feeds the download pump in
     * download().
     */
    private static class RecordingListener implements DownloadEventsListener {
        final List<DownloadProgress> progress = new ArrayList<>();
        final List<Long> startedIds = new ArrayList<>();
        String completedPath;
        boolean allCompleted;

        @Override public void onDownloadEnqueued(ArrayList<DownloadProgress> progress) {}
        @Override public void onDownloadStarted(long id, long tempId) { startedIds.add(id); }
        @Override public void onDownloadCompleted(long downloadId, String uri) { completedPath = uri; }
        @Override public void onAllDownloadsCompleted() { allCompleted = true; }
        @Override public void onProgressReceived(DownloadProgress progress) { this.progress.add(progress); }
    }

    @Before
    public void startServer() throws IOException {
        server = StubServer.start(0, temp.newFolder("data"));
        // base is built from the port the server reports, not from a fixed one.
        base = "http://127.0.0.1:" + server.port();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        // Stops the server after each test, including failing ones.
        server.stop();
    }

    @Test
    public void downloadsAFileOfTheSignedInUserToItsLocalPath() throws Exception {
        // The path under the app's files directory mirrors the file's place in the seed data.
        File localFile = new File(context.getFilesDir(), "demo/s3/Projects/Notes.txt");
        RecordingListener listener = new RecordingListener();

        download(listener, localFile, "sessionid=" + signInSession());

        assertEquals(localFile.getAbsolutePath(), listener.completedPath);
        assertEquals(DownloadStatus.SUCCESSFUL, last(listener).fDownloadStatus);
        // The expected bytes come from the seed folder, a path relative to the working directory
        // the tests run in.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/seed/files/demo/s3/Projects/Notes.txt").toPath()),
                Files.readAllBytes(localFile.toPath()));
    }

    @Test
    public void aDownloadTheServerRefusesEndsFailedWithNoFile() throws Exception {
        File localFile = new File(context.getFilesDir(), "demo/s3/Projects/Notes.txt");
        RecordingListener listener = new RecordingListener();

        download(listener, localFile, "sessionid=unknown");

        // Even a refused download must end with onAllDownloadsCompleted, since download() asserts
        // it; the last progress entry then reads FAILED.
        assertEquals(DownloadStatus.FAILED, last(listener).fDownloadStatus);
        assertFalse(localFile.exists());
    }

    private static DownloadProgress last(RecordingListener listener) {
        // Throws if no progress was ever reported.
        return listener.progress.get(listener.progress.size() - 1);
    }

    private void download(RecordingListener listener, File localFile, String cookies) throws InterruptedException {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        IFileDownloader downloader = DownloaderFactory.getFileDownloader(listener, downloadManager);
        downloader.registerEventsListener(listener);
        // The URL names the same file as the seed path, so both tests ask the server for it.
        String url = base + "/restapi/public/v2/s3/file/:download/o:demo/p:Projects/Notes.txt";
        downloader.download(new DownloadData.Builder(url, localFile.getName(), localFile.getAbsolutePath())
                .withCookies(cookies)
                .build());

        // Polls for at most 15 seconds. Each pass first runs pending main-looper work, so
        // callbacks and posted checks run, then lets the download service process the started ids,
        // then sleeps 20 ms.
        long deadline = System.currentTimeMillis() + 15000;
        while (!listener.allCompleted && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            DeviceDownloadService.runPending(downloadManager, listener.startedIds);
            Thread.sleep(20);
        }
        // One last idle delivers anything posted during the final pass, before the assert.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the download did not complete", listener.allCompleted);
    }

    /** Signs the stub server's user in as the browser would and returns the session id. */
    private String signInSession() throws IOException, JSONException {
        String redirect = "nomad://signin";
        // Redirects are not followed (see open), so the authorize reply's Location header carries
        // the code; for a Location ending in ?code=abc&state=x, after() gives abc.
        HttpURLConnection authorize = open("/o/authorize/?client_id=nomad-android&response_type=code&redirect_uri=" + redirect, null, null);
        String code = after(authorize.getHeaderField("Location"), "code=", "&");

        // A JSON POST exchanges the code for an access token.
        HttpURLConnection token = open("/o/token/", new JSONObject()
                .put("client_id", "nomad-android").put("grant_type", "authorization_code")
                .put("code", code).put("redirect_uri", redirect).toString(), null);
        String accessToken = new JSONObject(read(token)).getString("access_token");

        // The access token, sent in a Token authorization header, buys a temporary token.
        HttpURLConnection temporary = open("/api/v2/public/users/@current/api-token/@temp/", "{}", accessToken);
        String temporaryToken = new JSONObject(read(temporary)).getString("token");

        // The promotion reply sets cookies, one of which holds the session id.
        HttpURLConnection promote = open("/accounts/promote-to-session/" + temporaryToken + "/", null, null);
        for (java.util.Map.Entry<String, List<String>> header : promote.getHeaderFields().entrySet()) {
            // The constant sits on the left because the status line's entry has a null key, and
            // equalsIgnoreCase(null) returns false.
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                for (String cookie : header.getValue()) {
                    if (cookie.startsWith("sessionid=")) {
                        return after(cookie, "sessionid=", ";");
                    }
                }
            }
        }
        // Reached when no sessionid cookie came back, which fails the test.
        throw new AssertionError("no session cookie");
    }

    /**
     * Returns the text between the first start and the next end, or up to the end of the text when
     * end is absent; after("a=1; p=2", "a=", ";") gives 1. start is expected to occur in text.
     */
    private static String after(String text, String start, String end) {
        String rest = text.substring(text.indexOf(start) + start.length());
        int stop = rest.indexOf(end);
        return stop < 0 ? rest : rest.substring(0, stop);
    }

    private static String read(HttpURLConnection connection) throws IOException {
        // Reads the whole body as UTF-8 and closes the stream.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private HttpURLConnection open(String path, String body, String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        // Redirect replies are kept, so their headers can be read.
        connection.setInstanceFollowRedirects(false);
        if (token != null) {
            connection.setRequestProperty("Authorization", "Token " + token);
        }
        // A body makes the request a JSON POST; without one it stays a GET.
        if (body != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Sends the request now, so headers and body are ready when the caller reads them.
        connection.getResponseCode();
        return connection;
    }
}
