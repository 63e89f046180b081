// Stand-in for the Radaee PDF SDK (a commercial viewer and renderer, not served). Its licence
// check stays in force: no key exists, so every activation is refused, and it has no viewer to
// show a document with.
package com.radaee.util;

import android.content.Context;
import android.util.Log;

public class RadaeePDFManager {
    private static final String TAG = "RadaeePDFManager";

    public static boolean sHideAnnotButton;
    public static boolean sHideMoreButton;
    public static boolean sHideSelectButton;
    public static boolean sHideAddBookmarkButton;
    public static boolean sHideShowBookmarksButton;
    public static boolean sHideSaveButton;
    public static boolean sHideShareButton;
    public static boolean sHideUndoButton;
    public static boolean sHideRedoButton;
    public static boolean sHideOutlineButton;
    public static boolean sHideSearchButton;
    public static boolean sHideViewModeButton;

    /**
     * Drops the listener, so none of its reader callbacks is ever called, unlike the SDK, which
     * reports reader events to it.
     */
    public RadaeePDFManager(RadaeePluginCallback.PDFReaderListener listener) {
    }

    public void setDebugMode(boolean debug) {
    }

    /** Always false: the licence server is not here and no key exists. */
    public boolean activateLicense(Context context, int licenseType, String company, String email, String key) {
        return false;
    }

    public void openFromAssets(Context context, String assetPath, String password, String author) {
        Log.w(TAG, "No PDF viewer to show " + assetPath);
    }

    public void show(Context context, String url, String password, boolean readOnly, boolean autoSave,
                     int page, String author, String bookmarkPath, int viewMode) {
        Log.w(TAG, "No PDF viewer to show " + url);
    }
}
