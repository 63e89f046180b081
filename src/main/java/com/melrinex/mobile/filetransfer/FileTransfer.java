/*
 * Capacitor plugin that lets the web layer work with files on the device. It resolves paths inside
 * the app's no-backup directory, writes text to a file, copies files on a background thread per
 * copy job, and deletes a directory's contents on another thread. Copy jobs are keyed by copyId:
 * copyFiles queues one CopyFile task per entry on its own single-thread executor kept in
 * copyExecutors. Each task emits a plugin event named after the copyId, and either the last task
 * or cancelCopy shuts the executor down and drops it from the map. copyFiles resolves as soon as
 * work is queued, while deleteFiles resolves only after the deletion runs.
 */
package com.melrinex.mobile.filetransfer;

import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@NativePlugin
public class FileTransfer extends Plugin {

  /**
   * Live copy executors by copyId. An entry is added in copyFiles and removed only by
   * shutdownCopyService.
   */
  private final Map<String, ExecutorService> copyExecutors = Collections.synchronizedMap(new HashMap<>());

  @PluginMethod
  public void getPathToInternalDirectory(PluginCall call) {
    try {
      String relativePath = call.getString("path");
      if (relativePath == null) throw new MissingParameterException("path");
      // The directory is created only on request; otherwise the path is returned whether or not it
      // exists.
      Boolean ensureExists = call.getBoolean("createIfNotExists", false);
      File baseInternalDir = getBaseInternalDir();
      // The path is joined to the no-backup files directory; for example, "cache/img" gives that
      // directory's cache/img subfolder.
      File internalDir = new File(baseInternalDir, relativePath);
      // mkdirs is tried only when the directory is missing and creation was requested, so its
      // failure is the only error reported here.
      if (!internalDir.exists() && ensureExists && !internalDir.mkdirs()) {
        call.error("Failed to make directory " + internalDir.getAbsolutePath());
        return;
      }
      JSObject result = new JSObject();
      result.put("path", internalDir.getAbsolutePath());
      call.success(result);
    } catch (MissingParameterException mpe) {
      call.error("Parameter " + mpe.getParamName() + " missing in getPathToInternalDirectory.");
    } catch (Exception e) {
      call.error("Unexpected exception in getPathToInternalDirectory", e);
    }
  }

  @PluginMethod
  public void writeFile(PluginCall call) {
    try {
      String path = call.getString("path");
      if (path == null) throw new MissingParameterException("path");
      String data = call.getString("data");
      if (data == null) throw new MissingParameterException("data");
      // FileWriter replaces any existing content and uses the platform default charset. The path
      // is used as given, not joined to the internal directory.
      try (FileWriter writer = new FileWriter(path)) {
        writer.write(data);
      }
      call.success(new JSObject());
    } catch (MissingParameterException mpe) {
      call.error("Parameter " + mpe.getParamName() + " missing in writeFile.");
    } catch (Exception e) {
      call.error("Unexpected exception in writeFile", e);
    }
  }

  @PluginMethod
  public void copyFiles(PluginCall call) {
    try {
      String serverBasePath = call.getString("serverBasePath");
      JSArray filesToCopy = call.getArray("filesToCopy", new JSArray());
      if (filesToCopy == null) throw new MissingParameterException("filesToCopy");
      final String copyId = call.getString("copyId");
      if (copyId == null) throw new MissingParameterException("copyId");
      // Each copy job gets its own single thread, so its files are copied one at a time in array
      // order.
      ExecutorService executor = Executors.newSingleThreadExecutor();
      copyExecutors.put(copyId, executor);
      int length = filesToCopy.length();
      for (int i = 0; i < length; i++) {
        JSONObject fileToCopy = filesToCopy.optJSONObject(i);
        // Only the last task carries the shutdown runnable; because tasks run in order, it
        // executes after every earlier copy.
        boolean isLastFile = (i == length - 1);
        Runnable finallyRunnable = null;
        if (isLastFile) {
          finallyRunnable = new Runnable() {
            @Override
            public void run() {
              shutdownCopyService(copyId);
            }
          };
        }
        executor.submit(new CopyFile(fileToCopy, copyId, isLastFile, serverBasePath, finallyRunnable));
      }
      // Resolves right after queuing. Results arrive later as events named by copyId, with allDone
      // true on the last file's event.
      call.success(new JSObject());
    } catch (MissingParameterException mpe) {
      call.error("Parameter " + mpe.getParamName() + " missing in copyFiles.");
    } catch (Exception e) {
      call.error("Unknown exception caught in copyFiles");
    }
  }

