/*
 * Tests the BackgroundDownload plugin end to end against a local HTTP server started for each
 * test. Each test registers a listener for its download id through WebApp, starts a download and
 * inspects the status events that arrive. Under /held the server sends the first bytes and then
 * pauses until releaseHeld is counted down, so a test can see progress and cancel a transfer
 * midway. The server records request headers by path so tests can check what the plugin sent.
 */
package org.quadenex.mobileapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundDownloadTest {
    /**
     * Fifty thousand bytes, filled in startServer. The first byte differs from the rest, so a file
     * whose start is lost or shifted fails the byte comparison.
     */
    private static final byte[] BODY = new byte[50_000];

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Keyed by request path, and each request to a path replaces the previous entry. Server
     * threads write it while the test thread reads it, hence a concurrent map.
     */
    private final Map<String, Headers> requestHeaders = new ConcurrentHashMap<>();
    /**
     * JUnit builds a new instance for every test, so each test gets a fresh latch. Once it is
     * counted down, later /held requests no longer pause.
     */
    private final CountDownLatch releaseHeld = new CountDownLatch(1);
    private HttpServer server;
    private WebApp webApp;

    /** Serves BODY at any path; 404 under /missing; under /held, the first bytes until released. */
    @Before
    public void startServer() throws Exception {
        Arrays.fill(BODY, (byte) 'x');
        BODY[0] = 'a';
        // Port 0 lets the system pick a free port, which file() reads back. A backlog of 0 takes
        // the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps a /held handler blocked on the latch from holding up other requests
        // served at the same time.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requestHeaders.put(path, exchange.getRequestHeaders());
            if (path.startsWith("/missing")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // The declared length is the full body even for /held, so the client expects 50000
            // bytes and waits while only 100 have arrived.
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                int start = 0;
                if (path.startsWith("/held")) {
                    start = 100;
                    out.write(BODY, 0, start);
                    // The flush pushes the first 100 bytes out before the wait, so the client has
                    // data and can report progress while the rest is held back.
                    out.flush();
                    // The wait lasts at most 30 s and its result is ignored, so the rest of the
                    // body is sent after a timeout as well.
                    releaseHeld.await(30, TimeUnit.SECONDS);
                }
                out.write(BODY, start, BODY.length - start);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        webApp = new WebApp();
    }

    @After
    public void stopServer() {
        // Releases any handler still parked on the latch so it does not sit out its 30 s after the
        // test.
        releaseHeld.countDown();
        server.stop(0);
    }

    private String file(String path, File target, long totalBytes) {
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        // Builds a file entry in the unquoted-key JSON that WebApp accepts, with the server's real
        // port in the uri.
        return "{uri: '" + uri + "', targetPath: '" + target + "', totalBytes: " + totalBytes + "}";
    }

    /**
     * Events without a status never match, because optString supplies its default for them.
     */
    private static List<JSONObject> withStatus(List<JSONObject> events, String status) {
        return events.stream().filter(event -> status.equals(event.optString("status"))).collect(Collectors.toList());
    }

    @Test
    public void downloadFileReportsProgressAndWritesTheServedBytes() throws Exception {
        // The parent folder does not exist yet, so the download itself must create it.
        File target = new File(folder.getRoot(), "new/one.bin");
        List<JSONObject> events = webApp.listen("BackgroundDownload", "d1");
        // A 60-second progress interval keeps any timed report from firing during the test. The
        // empty X-Empty header checks that blank values are dropped from the request.
        JSObject response = webApp.call("BackgroundDownload", "downloadFile", "{downloadId: 'd1', settings: {headers: "
                + "{'X-Token': 'abc', 'X-Empty': ''}, fetchSettings: {progressReportIntervalMillis: 60000}}, file: "
                + file("/held", target, BODY.length) + "}");

        assertNull(WebApp.error(response));
        WebApp.await(() -> !events.isEmpty());
        // The release comes only after the first event, so the downloading report is seen while
        // the body is still held back.
        releaseHeld.countDown();
        WebApp.await(() -> !withStatus(events, "completed").isEmpty());
        assertEquals("downloading", events.get(0).getString("status"));
        JSONObject last = events.get(events.size() - 1);
        assertEquals("completed", last.getString("status"));
        assertTrue(last.getBoolean("allDone"));
        assertTrue(last.getString("url").endsWith("/held"));
        // With a single file, the per-file and overall counts must both equal BODY.length, 50000.
        assertEquals(BODY.length, last.getJSONObject("fileProgress").getLong("bytesReceived"));
        assertEquals(BODY.length, last.getJSONObject("overallProgress").getLong("totalBytes"));
        assertEquals(BODY.length, last.getJSONObject("overallProgress").getLong("bytesReceived"));
        assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
        assertEquals("abc", requestHeaders.get("/held").getFirst("X-Token"));
        // The header with an empty value must not be sent at all.
        assertFalse(requestHeaders.get("/held").containsKey("X-Empty"));
    }

    @Test
    public void downloadFilesDownloadsEachAndIsAllDoneOnlyOnTheLast() throws Exception {
        File first = new File(folder.getRoot(), "first.bin");
        File second = new File(folder.getRoot(), "second.bin");
        List<JSONObject> events = webApp.listen("BackgroundDownload", "batch");
        JSObject response = webApp.call("BackgroundDownload", "downloadFiles", "{downloadId: 'batch', files: ["
                + file("/first", first, 1000) + ", " + file("/second", second, 2000) + "]}");

        assertEquals("batch", response.getJSONObject("data").getString("downloadId"));
        // Two completions are awaited, one for each file.
        WebApp.await(() -> withStatus(events, "completed").size() == 2);
        // Every event before the last, including the first file's completion, must report allDone
        // as false.
        for (JSONObject event : events.subList(0, events.size() - 1)) {
            assertFalse(event.getBoolean("allDone"));
        }
        JSONObject last = events.get(events.size() - 1);
        assertTrue(last.getBoolean("allDone"));
        // totalBytes sums the declared sizes, 1000 + 2000 = 3000, not the 50000 bytes each request
        // actually served, while both files still receive the whole body.
        assertEquals(3000, last.getJSONObject("overallProgress").getLong("totalBytes"));
        assertArrayEquals(BODY, Files.readAllBytes(first.toPath()));
        assertArrayEquals(BODY, Files.readAllBytes(second.toPath()));
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        File target = new File(folder.getRoot(), "held.bin");
        List<JSONObject> events = webApp.listen("BackgroundDownload", "c1");
        webApp.call("BackgroundDownload", "downloadFile", "{downloadId: 'c1', file: " + file("/held", target, BODY.length) + "}");
        // The cancel is sent only once downloading is reported, so the transfer is stuck behind
        // the held body.
        WebApp.await(() -> !withStatus(events, "downloading").isEmpty());

        assertNull(WebApp.error(webApp.call("BackgroundDownload", "cancelDownload", "{downloadId: 'c1'}")));
        releaseHeld.countDown();
        // Releasing after the cancel gives a transfer that is still running the chance to finish.
        // Half a second of looper work then lets any stray completion event arrive.
        WebApp.idle(500);

        assertTrue(withStatus(events, "completed").isEmpty());
        // The file may hold the first 100 bytes but not all 50000.
        assertTrue(target.length() < BODY.length);
        // Cancelling again, or cancelling an id that never started, is answered without error.
        assertNull(WebApp.error(webApp.call("BackgroundDownload", "cancelDownload", "{downloadId: 'c1'}")));
        assertNull(WebApp.error(webApp.call("BackgroundDownload", "cancelDownload", "{downloadId: 'unknown'}")));
    }

    @Test
    public void missingParametersAndRefusedFilesAreReported() throws Exception {
        File target = new File(folder.getRoot(), "missing.bin");
        assertEquals("uri not specified in call to downloadFile", WebApp.error(webApp.call("BackgroundDownload",
                "downloadFile", "{downloadId: 'e1', file: {targetPath: '" + target + "'}}")));
        assertEquals("targetPath not specified in call to downloadFile", WebApp.error(webApp.call("BackgroundDownload",
                "downloadFile", "{downloadId: 'e2', file: {uri: 'http://127.0.0.1/one'}}")));
        // A missing files array is reported only as a generic error, without naming the parameter.
        assertEquals("Unexpected error in downloadFiles", WebApp.error(webApp.call("BackgroundDownload",
                "downloadFiles", "{downloadId: 'e3'}")));

        List<JSONObject> events = webApp.listen("BackgroundDownload", "e4");
        // The 404 fails the only file. Being the last, its failed event also carries allDone true,
        // and no target file is left behind.
        webApp.call("BackgroundDownload", "downloadFiles", "{downloadId: 'e4', files: [" + file("/missing", target, 10) + "]}");
        WebApp.await(() -> !events.isEmpty());
        assertEquals("failed", events.get(0).getString("status"));
        assertTrue(events.get(0).getBoolean("allDone"));
        assertFalse(target.exists());
    }

    @Test
    public void fetchSettingsReachTheDownloader() throws Exception {
        List<JSONObject> events = webApp.listen("BackgroundDownload", "t1");
        // The 300 ms read timeout is shorter than the held pause, which lasts until the test ends.
        // The request can only fail if fetchSettings reaches the downloader.
        webApp.call("BackgroundDownload", "downloadFile", "{downloadId: 't1', settings: {fetchSettings: "
                + "{readTimeoutMillis: 300}}, file: " + file("/held", new File(folder.getRoot(), "t.bin"), 10) + "}");

        WebApp.await(() -> !withStatus(events, "failed").isEmpty());
    }
}
