// Stand-in for Capacitor's Android runtime (not served as a build): registers the plugins under
// their class's simple name, runs the methods the web app calls and drives the WebView.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private static final String LOCAL_URL = "http://localhost/";

    private final Activity activity;
    private final WebView webView;
    private final WebViewLocalServer localServer = new WebViewLocalServer();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.webView = webView;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(pluginClass.getSimpleName(), plugin);
                plugin.load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot register plugin " + pluginClass.getName(), e);
            }
        }
    }

    public Map<String, Plugin> getPlugins() {
        return Collections.unmodifiableMap(plugins);
    }

    /** Runs the plugin's @PluginMethod of that name with the call. */
    public void callPluginMethod(String pluginId, String methodName, PluginCall call) {
        Plugin plugin = plugins.get(pluginId);
        Method method = null;
        try {
            method = plugin == null ? null : plugin.getClass().getMethod(methodName, PluginCall.class);
        } catch (NoSuchMethodException e) {
            // answered below
        }
        if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
            call.error("No method " + methodName + " in plugin " + pluginId);
            return;
        }
        try {
            method.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            call.error("Error in " + pluginId + "." + methodName, new Exception(e.getCause()));
        } catch (IllegalAccessException e) {
            call.error("Cannot call " + pluginId + "." + methodName, e);
        }
    }

    public Context getContext() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    public WebViewLocalServer getLocalServer() {
        return localServer;
    }

    public String getLocalUrl() {
        return LOCAL_URL;
    }

    /** Serves the files of that folder at the local URL and reloads the WebView. */
    public void setServerBasePath(String path) {
        localServer.hostFiles(path);
        reload();
    }

    /** Serves that folder of the apk's assets at the local URL and reloads the WebView. */
    public void setServerAssetPath(String path) {
        localServer.hostAssets(path);
        reload();
    }

    public String getServerBasePath() {
        return localServer.getBasePath();
    }

    private void reload() {
        webView.post(() -> webView.loadUrl(getLocalUrl()));
    }
}
