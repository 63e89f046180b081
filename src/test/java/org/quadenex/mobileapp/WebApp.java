/*
 * Lets the tests play the web app's side of the bridge. send wraps options in a PluginCall whose
 * responses collect in a thread-safe list, and call and listen build on it. await and idle run the
 * Robolectric main looper, so responses posted there are delivered while a test waits.
 */
package org.quadenex.mobileapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Starts MainActivity as Android does and plays the web app's side of its bridge. */
class WebApp {
    /**
     * setup() takes the activity through create, start and resume, so the plugins are loaded
     * before any call.
     */
    final Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
    /**
     * Incremented before use, so callback ids run 1, 2, 3 for each WebApp. Listeners use the fixed
     * id listener instead.
     */
    private int lastCallbackId;

    /** Sends a message; the list receives each response to it. Options are JSON, quotes optional. */
    List<JSObject> send(String pluginId, String methodName, String options) throws JSONException {
        // A copy-on-write list, because plugins may answer from other threads while the test reads
        // it.
        List<JSObject> responses = new CopyOnWriteArrayList<>();
        PluginCall call = new PluginCall(String.valueOf(++lastCallbackId), new JSObject(options), responses::add);
        bridge.callPluginMethod(pluginId, methodName, call);
        return responses;
    }

    /** The first response to the message. */
    JSObject call(String pluginId, String methodName, String options) throws JSONException {
        List<JSObject> responses = send(pluginId, methodName, options);
        // Fails the test after ten seconds without an answer. Later responses stay in the list
        // unread.
        await(() -> !responses.isEmpty());
        return responses.get(0);
    }

    /** The data of each later event of that name, as the web app's listener receives it. */
    List<JSONObject> listen(String pluginId, String eventName) throws JSONException {
        List<JSONObject> events = new CopyOnWriteArrayList<>();
        PluginCall call = new PluginCall("listener", new JSObject("{eventName: '" + eventName + "'}"),
                response -> events.add(response.optJSONObject("data")));
        bridge.callPluginMethod(pluginId, "addListener", call);
        return events;
    }

    /** The error message of a response, null for a success. */
    static String error(JSObject response) {
        JSONObject error = response.optJSONObject("error");
        // A response whose error object has no message gives an empty string, which is still
        // non-null.
        return error == null ? null : error.optString("message");
    }

    /** Runs the main thread's work until the condition holds, ten seconds at most. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        // The condition is checked before each pump, so one that already holds returns at once
        // without running the looper.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(20);
        }
        // Checked once more so that a timeout fails with the message timed out.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Runs the main thread's work for a while. */
    static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            // Runs every task due on the main looper, then sleeps 10 ms to let worker threads
            // progress. The do-while runs at least once, even for 0 ms.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }
}
