// Stand-in for Capacitor's Android runtime (not served as a build): keeps which root the app's
// local URL serves, a folder of the apk's assets or a folder of files.
package com.getcapacitor;

/**
 * Only records the path, whereas Capacitor's server answers the WebView's requests from that root.
 */
public class WebViewLocalServer {
    private String basePath;

    public void hostAssets(String assetPath) {
        basePath = assetPath;
    }

    public void hostFiles(String path) {
        basePath = path;
    }

    public String getBasePath() {
        return basePath;
    }
}
