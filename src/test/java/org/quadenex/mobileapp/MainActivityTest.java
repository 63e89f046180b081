/*
 * Starts MainActivity under Robolectric and checks which plugins its bridge registers and what the
 * web view loads first.
 */
package org.quadenex.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersEveryPluginAndLoadsTheLocalUrl() {
        Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();

        // This is the exact set, so any plugin added to or removed from MainActivity must be
        // changed here too.
        assertEquals(new HashSet<>(Arrays.asList("Http", "BarcodeScanner", "BackgroundDownload", "FlurryAnalytics",
                "PDFViewer", "FileTransfer", "OtaUpdate", "WebviewOverlayPlugin", "SecureStoragePlugin", "ZipPlugin",
                "FancyNotifications")), bridge.getPlugins().keySet());
        assertEquals(bridge.getLocalUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
        // With no saved update, the bridge serves the bundled public folder.
        assertEquals("public", bridge.getServerBasePath());
    }
}
