/*
 * Connects a web app to the Flurry analytics agent so it can set up the agent, set the user id and
 * log named events. initialize reads a config object, checks it with checkParamValue, and builds
 * the agent through FlurryAgent.Builder. setUserId and trackEvent pass their values straight to
 * FlurryAgent's static methods. A missing required value raises MissingParameterException, which
 * each method turns into a rejected call whose message names the parameter.
 */
package com.melrinex.mobile.flurryanalytics;

import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Plugin for logging events to flurry
 */
@NativePlugin
public class FlurryAnalytics extends Plugin {
	@PluginMethod
    public void initialize(PluginCall call) {
	    try {
            JSObject config = call.getObject("config");
            checkParamValue("config", config);

            String appKey = config.getString("appKey");
            checkParamValue("config.appKey", appKey);
            // Falls back to 15 seconds when the key is absent; the call to withContinueSessionMillis
            // below turns this into milliseconds (15 -> 15000).
            int sessionContinueSeconds = config.getInteger("sessionContinueSeconds", 15);
	        int logLevel = config.getInteger("logLevel", 1);

            // Configure Flurry
            FlurryAgent.Builder builder = new FlurryAgent.Builder();
            builder.withDataSaleOptOut(true);
            builder.withCaptureUncaughtExceptions(true);
            builder.withIncludeBackgroundSessionsInMetrics(true);
            // A logLevel of 0 selects Log.ERROR, and any other value, including the default of 1,
            // selects Log.DEBUG.
            builder.withLogLevel(logLevel == 0 ? Log.ERROR : Log.DEBUG);
            
            builder.withContinueSessionMillis(sessionContinueSeconds * 1000);
            builder.build(getContext(), appKey);

            JSObject ret = new JSObject();
            ret.put("value", "Flurry initialized successfully.");
            call.success(ret);
        }
        catch (MissingParameterException e) {
	        Log.e(getLogTag(), e.getMessage(), e);
            call.error(e.getMessage());
        }
        catch (Throwable t) {
            call.error(t.getMessage());
        }
    }
 
	@PluginMethod
    public void setUserId(PluginCall call) {
	    // A call without userId sets the user to "guest".
	    FlurryAgent.setUserId(call.getString("userId", "guest"));
	    call.success();
    }
 
    @PluginMethod
    public void trackEvent(PluginCall call) {
	    try {
            String eventName = call.getString("eventName");
            checkParamValue("eventName", eventName);

            JSObject params = call.getObject("params");
            // With no params object the event is logged by name alone.
            if (params != null) {
                FlurryAgent.logEvent(eventName, paramsToMap(params));
            }
            else {
                FlurryAgent.logEvent(eventName);
            }

            call.success();
        }
        catch (MissingParameterException e) {
	        Log.e(getLogTag(), e.getMessage(), e);
            call.error(e.getMessage());
        }
    }

    /**
     * Copies each top-level key of params into a string map, reading values with getString, so
     * {"screen":"home"} becomes the map entry screen=home.
     */
    private Map<String, String> paramsToMap(JSObject params) {
        Map<String, String> map = new HashMap<>();
        Iterator<String> iterator = params.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            map.put(key, params.getString(key));
        }
        return map;
    }

    private void checkParamValue(String paramName, Object o) throws MissingParameterException {
        // Only null counts as missing, so an empty string passes the check.
        if (o == null) {
            throw new MissingParameterException(paramName);
        }
    }

    private static class MissingParameterException extends Exception {
	    /**
	     * For example, a missing app key gives the message "Missing parameter config.appKey".
	     */
	    MissingParameterException(String param) { super(String.format("Missing parameter %s", param)); }
    }
}