  @PluginMethod
  public void cancelCopy(PluginCall call) {
    final String copyId = call.getString("copyId");
    // shutdownNow drops queued copies and interrupts the running one. The call resolves even for
    // an unknown or absent copyId.
    if (copyId != null) shutdownCopyService(copyId);
    call.success(new JSObject());
  }

  @PluginMethod
  public void deleteFiles(PluginCall call) {
    try {
      String basePath = call.getString("basePath");
      if (basePath == null) throw new MissingParameterException("basePath");
      JSArray pathsToPreserve = call.getArray("pathsToPreserve", new JSArray());
      ExecutorService executor = Executors.newSingleThreadExecutor();
      // The PluginCall goes to the task, which resolves or rejects it once deletion ends; nothing
      // is resolved here.
      executor.submit(new DeleteFiles(call, new File(basePath), jsArrayToFileSet(basePath, pathsToPreserve)));
      // shutdown lets the submitted task finish and then lets the thread end.
      executor.shutdown();

    } catch (MissingParameterException mpe) {
      call.error("Parameter " + mpe.getParamName() + " missing in deleteFiles.");
    } catch (Exception e) {
      call.error("Unexpected exception in deleteFiles", e);
    }
  }

  private void shutdownCopyService(String copyId) {
    ExecutorService executor = copyExecutors.get(copyId);
    if (executor != null) {
      // The entry is removed afterwards, so a second call for the same copyId finds nothing and
      // does nothing.
      executor.shutdownNow();
      copyExecutors.remove(copyId);
    }
  }

  private File getBaseInternalDir() {
    return getContext().getNoBackupFilesDir();
  }

  /**
   * Preserved paths become Files under basePath so they can be matched by path against listFiles
   * results; for example, basePath /a and "keep" give /a/keep.
   */
  private Set<File> jsArrayToFileSet(String basePath, JSArray pathsToPreserve) {
    Set<File> files = new HashSet<>();
    for (int i = 0; i < pathsToPreserve.length(); i++) {
      String relativePath = pathsToPreserve.optString(i);
      if (relativePath != null) files.add(new File(basePath, relativePath));
    }
    return files;
  }

  /**
   * Copies one file described by a JSON entry and reports the outcome as a plugin event.
   * finishedHandler, when set, runs after both success and failure.
   */
  private class CopyFile implements Runnable {

    private final JSONObject  fileInfo;
    private final String      copyId;
    private final boolean     isLast;
    private final String      serverBasePath;
    private       Runnable    finishedHandler;

    CopyFile(JSONObject fileInfo, String copyId, boolean isLast, String serverBasePath, Runnable finishedHandler) {
      this.fileInfo = fileInfo;
      this.copyId = copyId;
      this.isLast = isLast;
      this.serverBasePath = serverBasePath;
      this.finishedHandler = finishedHandler;
    }

    private boolean validateParams() {
      // optString yields an empty string for a missing key, so these length checks catch absent
      // paths.
      if (getSourcePath().length() == 0) {
        Log.e(getLogTag(), "Missing sourcePath while copying file");
        return false;
      }
      if (getTargetPath().length() == 0) {
        Log.e(getLogTag(), "Missing targetPath while copying file");
        return false;
      }
      return true;
    }

    private String getSourcePath() { return fileInfo.optString("sourcePath"); }
    private String getTargetPath() { return fileInfo.optString("targetPath"); }
    /**
     * Gives 0 when totalBytes is absent.
     */
    private Long   getTotalBytes() { return fileInfo.optLong("totalBytes"); }

