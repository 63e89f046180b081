// Part of a small replacement for the Fetch download library (not served as a build).
// What does the HTTP work of a download.
package com.tonyodev.fetch2core;

import java.util.Map;

import okhttp3.Call;

public interface Downloader {
    /** A GET of the url with the headers, not yet sent; IllegalArgumentException for a url it cannot fetch. */
    Call newCall(String url, Map<String, String> headers);

    /**
     * Only PARALLEL; the library also has SEQUENTIAL.
     */
    enum FileDownloaderType {
        PARALLEL
    }
}
