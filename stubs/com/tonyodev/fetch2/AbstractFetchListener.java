// Part of a small replacement for the Fetch download library (not served as a build).
// Receives the progress of downloads on the main thread; each method does nothing until overridden.
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.DownloadBlock;

import java.util.List;

/**
 * Has only four of the library's callbacks; there are no calls for queued, paused, cancelled or
 * removed downloads.
 */
public abstract class AbstractFetchListener {
    public void onStarted(Download download, List<? extends DownloadBlock> downloadBlocks, int totalBlocks) {
    }

    public void onProgress(Download download, long etaInMilliseconds, long downloadedBytesPerSecond) {
    }

    public void onCompleted(Download download) {
    }

    public void onError(Download download, Error error, Throwable throwable) {
    }
}
