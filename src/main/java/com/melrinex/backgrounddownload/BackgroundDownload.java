/*
 * Capacitor plugin that lets JavaScript start and cancel background downloads. Each download call
 * builds a BackgroundDownloader, registers it in downloaderMap under the caller's downloadId and
 * queues one fetch2 Request per file object. The map entry is removed when the downloader's
 * completion callback fires or when cancelDownload is called. Events raised by downloaders arrive
 * through emitEvent and are passed on to JavaScript listeners.
 */
package com.melrinex.backgrounddownload;

import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2core.Extras;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

@NativePlugin
public class BackgroundDownload extends Plugin implements BackgroundDownloader.EventEmitter {

    static String LOG_TAG = Logger.tags(BackgroundDownload.class.getSimpleName());
    /**
     * Lookup used by cancelDownload; a second download started with an id already in the map
     * replaces that entry.
     */
    private Map<String, BackgroundDownloader> downloaderMap = new HashMap<>();

    @PluginMethod()
    public void downloadFile(PluginCall call) {
        JSObject settings = call.getObject("settings", new JSObject());
        String downloadId = call.getString("downloadId");

        JSObject file = call.getObject("file", new JSObject());
        // The downloader is registered before the request is validated, so a failing request
        // cancels it below.
        BackgroundDownloader downloader = createDownloader(downloadId, settings);

        try {
            downloader.addRequest(createRequest(file, settings));
            // Resolves with an empty object, unlike downloadFiles, which returns the id.
            call.success(new JSObject());
        } catch (MissingParameterException mpe) {
            String message = mpe.parameterName + " not specified in call to downloadFile";
            Log.e(getLogTag(), message, mpe);
            downloader.cancel();
            call.error(message);
        } catch (Exception ex) {
            Log.e(getLogTag(), "Unexpected error in downloadFile", ex);
            downloader.cancel();
            call.error("Unexpected error in downloadFile", ex);
        }
    }

    @PluginMethod()
    public void downloadFiles(PluginCall call) {
        JSObject settings = call.getObject("settings", new JSObject());
        String downloadId = call.getString("downloadId");
        BackgroundDownloader downloader = createDownloader(downloadId, settings);

        try {
            JSArray files = call.getArray("files");
            if (files != null) {
                // Files are queued in array order; a file that fails validation stops the loop,
                // leaving earlier files already added.
                for (JSONObject file : files.<JSONObject>toList()) {
                    downloader.addRequest(createRequest(file, settings));
                }

                JSObject result = new JSObject();
                result.put("downloadId", downloader.getId());
                call.success(result);

            } else {
                downloader.cancel();
                // Thrown into the generic catch below, so the caller receives the "Unexpected
                // error" message.
                throw new Exception("files not specified in call to BackgroundDownload.downloadFile");
            }
        } catch (MissingParameterException mpe) {
            String message = mpe.parameterName + " not specified in call to downloadFiles";
            Log.e(getLogTag(), message, mpe);
            call.error(message);
        } catch (Exception ex) {
            Log.e(getLogTag(), "Unexpected error in downloadFiles", ex);
            call.error("Unexpected error in downloadFiles", ex);
        }
    }

    @PluginMethod()
    public void cancelDownload(PluginCall call) {
        // A missing or unknown id cancels nothing.
        String downloadId = call.getString("downloadId", "");
        BackgroundDownloader downloader = downloaderMap.get(downloadId);
        if (downloader != null) {
            downloader.cancel();
            downloaderMap.remove(downloadId);
        }
        call.success(new JSObject());
    }

    @Override
    public void emitEvent(String event, JSObject eventData) {
        notifyListeners(event, eventData);
    }

    private Request createRequest(JSONObject options, JSObject settings) throws MissingParameterException {
        // optString yields an empty string for an absent key, which the checks below treat as
        // missing.
        String uri = options.optString("uri");
        String targetPath = options.optString("targetPath");
        long totalBytes = options.optLong("totalBytes", 0);

        if (uri.equals("")) {
            throw new MissingParameterException("uri");
        }
        if (targetPath.equals("")) {
            throw new MissingParameterException("targetPath");
        }

        Request request = new Request(uri, targetPath);

        // Stored as text in the request extras; for example, 1048576 becomes "1048576", and an
        // absent value becomes "0".
        request.setExtras(new Extras(Collections.singletonMap("totalBytes", Long.toString(totalBytes))));

        if (settings.has("headers")) {
            // Headers come from the shared settings, so every file in one call gets the same
            // headers.
            addHeaders(request, DownloadUtil.getJSObject(settings, "headers"));
        }

        return request;
    }

    private void addHeaders(Request request, JSONObject headers) {
        Iterator<String> iter = headers.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            String value = headers.optString(key);
            // Headers whose value is empty are skipped.
            if (value.length() > 0) {
                request.addHeader(key, value);
            }
        }
    }

    private BackgroundDownloader createDownloader(String downloadId, JSObject settings) {
        // When the downloader finishes, drop it from the map
        BackgroundDownloader downloader = new BackgroundDownloader(downloadId, getContext(), this, getLogTag(), settings, (success) -> {
            downloaderMap.remove(downloadId);
        });

        downloaderMap.put(downloadId, downloader);

        return downloader;
    }

    private static class MissingParameterException extends Exception {
        /**
         * Used by both download methods to name the absent field in the error returned to the
         * caller.
         */
        private final String parameterName;

        MissingParameterException(String parameterName) {
            super(parameterName + " not specified");
            this.parameterName = parameterName;
        }
    }
}
