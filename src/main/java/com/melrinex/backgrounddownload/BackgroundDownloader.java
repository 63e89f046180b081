/*
 * Runs one batch of downloads through its own Fetch instance and reports progress for the batch
 * under a single id. Requests passed to addRequest stay in activeDownloads until Fetch reports
 * completion, an error or an enqueue failure. Each of those removes the entry and emits an event
 * through eventEmitter. Once the map is empty, the completion listener fires at most once and
 * Fetch is closed. Per-file byte increments feed the shared bytesDownloaded counter, so every
 * event also carries overall progress against the totalBytes declared up front.
 */
package com.melrinex.backgrounddownload;

import android.content.Context;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.tonyodev.fetch2.AbstractFetchListener;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2core.Downloader;
import com.tonyodev.fetch2okhttp.OkHttpDownloader;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

class BackgroundDownloader extends AbstractFetchListener {

  private final Fetch           fetch;

  private       EventEmitter          eventEmitter;
  private       String                id;
  private       String                logTag;
  private       DownloadCompletionListener completionListener;
  /**
   * Sum of the totalBytes extras of all added requests. It is the total used for overallProgress
   * and never decreases.
   */
  private       AtomicLong            totalBytes       = new AtomicLong(0);
  /**
   * Sum of the increments returned by DownloadRequest.setBytesDownloaded, so repeated progress
   * reports for one file are not counted twice.
   */
  private       AtomicLong            bytesDownloaded  = new AtomicLong(0);

  /**
   * Keyed by Fetch request id. An entry lives from enqueueRequest until completion, error, enqueue
   * failure or cancel, and an empty map is what allDone means.
   */
  private Map<Integer, DownloadRequest> activeDownloads  = Collections.synchronizedMap(new HashMap<>());


  BackgroundDownloader(String id, Context context, EventEmitter eventEmitter, String logTag, JSObject options, DownloadCompletionListener completionListener) {
    this.id = id;
    this.completionListener = completionListener;
    // id is assigned first because createFetch reads it through getId() to build the default
    // namespace.
    this.fetch = createFetch(context, options);
    this.eventEmitter = eventEmitter;
    this.logTag = logTag;
  }

  void addRequest(Request request) {
    // The expected size comes from the request's extras and is 0 when absent, in which case the
    // overall total does not grow for this file.
    long requestTotalBytes = request.getExtras().getLong("totalBytes", 0);
    totalBytes.addAndGet(requestTotalBytes);
    enqueueRequest(new DownloadRequest(request));
  }

  void cancel() {
    // Clearing the map first means later Fetch callbacks for these downloads find no entry and
    // emit nothing.
    activeDownloads.clear();
    this.fetch.cancelAll();
    // The listener is nulled inside this call, so later callbacks cannot report completion again.
    notifyCompletionListener(false);
  }

  @Override
  public void onStarted(Download download, List<? extends DownloadBlock> downloadBlocks, int totalBlocks) {
    // Reuses the progress path so a started download emits a downloading event at once; onProgress
    // ignores the ETA and speed arguments, so -1 is passed.
    onProgress(download, -1,-1);
  }
  @Override
  public void onCompleted(Download download) {
    // Removal happens before the event is sent, so allDone in this final event is already true
    // when this was the last file.
    DownloadRequest activeDownload = removeActiveDownload(download.getId());
    if (activeDownload != null) {
      // Adds only bytes not yet counted by earlier progress reports; for example, 800 reported
      // before and 1000 now adds 200.
      bytesDownloaded.addAndGet(activeDownload.setBytesDownloaded(download.getDownloaded()));
      sendProgressResult(download.getRequest().getUrl(), download.getTotal(), download.getDownloaded(), "completed");
    }
    if (allDone()) {
      notifyCompletionListener(true);
    }
  }

  @Override
  public void onError(Download download, Error error, Throwable throwable) {
    Log.e(logTag, "Download failed", error.getThrowable());
    DownloadRequest activeDownload = removeActiveDownload(download.getId());
    if (activeDownload != null) {
      sendProgressResult(download.getRequest().getUrl(), download.getTotal(), download.getDownloaded(), "failed");
    }
    // The batch ends once every file has either completed or failed, so completion is reported
    // even when some files failed.
    if (allDone()) {
      notifyCompletionListener(true);
    }
  }

  @Override
  public void onProgress(Download download, long etaInMilliseconds, long downloadedBytesPerSecond) {
    Request request = download.getRequest();
    // Progress for ids no longer in the map, such as after cancel or completion, is dropped.
    DownloadRequest activeDownload = activeDownloads.get(request.getId());
    if (activeDownload != null) {
      long newBytes = activeDownload.setBytesDownloaded(download.getDownloaded());
      bytesDownloaded.addAndGet(newBytes);
      sendProgressResult(download.getRequest().getUrl(), download.getTotal(), download.getDownloaded(), "downloading");
    }
  }

  String getId() { return id; }

  /**
   * The listener is nulled before Fetch is closed, so repeated calls from late callbacks do
   * nothing.
   */
  private void notifyCompletionListener(boolean success) {
    if (this.completionListener != null) {
      this.completionListener.onComplete(success);
      this.completionListener = null;
      this.fetch.close();
    }
  }

  private boolean allDone() {
    return (activeDownloads.size() == 0);
  }

  private DownloadRequest removeActiveDownload(int id) {
    // Also removes the download from Fetch's own tracking, not just from this class's map.
    this.fetch.remove(id);
    return activeDownloads.remove(id);
  }

