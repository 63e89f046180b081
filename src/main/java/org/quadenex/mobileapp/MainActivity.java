/*
 * Android entry activity for a Capacitor app: on creation it starts the bridge and hands it a
 * fixed list of native plugin classes, which the web layer can then call.
 */
package org.quadenex.mobileapp;

import android.os.Bundle;

import co.fitcom.capacitor.ZipPlugin;

import com.dutchconcepts.capacitor.barcodescanner.BarcodeScanner;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;
import com.getcapacitor.plugin.http.Http;
import com.github.triniwiz.capacitor.notifications.FancyNotifications;
import com.melrinex.backgrounddownload.BackgroundDownload;
import com.melrinex.mobile.filetransfer.FileTransfer;
import com.melrinex.mobile.flurryanalytics.FlurryAnalytics;
import com.melrinex.mobile.otaupdate.OtaUpdate;
import com.melrinex.mobile.pdfviewer.PDFViewer;
import com.webviewOverlay.plugin.WebviewOverlayPlugin;
import com.whitestein.securestorage.SecureStoragePlugin;

import java.util.ArrayList;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android requires the superclass onCreate to run; skipping it makes the activity fail at
        // runtime.
        super.onCreate(savedInstanceState);
        // The double-brace initializer builds an anonymous ArrayList subclass whose instance block
        // adds each plugin class before the list is passed to init.
        this.init(savedInstanceState, new ArrayList<Class<? extends Plugin>>() {{
            // To expose another native plugin, add its class to this list.
            add(Http.class);
            add(BarcodeScanner.class);
            add(BackgroundDownload.class);
            add(FlurryAnalytics.class);
            add(PDFViewer.class);
            add(FileTransfer.class);
            add(OtaUpdate.class);
            add(WebviewOverlayPlugin.class);
            add(SecureStoragePlugin.class);
            add(ZipPlugin.class);
            add(FancyNotifications.class);
        }});
    }
}
