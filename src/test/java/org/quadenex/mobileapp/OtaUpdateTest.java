/*
 * Tests how the OtaUpdate plugin handles update snapshots, meaning the folders it creates under
 * ionic_built_snapshots in the no-backup directory. The tests write a serverBasePath into
 * Capacitor's WebView settings by hand, call restartApp or revertServerBasePath, and check what
 * the bridge then serves. A final test covers deleting old snapshots.
 */
package org.quadenex.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OtaUpdateTest {
    private final WebApp webApp = new WebApp();
    /**
     * Every folder returned by createUpdateDirectory must sit directly inside this one.
     */
    private final File snapshots = new File(webApp.bridge.getContext().getNoBackupFilesDir(), "ionic_built_snapshots");

    /** The settings that Capacitor's WebView plugin keeps for the web app. */
    private SharedPreferences webViewSettings() {
        return webApp.bridge.getContext().getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE);
    }

    private File createUpdateDirectory() throws Exception {
        return new File(webApp.call("OtaUpdate", "createUpdateDirectory", "{}").getJSONObject("data").getString("path"));
    }

    @Test
    public void createUpdateDirectoryMakesANewSnapshotFolderEachTime() throws Exception {
        File first = createUpdateDirectory();
        File second = createUpdateDirectory();

        assertNotEquals(first, second);
        assertEquals(snapshots, first.getParentFile());
        assertTrue(first.isDirectory() && second.isDirectory());
    }

    @Test
    public void restartAppServesTheSavedFolderWhileItExists() throws Exception {
        File update = createUpdateDirectory();
        // commit writes synchronously, so the setting is in place before restartApp reads it.
        webViewSettings().edit().putString("serverBasePath", update.getPath()).commit();

        webApp.call("OtaUpdate", "restartApp", "{}");
        // While the saved folder exists, restartApp switches the bridge to it.
        assertEquals(update.getPath(), webApp.bridge.getServerBasePath());

        // The folder is empty, so delete removes it. After that the same saved path is ignored and
        // the bundled public folder is served again.
        update.delete();
        webApp.call("OtaUpdate", "restartApp", "{}");
        assertEquals("public", webApp.bridge.getServerBasePath());
    }

    @Test
    public void revertServerBasePathServesTheBundledAssetsAgain() throws Exception {
        File update = createUpdateDirectory();
        webViewSettings().edit().putString("serverBasePath", update.getPath()).commit();
        webApp.call("OtaUpdate", "restartApp", "{}");
        // Running queued main-thread work lets the restart's reload happen before the URL is
        // overwritten below.
        WebApp.idle(50);
        // about:blank replaces the last loaded URL, so the final check proves that revert itself
        // reloaded the local URL.
        webApp.bridge.getWebView().loadUrl("about:blank");

        webApp.call("OtaUpdate", "revertServerBasePath", "{}");
        WebApp.idle(50);

        // Revert removes the saved path rather than storing a default in its place.
        assertFalse(webViewSettings().contains("serverBasePath"));
        assertEquals("public", webApp.bridge.getServerBasePath());
        assertEquals(webApp.bridge.getLocalUrl(), shadowOf(webApp.bridge.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void cleanupOldVersionsDeletesAllButTheExcludedSnapshots() throws Exception {
        File kept = createUpdateDirectory();
        File old = createUpdateDirectory();
        new File(kept, "index.html").createNewFile();
        new File(old, "js").mkdirs();
        new File(old, "js/app.js").createNewFile();
        List<JSONObject> events = webApp.listen("OtaUpdate", "cleaned");

        // The kept path is passed exactly as File.toString gives it. old holds a nested js folder,
        // so its removal must be recursive.
        webApp.call("OtaUpdate", "cleanupOldVersions", "{eventId: 'cleaned', pathsToExclude: ['" + kept + "']}");
        WebApp.await(() -> !events.isEmpty());

        assertEquals("done", events.get(0).getString("status"));
        assertFalse(old.exists());
        assertTrue(new File(kept, "index.html").exists());
        // The snapshots parent survives the cleanup.
        assertTrue(snapshots.isDirectory());
    }
}