  private void enqueueRequest(DownloadRequest request) {
    Request fetchRequest = request.getRequest();
    // Registered before enqueueing so that callbacks arriving right after enqueue find the entry.
    activeDownloads.put(request.getId(), request);
    this.fetch.enqueue(request.getRequest(),
        updatedRequest -> {},
        error -> {
          if (error != Error.NONE) {
            Log.e(logTag, "Failed to enqueue request to download " + fetchRequest.getUrl(), error.getThrowable());
          }
          // The failure callback treats the request as finished: it drops the request, emits a
          // failed event with zero sizes and may end the batch.
          removeActiveDownload(fetchRequest.getId());
          sendProgressResult(fetchRequest.getUrl(), 0, 0, "failed");
          if (allDone()) {
            notifyCompletionListener(true);
          }
    });
  }

  private void sendProgressResult(String url, long total, long downloaded, String status) {
    JSObject result = new JSObject();
    result.put("url", url);
    result.put("fileProgress", createProgressResult(total, downloaded));
    // Overall progress is read from the shared counters at send time, so it includes every
    // increment added before this call.
    result.put("overallProgress", createProgressResult(totalBytes.get(), bytesDownloaded.get()));
    result.put("status", status);
    result.put("allDone", allDone());
    eventEmitter.emitEvent(getId(), result);
  }

  private JSObject createProgressResult(long totalBytes, long bytesReceived) {
    JSObject result = new JSObject();
    result.put("totalBytes", totalBytes);
    result.put("bytesReceived", bytesReceived);
    return result;
  }

  private Fetch createFetch(Context context, JSObject options) {
    JSObject fetchSettings = DownloadUtil.getJSObject(options, "fetchSettings");
    // The defaults keep 10 idle connections for 60 seconds and use a 10 second connect timeout; a
    // read or write timeout of 0 means OkHttp applies none.
    ConnectionPool connectionPool = new ConnectionPool(fetchSettings.getInteger("maxIdleConnections", 10), fetchSettings.getInteger("keepAliveSeconds", 60), TimeUnit.SECONDS);
    OkHttpClient okHttpClient = new OkHttpClient.Builder()
        .connectTimeout(fetchSettings.getInteger("connectTimeoutMillis", 10000), TimeUnit.MILLISECONDS)
        .readTimeout(fetchSettings.getInteger("readTimeoutMillis", 0), TimeUnit.MILLISECONDS)
        .writeTimeout(fetchSettings.getInteger("writeTimeoutMillis", 0), TimeUnit.MILLISECONDS)
        .connectionPool(connectionPool)
        .build();
    // Every setting falls back to a default when fetchSettings lacks it, for example 20 parallel
    // downloads, 3 auto retries and progress every 100 ms. The default namespace, package name
    // plus ":" plus id, keeps each downloader's Fetch data separate.
    FetchConfiguration.Builder builder = new FetchConfiguration.Builder(context)
        .setDownloadConcurrentLimit(fetchSettings.getInteger("concurrency", 20))
        .enableAutoStart(fetchSettings.getBoolean("autoStart", false))
        .createDownloadFileOnEnqueue(fetchSettings.getBoolean("createDownloadFileOnEnqueue", false))
        .enableFileExistChecks(fetchSettings.getBoolean("enableFileExistChecks", true))
        .enableHashCheck(fetchSettings.getBoolean("enableHashCheck", false))
        .enableLogging(fetchSettings.getBoolean("enableLogging", false))
        .enableRetryOnNetworkGain(fetchSettings.getBoolean("enableRetryOnNetworkGain", true))
        .preAllocateFileOnCreation(fetchSettings.getBoolean("preallocateFileOnCreation", true))
        .setAutoRetryMaxAttempts(fetchSettings.getInteger("retryMaxAttempts", 3))
        .setGlobalNetworkType(NetworkType.valueOf(fetchSettings.getInteger("networkType", NetworkType.ALL.getValue())))
        .setProgressReportingInterval(fetchSettings.getInteger("progressReportIntervalMillis", 100))
        .setNamespace(fetchSettings.getString("nameSpace", context.getPackageName() + ":" + getId()))
        .setHttpDownloader(new OkHttpDownloader(okHttpClient, Downloader.FileDownloaderType.PARALLEL))
    ;
    Fetch fetch = builder.build().getNewFetchInstanceFromConfiguration();
    // Registering this object on its own Fetch is how the on* callbacks above receive events.
    fetch.addListener(this);
    return fetch;
  }

  public interface EventEmitter {
    void emitEvent(String eventId, JSObject data);
  }

  public interface DownloadCompletionListener {
    void onComplete(boolean success);
  }

  /**
   * Pairs a Fetch request with the last downloaded byte count reported for it, used to turn
   * absolute progress reports into increments.
   */
  private static class DownloadRequest {

    private Request request;
    private AtomicLong bytesDownloaded;


    DownloadRequest(Request request) {
      this.request = request;
      bytesDownloaded = new AtomicLong();
    }

    Integer getId() { return request.getId(); }
    Request getRequest() { return request; }
    long setBytesDownloaded(long downloadedBytes) {
      // Stores the new absolute value and returns the increase, never negative: 500 after 300
      // returns 200, while 400 after 500 returns 0 but stores 400.
      return Math.max(0, downloadedBytes - bytesDownloaded.getAndSet(downloadedBytes));
    }

    public long getBytesDownloaded() {
      return bytesDownloaded.get();
    }
  }
}
