// Stand-in for Capacitor's Android runtime (not served as a build): one message from the web app
// to a plugin method. Each response goes back to the web app's side as {callbackId, data} or
// {callbackId, error: {message}}.
package com.getcapacitor;

import android.util.Log;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds a callback id, the call's arguments and a consumer that takes each response; getters read
 * arguments with defaults, while success and error answer through that consumer, and error logs
 * only when given an exception.
 */
public class PluginCall {
    private final String callbackId;
    private final JSObject data;
    private final Consumer<JSObject> webApp;

    public PluginCall(String callbackId, JSObject data, Consumer<JSObject> webApp) {
        this.callbackId = callbackId;
        this.data = data;
        this.webApp = webApp;
    }

    public String getString(String name) {
        return data.getString(name);
    }

    public String getString(String name, String defaultValue) {
        return data.getString(name, defaultValue);
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        return data.getBoolean(name, defaultValue);
    }

    public JSObject getObject(String name) {
        return getObject(name, null);
    }

    public JSObject getObject(String name, JSObject defaultValue) {
        try {
            return data.getJSObject(name, defaultValue);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public JSArray getArray(String name) {
        return getArray(name, null);
    }

    public JSArray getArray(String name, JSArray defaultValue) {
        JSONArray value = data.optJSONArray(name);
        try {
            return value == null ? defaultValue : new JSArray(value.toString());
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public void success() {
        success(new JSObject());
    }

    public void success(JSObject result) {
        webApp.accept(new JSObject().put("callbackId", callbackId).put("data", result));
    }

    public void error(String message) {
        error(message, null);
    }

    public void error(String message, Exception exception) {
        if (exception != null) {
            Log.e(Logger.tags("Plugin"), message, exception);
        }
        webApp.accept(new JSObject().put("callbackId", callbackId).put("error", new JSObject().put("message", message)));
    }
}
