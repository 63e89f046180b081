// Stand-in for the Flurry analytics SDK, whose work is sending events to Flurry's servers: it
// sends nothing and writes each call with its values to the Android log (tag "FlurryAgent").
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void setUserId(String userId) {
        Log.i(TAG, "setUserId " + userId);
    }

    /**
     * Returns nothing here, while the SDK's logEvent overloads return a record status.
     */
    public static void logEvent(String eventName) {
        Log.i(TAG, "logEvent " + eventName);
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
        Log.i(TAG, "logEvent " + eventName + " " + parameters);
    }

    public static class Builder {
        private final Map<String, Object> settings = new LinkedHashMap<>();

        public Builder withDataSaleOptOut(boolean optOut) {
            settings.put("dataSaleOptOut", optOut);
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean capture) {
            settings.put("captureUncaughtExceptions", capture);
            return this;
        }

        public Builder withIncludeBackgroundSessionsInMetrics(boolean include) {
            settings.put("includeBackgroundSessionsInMetrics", include);
            return this;
        }

        public Builder withLogLevel(int logLevel) {
            settings.put("logLevel", logLevel);
            return this;
        }

        public Builder withContinueSessionMillis(long millis) {
            settings.put("continueSessionMillis", millis);
            return this;
        }

        /**
         * Only logs the collected settings. The SDK's build would start the agent with them.
         */
        public void build(Context context, String apiKey) {
            Log.i(TAG, "build " + apiKey + " " + settings);
        }
    }
}
