/*
 * Tests the PDFViewer plugin's license handling. A complete license is still refused, after which
 * open is rejected, and each missing license field is named in the error.
 */
package org.quadenex.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PDFViewerTest {
    private final WebApp webApp = new WebApp();

    @Test
    public void activateLicenseIsRefusedAndOpenStaysLocked() throws Exception {
        assertEquals("Failed to activate PDF viewer license.", WebApp.error(webApp.call("PDFViewer", "activateLicense",
                "{license: {licenseType: 1, company: 'Quadenex', email: 'a@b.c', key: 'ABC'}}")));

        assertEquals("PDFViewer not initialized.  Call activate license before calling open.",
                WebApp.error(webApp.call("PDFViewer", "open", "{url: 'docs/manual.pdf'}")));
        // Nothing is logged under RadaeePDFManager, so open stopped before reaching any code that
        // logs there.
        assertTrue(ShadowLog.getLogsForTag("RadaeePDFManager").isEmpty());
    }

    @Test
    public void activateLicenseReportsEachMissingParameter() throws Exception {
        assertEquals("Missing parameter license", WebApp.error(webApp.call("PDFViewer", "activateLicense", "{}")));
        List<String> fields = List.of("licenseType: 1", "company: 'Quadenex'", "email: 'a@b.c'", "key: 'ABC'");
        for (String missing : fields) {
            // Drops one field at a time. For example, without key the other three are sent, and
            // the error must read Missing parameter key, the text before the colon.
            List<String> license = new ArrayList<>(fields);
            license.remove(missing);
            assertEquals("Missing parameter " + missing.substring(0, missing.indexOf(':')), WebApp.error(
                    webApp.call("PDFViewer", "activateLicense", "{license: {" + String.join(", ", license) + "}}")));
        }
    }
}
