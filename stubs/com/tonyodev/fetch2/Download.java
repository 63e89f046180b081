// Part of a small replacement for the Fetch download library (not served as a build).
// One enqueued request and how far it has come; total is -1 while the server has not told it.
package com.tonyodev.fetch2;

import okhttp3.Call;

/**
 * Has no status or progress, which the library's Download reports.
 */
public class Download {
    private final Request request;
    final Call call;
    volatile boolean cancelled;
    volatile long total = -1;
    volatile long downloaded;

    Download(Request request, Call call) {
        this.request = request;
        this.call = call;
    }

    public int getId() {
        return request.getId();
    }

    public Request getRequest() {
        return request;
    }

    public long getTotal() {
        return total;
    }

    public long getDownloaded() {
        return downloaded;
    }

    void cancel() {
        cancelled = true;
        call.cancel();
    }
}
