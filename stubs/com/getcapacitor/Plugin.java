// Stand-in for Capacitor's Android runtime (not served as a build): the base of every plugin. The
// bridge sets its bridge and calls load(); listeners that the web app adds are answered by each
// later notifyListeners for their event.
package com.getcapacitor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Has no removeListener or removeAllListeners, which Capacitor's Plugin offers, so a kept listener
 * call is never dropped here.
 */
public class Plugin {
    protected Bridge bridge;
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();

    public void load() {
    }

    public Context getContext() {
        return bridge.getContext();
    }

    public Bridge getBridge() {
        return bridge;
    }

    public String getLogTag() {
        return Logger.tags(getClass().getSimpleName());
    }

    protected void notifyListeners(String eventName, JSObject data) {
        List<PluginCall> calls;
        synchronized (listeners) {
            calls = new ArrayList<>(listeners.getOrDefault(eventName, new ArrayList<>()));
        }
        for (PluginCall call : calls) {
            call.success(data);
        }
    }

    /** Keeps the call, so that each later event named by its eventName answers it. */
    @PluginMethod
    public void addListener(PluginCall call) {
        synchronized (listeners) {
            listeners.computeIfAbsent(call.getString("eventName"), name -> new ArrayList<>()).add(call);
        }
    }
}
