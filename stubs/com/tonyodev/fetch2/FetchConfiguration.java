// Part of a small replacement for the Fetch download library (not served as a build).
// The settings a Fetch is made with. The replacement acts on the concurrency, the progress interval
// and the downloader; it keeps the other settings without effect.
package com.tonyodev.fetch2;

import android.content.Context;

import com.tonyodev.fetch2core.Downloader;

public class FetchConfiguration {
    private final int concurrentLimit;
    private final long progressInterval;
    private final Downloader downloader;

    private FetchConfiguration(Builder builder) {
        concurrentLimit = builder.concurrentLimit;
        progressInterval = builder.progressInterval;
        downloader = builder.downloader;
    }

    public Fetch getNewFetchInstanceFromConfiguration() {
        return new Fetch(concurrentLimit, progressInterval, downloader);
    }

    public static class Builder {
        private int concurrentLimit = 1;
        private long progressInterval = 2000;
        /**
         * Stays null unless setHttpDownloader is called, whereas the library falls back to its own
         * HttpURLConnection downloader.
         */
        private Downloader downloader;

        public Builder(Context context) {
        }

        public Builder setDownloadConcurrentLimit(int limit) {
            concurrentLimit = limit;
            return this;
        }

        public Builder setProgressReportingInterval(long millis) {
            progressInterval = millis;
            return this;
        }

        public Builder setHttpDownloader(Downloader downloader) {
            this.downloader = downloader;
            return this;
        }

        public Builder enableAutoStart(boolean enabled) {
            return this;
        }

        public Builder createDownloadFileOnEnqueue(boolean create) {
            return this;
        }

        public Builder enableFileExistChecks(boolean enabled) {
            return this;
        }

        public Builder enableHashCheck(boolean enabled) {
            return this;
        }

        public Builder enableLogging(boolean enabled) {
            return this;
        }

        /**
         * Ignored, as are the retry attempts: a failed download is never retried here, whereas the
         * library can retry it.
         */
        public Builder enableRetryOnNetworkGain(boolean enabled) {
            return this;
        }

        public Builder preAllocateFileOnCreation(boolean preallocate) {
            return this;
        }

        public Builder setAutoRetryMaxAttempts(int attempts) {
            return this;
        }

        public Builder setGlobalNetworkType(NetworkType networkType) {
            return this;
        }

        public Builder setNamespace(String namespace) {
            return this;
        }

        public FetchConfiguration build() {
            return new FetchConfiguration(this);
        }
    }
}
