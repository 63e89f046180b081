/*
 * Reads a nested options object under a key, giving an empty object when the key is absent or
 * cannot be read as an object, so callers can always apply defaults.
 */
package com.melrinex.backgrounddownload;

import android.util.Log;

import com.getcapacitor.JSObject;

import org.json.JSONException;

class DownloadUtil {

  static JSObject getJSObject(JSObject jsObject, String key) {
    try {
      return jsObject.getJSObject(key, new JSObject());
    } catch (JSONException e) {
      Log.w(BackgroundDownload.LOG_TAG, e);
      return new JSObject();
    }
  }

}