    public void run() {
      if (!validateParams()) {
        notify("failed");
        // The handler runs even on failure, so a failing last task still shuts the executor down.
        if (finishedHandler != null) finishedHandler.run();
        return;
      }

      String sourcePath = getSourcePath();
      String[] pathParts = splitPath(sourcePath);
      String subPath = pathParts[0];
      String filename = pathParts[1];

      InputStream inputStream = null;

      // A file at the same relative subPath under serverBasePath takes priority; if it is missing,
      // the bundled asset under public/ is used instead.
      if (serverBasePath != null) {
        File serverFile = new File(new File(serverBasePath, subPath), filename);
        try {
          inputStream = new FileInputStream(serverFile);
        } catch (FileNotFoundException e) {
          // falls back to the bundled asset below
        }
      }
      try {
        if (inputStream == null) inputStream = getContext().getAssets().open("public/" + sourcePath);
        File file = new File(getTargetPath());
        // Creates missing parent directories of the target. The result is ignored because the
        // directories may already exist.
        file.getParentFile().mkdirs();
        copyInputStreamToFile(inputStream, file);
      } catch (Exception e) {
        Log.e(getLogTag(), "Failed to copy asset " + sourcePath, e);
        notify("failed");
        if (finishedHandler != null) finishedHandler.run();
        return;
      }
      notify("completed");
      if (finishedHandler != null) {
        finishedHandler.run();
        finishedHandler = null;
      }
    }

    private void notify(String state) {
      JSObject result = new JSObject();
      JSObject fileProgress = new JSObject();
      // No bytes are counted during the copy, so received and total both carry the declared
      // totalBytes.
      fileProgress.put("bytesReceived", getTotalBytes());
      fileProgress.put("totalBytes", getTotalBytes());
      result.put("sourcePath", getSourcePath());
      result.put("targetPath", getTargetPath());
      result.put("fileProgress", fileProgress);
      result.put("status", state);
      // allDone follows the file's position in the job, not whether earlier files succeeded.
      result.put("allDone", isLast);
      notifyListeners(copyId, result);
    }

    private void copyInputStreamToFile(InputStream in, File file) throws IOException {
      // try-with-resources closes both streams, including the input stream opened by the caller.
      try (in; OutputStream out = new FileOutputStream(file)) {
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) > 0) out.write(buffer, 0, len);
      }
    }

    /**
     * Splits at the last separator: a/b/c.png gives a/b/ and c.png, and a path with no separator
     * gives an empty subPath and the whole path as the name.
     */
    private String[] splitPath(String path) {
      String[] parts = new String[2];
      parts[0] = path.substring(0, path.lastIndexOf(File.separator) + 1);
      parts[1] = path.replace(parts[0], "");
      return parts;
    }

  }

  /**
   * Deletes everything below parentDirectory except the preserved top-level entries, then resolves
   * or rejects the PluginCall.
   */
  private class DeleteFiles implements Runnable {
    private final File parentDirectory;
    private final PluginCall pluginCall;
    private final Set<File> excludePaths;

    DeleteFiles(PluginCall pluginCall, File parentDirectory, Set<File> excludePaths) {
      this.parentDirectory = parentDirectory;
      this.excludePaths = excludePaths;
      this.pluginCall = pluginCall;
    }

    @Override
    public void run() {
      try {
        deleteFiles(parentDirectory, true);
        pluginCall.success();
      } catch (Exception e) {
        pluginCall.error("Error deleting files", e);
      }
    }

    /**
     * The top-level call keeps parentDirectory itself and skips entries in excludePaths. Recursive
     * calls pass false, so exclusions apply only to direct children of the base directory, and
     * nested folders are removed with all their contents.
     */
    void deleteFiles(File parentDirectory, boolean skipExcludePaths) {
      Log.d(getLogTag(), "Deleting contents of " + parentDirectory.getAbsolutePath());
      File[] files = parentDirectory.listFiles();
      // listFiles returns null when the path is not a readable directory, in which case nothing
      // below it is deleted.
      if (files != null) {
        for (File file : files) {
          if (skipExcludePaths && excludePaths.contains(file)) {
            Log.d(getLogTag(), "Skipping " + file.getAbsolutePath());
          } else if (file.isDirectory()) {
            Log.d(getLogTag(), "Removing " + file.getAbsolutePath());
            deleteFiles(file, false);
          } else file.delete();
        }
      }
      if (!skipExcludePaths) {
        Log.d(getLogTag(), "Removing " + parentDirectory.getAbsolutePath());
        parentDirectory.delete(); // contents were already removed above, so the directory is empty here
      }
    }
  }


  /**
   * Carries the missing parameter's name so each plugin method can reject with its own message.
   */
  private static class MissingParameterException extends Exception {

    private String paramName;

    MissingParameterException(String paramName) {
      super("Missing parameter '" + paramName + "'.");
      this.paramName = paramName;
    }

    String getParamName() { return paramName; }
  }

}
