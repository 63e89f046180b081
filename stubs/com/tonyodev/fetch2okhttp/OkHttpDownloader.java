// Part of a small replacement for the Fetch download library (not served as a build).
// Hands the HTTP work to the OkHttpClient it is given.
package com.tonyodev.fetch2okhttp;

import com.tonyodev.fetch2core.Downloader;

import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class OkHttpDownloader implements Downloader {
    private final OkHttpClient client;

    /**
     * The type is ignored, so PARALLEL does not split a file into parallel pieces as the library
     * does.
     */
    public OkHttpDownloader(OkHttpClient client, Downloader.FileDownloaderType type) {
        this.client = client;
    }

    @Override
    public Call newCall(String url, Map<String, String> headers) {
        Request.Builder request = new Request.Builder().url(url);
        headers.forEach(request::header);
        return client.newCall(request.build());
    }
}
