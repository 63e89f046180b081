// Part of a small replacement for the Fetch download library (not served as a build).
// Downloads each enqueued request at once, at most concurrentLimit at a time, and tells its
// listeners on the main thread, as Android download libraries do.
package com.tonyodev.fetch2;

import android.os.Handler;
import android.os.Looper;

import com.tonyodev.fetch2core.Downloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class Fetch {
    private final long progressInterval;
    private final Downloader downloader;
    private final ThreadPoolExecutor executor;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final List<AbstractFetchListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Integer, Download> downloads = new ConcurrentHashMap<>();

    Fetch(int concurrentLimit, long progressInterval, Downloader downloader) {
        this.progressInterval = progressInterval;
        this.downloader = downloader;
        executor = new ThreadPoolExecutor(concurrentLimit, concurrentLimit, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Keeps the download in memory only, so it is lost with the process, unlike the library, which
     * stores its downloads in a database.
     */
    public void enqueue(Request request, Callback<Request> onEnqueued, Callback<Error> onError) {
        Download download;
        try {
            download = new Download(request, downloader.newCall(request.getUrl(), request.getHeaders()));
        } catch (IllegalArgumentException e) {
            mainThread.post(() -> onError.call(new Error("BAD_URL", e)));
            return;
        }
        downloads.put(download.getId(), download);
        mainThread.post(() -> onEnqueued.call(request));
        executor.execute(() -> run(download));
    }

    public void addListener(AbstractFetchListener listener) {
        listeners.add(listener);
    }

    /** Forgets the download, stopping it if it still runs; its file stays. */
    public void remove(int id) {
        Download download = downloads.remove(id);
        if (download != null) {
            download.cancel();
        }
    }

    /** Stops every running and queued download; none of them calls a listener again. */
    public void cancelAll() {
        for (Download download : downloads.values()) {
            download.cancel();
        }
        downloads.clear();
    }

    /** Stops every download and releases the threads; the instance takes no more requests. */
    public void close() {
        cancelAll();
        executor.shutdownNow();
    }

    private void run(Download download) {
        try (Response response = download.call.execute()) {
            if (!response.isSuccessful()) {
                String message = "HTTP " + response.code() + " for " + download.getRequest().getUrl();
                fail(download, new Error("HTTP_ERROR", new IOException(message)));
                return;
            }
            ResponseBody body = response.body();
            download.total = body.contentLength();
            deliver(download, listener -> listener.onStarted(download, Collections.emptyList(), 1));
            File file = new File(download.getRequest().getFile());
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            long started = System.nanoTime();
            long reported = started;
            // Always writes the file from its start, whereas the library can resume a partial file
            // with a range request.
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    download.downloaded += n;
                    long now = System.nanoTime();
                    if (TimeUnit.NANOSECONDS.toMillis(now - reported) >= progressInterval) {
                        reported = now;
                        long bytesPerSecond = download.downloaded * 1000 / Math.max(1, TimeUnit.NANOSECONDS.toMillis(now - started));
                        long eta = download.total < 0 || bytesPerSecond == 0 ? -1 : (download.total - download.downloaded) * 1000 / bytesPerSecond;
                        deliver(download, listener -> listener.onProgress(download, eta, bytesPerSecond));
                    }
                }
            }
            if (download.total < 0) {
                download.total = download.downloaded;
            }
            deliver(download, listener -> listener.onCompleted(download));
        } catch (IOException e) {
            fail(download, new Error("IO_ERROR", e));
        }
    }

    private void fail(Download download, Error error) {
        deliver(download, listener -> listener.onError(download, error, error.getThrowable()));
    }

    /** Calls the listeners on the main thread, unless the download was cancelled by then. */
    private void deliver(Download download, Consumer<AbstractFetchListener> callback) {
        mainThread.post(() -> {
            // A cancelled download gets no call at all, whereas the library reports it through
            // onCancelled.
            if (!download.cancelled) {
                listeners.forEach(callback);
            }
        });
    }
}
