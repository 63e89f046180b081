/*
 * Manages web bundle snapshot directories under the app's no-backup files directory and switches
 * the Capacitor bridge between a stored server base path and the bundled "public" assets.
 * createUpdateDirectory makes a uniquely named folder under ionic_built_snapshots and returns its
 * absolute path. revertServerBasePath removes the "serverBasePath" entry from the
 * "CapWebViewSettings" preferences and reloads the WebView from bundled assets, while restartApp
 * reads that same entry to choose what the bridge serves. cleanupOldVersions empties the snapshot
 * base on a background thread, sparing the listed paths, and can emit a completion event.
 */
package com.melrinex.mobile.otaupdate;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@NativePlugin
public class OtaUpdate extends Plugin {
    private static final String BASE_UPDATES_DIRECTORY = "ionic_built_snapshots";

    @PluginMethod
    public void createUpdateDirectory(PluginCall call) {
        // A random UUID gives each call a fresh directory name.
        String name = UUID.randomUUID().toString();
        File base = getBaseUpdateDirectory();
        File dest = new File(base, name);
        try {
            // mkdirs also creates the ionic_built_snapshots base on first use, and it returns
            // false if the directory already exists, which is reported here as a failure.
            if (!dest.mkdirs()) throw new IOException("Failed to make directory " + dest.getAbsolutePath());
            JSObject ret = new JSObject();
            ret.put("path", dest.getAbsolutePath());
            call.success(ret);
        }
        catch (Exception e) {
            call.error("Failed to create update directory", e);
        }
    }


    @PluginMethod
    public void revertServerBasePath(PluginCall call) {
        // Clear the preference for the server base path so that we revert to the default
        // which serves the file from assets in the apk/ipa
        SharedPreferences prefs = getContext().getSharedPreferences("CapWebViewSettings", Activity.MODE_PRIVATE);
        // apply writes in the background, and the removed key is what restartApp later reads.
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("serverBasePath");
        editor.apply();

        // Host the bundled assets again and reload the WebView from the local server
        Bridge bridge = getBridge();
        WebView webView = bridge.getWebView();
        // The local server is pointed back at the assets before the reload so that the reload
        // serves the bundled files.
        bridge.getLocalServer().hostAssets("public");
        // Posting runs loadUrl on the WebView's own thread, since WebView methods must be called
        // from the UI thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(bridge.getLocalUrl());
            }
        });

        call.success();
    }


    @PluginMethod
    public void restartApp(PluginCall call) {

        SharedPreferences prefs = getContext().getSharedPreferences("CapWebViewSettings", Activity.MODE_PRIVATE);

        // If a custom server base path has been set and still exists, use that, otherwise fall back to
        // the default which is to use the asset path inside the apk/ipa
        String basePath = prefs.getString("serverBasePath", null);

        // A stored path that is empty or whose directory has since been deleted falls back to the
        // bundled assets.
        if(basePath != null && !basePath.isEmpty() && new File(basePath).exists()) {
            bridge.setServerBasePath(basePath);
        } else {
            bridge.setServerAssetPath("public");
        }

        call.success();

    }


    @PluginMethod
    public void cleanupOldVersions(PluginCall call) {
        // eventId is optional, and when it is null no completion event is sent.
        String id = call.getString("eventId");
        // The empty default means that nothing is excluded.
        Set<File> excludedPaths = jsArrayToFileSet(call.getArray("pathsToExclude", new JSArray()));
        File base = getBaseUpdateDirectory();

        // The call resolves before deletion finishes, so callers learn of completion only through
        // the eventId listener. shutdown lets the submitted task run to the end and then lets the
        // thread stop.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new DeleteDirectories(base, excludedPaths, id));
        executor.shutdown();

        call.success();
    }


    /**
     * Exclusion uses File equality, which compares path strings, so paths returned by
     * createUpdateDirectory match the children that listFiles produces from the same base
     * directory.
     */
    private Set<File> jsArrayToFileSet(JSArray array) {
        Set<File> paths = new HashSet<>();
        for(int i = 0; i < array.length(); i++) {
            String path = array.optString(i);
            if(path != null) {
                paths.add(new File(path));
            }
        }
        return paths;
    }


    private File getBaseUpdateDirectory() {
        // The no-backup directory keeps the snapshots out of automatic backups.
        File baseFilesDir = getContext().getNoBackupFilesDir();
        return new File(baseFilesDir, BASE_UPDATES_DIRECTORY);
    }


    private class DeleteDirectories implements Runnable {
        private final File parentDirectory;
        private final Set<File> excludeDirs;
        private final String eventId;

        DeleteDirectories(File parent, Set<File> exclude, String eventId) {
            this.parentDirectory = parent;
            this.excludeDirs = exclude;
            this.eventId = eventId;
        }

        @Override
        public void run() {
            // Passing true empties the base directory but keeps the directory itself.
            purgeDirectory(parentDirectory, true);
            if(eventId != null) {
                JSObject ret = new JSObject();
                ret.put("status", "done");
                // The caller's eventId is used directly as the listener event name.
                notifyListeners(eventId, ret);
            }
        }

        /**
         * Recursive function to empty out a directory and then delete it
         * @param directory directory to purge
         * @param top top-level directory should not be deleted, only purged
         */
        void purgeDirectory(File directory, boolean top) {
            // An excluded directory is skipped together with everything inside it.
            if(excludeDirs.contains(directory)) {
                Log.d(getLogTag(), "Skipping " + directory.getAbsolutePath());
                return;
            }

            Log.d(getLogTag(), "Purging contents of " + directory.getAbsolutePath());
            // listFiles returns null if the directory does not exist, for example before any
            // update directory has been made, so nothing is deleted.
            File[] files = directory.listFiles();
            if(files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        purgeDirectory(file, false);
                    } else {
                        file.delete();
                    }
                }
            }
            // This runs after the children are processed, and because File.delete only removes
            // empty directories, a parent that still holds an excluded subdirectory stays in
            // place.
            if(!top) {
                Log.d(getLogTag(), "Removing " + directory.getAbsolutePath());
                directory.delete();
            }
        }
    }
}
