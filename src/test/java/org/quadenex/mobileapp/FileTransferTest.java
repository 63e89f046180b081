/*
 * Tests the FileTransfer plugin's calls through a WebApp bridge, with every file created under a
 * JUnit temporary folder. Copy tests listen for per-file status events and check which targets
 * exist afterwards. Cancellation is timed by blocking inside the listener callback after the first
 * file.
 */
package org.quadenex.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Each test instance builds its own activity and bridge.
     */
    private final WebApp webApp = new WebApp();

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws Exception {
        // Missing parents are created first, so nested paths such as sub/deeper/x.txt can be
        // written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void getPathToInternalDirectoryAnswersAFolderUnderNoBackup() throws Exception {
        JSObject response = webApp.call("FileTransfer", "getPathToInternalDirectory", "{path: 'a/b', createIfNotExists: true}");

        // The answered path must be the absolute form of a/b under the no-backup files directory,
        // and createIfNotExists must leave a directory there.
        File expected = new File(webApp.bridge.getContext().getNoBackupFilesDir(), "a/b");
        assertEquals(expected.getAbsolutePath(), response.getJSONObject("data").getString("path"));
        assertTrue(expected.isDirectory());
    }

    @Test
    public void writeFileWritesTheData() throws Exception {
        File target = folder.newFile();
        assertNull(WebApp.error(webApp.call("FileTransfer", "writeFile", "{path: '" + target + "', data: 'hello'}")));
        assertEquals("hello", read(target));
    }

    @Test
    public void copyFilesTakesServerFilesThenBundledAssets() throws Exception {
        File server = folder.newFolder("server");
        write(new File(server, "www/a.txt"), "from server");
        File out = new File(folder.getRoot(), "out");
        List<JSONObject> events = webApp.listen("FileTransfer", "c1");
        // Three sources: one found only under serverBasePath, one found only among the bundled
        // assets, and one found nowhere. Each produces one event, in order.
        webApp.call("FileTransfer", "copyFiles", "{copyId: 'c1', serverBasePath: '" + server + "', filesToCopy: ["
                + "{sourcePath: 'www/a.txt', targetPath: '" + out + "/a.txt'}, "
                + "{sourcePath: 'index.html', targetPath: '" + out + "/index.html'}, "
                + "{sourcePath: 'nowhere.txt', targetPath: '" + out + "/nowhere.txt'}]}");

        WebApp.await(() -> events.size() == 3);
        assertEquals("from server", read(new File(out, "a.txt")));
        // Lists every descriptor this process has open. None may still point at the server file,
        // so the copy must have closed its source.
        for (File openFile : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(new File(server, "www/a.txt").getCanonicalPath(), openFile.getCanonicalPath());
        }
        // index.html is not in the server folder, so its content must come from the app's bundled
        // assets.
        assertTrue(read(new File(out, "index.html")).contains("<html>"));
        assertEquals("completed", events.get(0).getString("status"));
        assertEquals("completed", events.get(1).getString("status"));
        // The missing source fails without stopping the batch, and allDone is true only on the
        // last event, whatever its status.
        assertEquals("failed", events.get(2).getString("status"));
        assertFalse(events.get(1).getBoolean("allDone"));
        assertTrue(events.get(2).getBoolean("allDone"));
    }

    @Test
    public void cancelCopyLeavesTheQueuedFilesUncopied() throws Exception {
        File out = new File(folder.getRoot(), "out");
        CountDownLatch firstCopied = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        // The web app's listener holds the copy after its first file until the cancel is sent.
        webApp.bridge.callPluginMethod("FileTransfer", "addListener", new PluginCall("l", new JSObject("{eventName: 'c2'}"), event -> {
            // The test relies on this callback pausing the copy: while it blocks, the second file
            // does not start.
            firstCopied.countDown();
            try {
                // Waits at most five seconds. The test counts the latch down right after
                // cancelCopy returns.
                cancelled.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }));
        webApp.call("FileTransfer", "copyFiles", "{copyId: 'c2', filesToCopy: [{sourcePath: 'index.html', targetPath: '"
                + out + "/1.html'}, {sourcePath: 'index.html', targetPath: '" + out + "/2.html'}, {sourcePath: 'index.html', "
                + "targetPath: '" + out + "/3.html'}]}");

        // Once the first event has been seen, the copy is paused inside the callback with two
        // files still queued.
        assertTrue(firstCopied.await(5, TimeUnit.SECONDS));
        assertNull(WebApp.error(webApp.call("FileTransfer", "cancelCopy", "{copyId: 'c2'}")));
        cancelled.countDown();
        // Gives the released copy 300 ms to act on the cancel before the files are checked.
        Thread.sleep(300);

        assertTrue(new File(out, "1.html").exists());
        assertFalse(new File(out, "2.html").exists());
        assertFalse(new File(out, "3.html").exists());
    }

    @Test
    public void deleteFilesKeepsOnlyThePreservedPaths() throws Exception {
        File base = folder.newFolder("base");
        write(new File(base, "keep/inner.txt"), "kept");
        write(new File(base, "gone.txt"), "x");
        write(new File(base, "sub/deeper/x.txt"), "x");

        // Everything under basePath except the preserved entry must go, including the nested
        // sub/deeper tree.
        assertNull(WebApp.error(webApp.call("FileTransfer", "deleteFiles", "{basePath: '" + base + "', pathsToPreserve: ['keep']}")));
        assertEquals("kept", read(new File(base, "keep/inner.txt")));
        assertEquals(1, base.list().length);
    }

    @Test
    public void missingParametersAreReported() throws Exception {
        // Each missing required parameter yields an error that names both the parameter and the
        // method.
        assertEquals("Parameter path missing in getPathToInternalDirectory.",
                WebApp.error(webApp.call("FileTransfer", "getPathToInternalDirectory", "{}")));
        assertEquals("Parameter data missing in writeFile.",
                WebApp.error(webApp.call("FileTransfer", "writeFile", "{path: '" + folder.newFile() + "'}")));
        assertEquals("Parameter copyId missing in copyFiles.",
                WebApp.error(webApp.call("FileTransfer", "copyFiles", "{filesToCopy: []}")));
        assertEquals("Parameter basePath missing in deleteFiles.",
                WebApp.error(webApp.call("FileTransfer", "deleteFiles", "{}")));

        List<JSONObject> events = webApp.listen("FileTransfer", "c3");
        // The call accepts an empty sourcePath. It surfaces as a failed event, which is also
        // allDone because it is the only file.
        webApp.call("FileTransfer", "copyFiles", "{copyId: 'c3', filesToCopy: [{sourcePath: '', targetPath: '"
                + folder.getRoot() + "/empty.txt'}]}");
        WebApp.await(() -> !events.isEmpty());
        assertEquals("failed", events.get(0).getString("status"));
        assertTrue(events.get(0).getBoolean("allDone"));
    }
}
