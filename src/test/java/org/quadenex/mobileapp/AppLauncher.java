/*
 * Runs the app under Robolectric with a file of bridge messages standing in for the web view. When
 * no calls property is given it stops right after printing the plugins and the loaded URL.
 * Otherwise each message goes to the bridge as a PluginCall whose responses are printed, and then
 * the main looper is pumped until responses stop coming.
 */
package org.quadenex.mobileapp;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would and plays the web app's part: run with
 * mvn -q test -Dtest=AppLauncher -Dcalls=FILE, where FILE holds one bridge message a line, such as
 * {"callbackId":"1","pluginId":"FileTransfer","methodName":"writeFile","options":{"path":"/tmp/a.txt","data":"hi"}}.
 * Prints the registered plugins, the loaded URL and every response as one JSON line.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        System.out.println("plugins: " + bridge.getPlugins().keySet());
        System.out.println("loaded: " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
        String calls = System.getProperty("calls");
        if (calls == null) {
            return;
        }
        // Shared with the response callback, which may run on plugin threads. It starts at now, so
        // the first call also gets a full second to answer.
        AtomicLong lastResponse = new AtomicLong(System.nanoTime());
        Consumer<JSObject> webApp = response -> {
            System.out.println(response);
            lastResponse.set(System.nanoTime());
        };
        for (String line : Files.readAllLines(Paths.get(calls))) {
            if (!line.isBlank()) {
                JSObject message = new JSObject(line);
                // Options fall back to an empty object, so a line that carries only ids still
                // reaches the plugin.
                PluginCall call = new PluginCall(message.getString("callbackId"), message.getJSObject("options", new JSObject()), webApp);
                bridge.callPluginMethod(message.getString("pluginId"), message.getString("methodName"), call);
            }
        }
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        // The loop stops after a full second with no response, or after ten seconds in all. For
        // example, a plugin that answers every 0.5 s keeps it going until the ten-second cap, and
        // WebApp.idle delivers anything posted to the main thread meanwhile.
        while (System.nanoTime() < end && System.nanoTime() - lastResponse.get() < TimeUnit.SECONDS.toNanos(1)) {
            WebApp.idle(20);
        }
    }
}
