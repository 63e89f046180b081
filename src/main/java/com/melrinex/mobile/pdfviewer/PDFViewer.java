package com.melrinex.mobile.pdfviewer;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.radaee.pdf.Page;
import com.radaee.util.RadaeePDFManager;
import com.radaee.util.RadaeePluginCallback;

/**
 * Plugin to display a PDF in a native view.  Uses the RadaeePDF library
 */
@NativePlugin
public class PDFViewer extends Plugin implements RadaeePluginCallback.PDFReaderListener {
	/**
	 * Used for the debug URL logs in open, while error logs use getLogTag().
	 */
	public String LOG_TAG = Logger.tags(PDFViewer.class.getSimpleName());
    private static final String CONTENT_ASSET_PREFIX = "public/";

	private RadaeePDFManager pdfManager;
	/**
	 * Set only after a successful activation and never cleared afterwards.
	 */
	private boolean licenseActivated = false;
	private boolean showingPdf = false;

	@Override
    public void load() {
		super.load();
		// The manager receives this plugin, which implements the
		// RadaeePluginCallback.PDFReaderListener callbacks below.
		this.pdfManager = new RadaeePDFManager(this);

		this.pdfManager.setDebugMode(false);

        // Hide all the toolbar buttons.
        RadaeePDFManager.sHideAnnotButton  	    = true; // Annotation button
        RadaeePDFManager.sHideMoreButton  	    = true; // More button
        RadaeePDFManager.sHideSelectButton  	= true; // Select contents button
        RadaeePDFManager.sHideAddBookmarkButton  = true; // Add bookmark button
        RadaeePDFManager.sHideShowBookmarksButton= true; // Show bookmarks button
        RadaeePDFManager.sHideSaveButton       	= true; // Save button
        RadaeePDFManager.sHideShareButton 	 	= true; // Share button
        RadaeePDFManager.sHideUndoButton 		= true; // Undo button
        RadaeePDFManager.sHideRedoButton 		= true; // Redo button
        RadaeePDFManager.sHideOutlineButton 	= true; // Show outline button
        RadaeePDFManager.sHideSearchButton 		= true; // Search button
        RadaeePDFManager.sHideViewModeButton 	= true; // Show view mode button
    }

    @PluginMethod
    public void activateLicense(PluginCall call) {
	    try {
            JSObject license = call.getObject("license");
            checkParamValue("license", license);

            // A boxed Integer keeps an absent licenseType as null so checkParamValue can report
            // it, and it is unboxed only when passed to activateLicense.
            Integer licenseType = license.getInteger("licenseType");
            String company = license.getString("company");
            String email = license.getString("email");
            String key = license.getString("key");
            checkParamValue("licenseType", licenseType);
            checkParamValue("company", company);
            checkParamValue("email", email);
            checkParamValue("key", key);

            // When activation fails, licenseActivated keeps its earlier value.
            if (this.pdfManager.activateLicense(getContext(), licenseType, company, email, key)) {
                licenseActivated = true;
                JSObject ret = new JSObject();
                ret.put("value", "PDF Viewer license activated successfully.");
                call.success(ret);
            }
            else {
                call.error("Failed to activate PDF viewer license.");
            }
        }
        catch (MissingParameterException e) {
            Log.e(getLogTag(), e.getMessage(), e);
            call.error(e.getMessage());
        }
    }

    @PluginMethod
    public void open(PluginCall call) {
	    // The license check comes before the busy check, so an unlicensed call always reports the
	    // license error.
	    if (!licenseActivated) {
	        call.error("PDFViewer not initialized.  Call activate license before calling open.");
	        return;
        }
	    else if (this.showingPdf) {
	        call.error("Viewer is already showing another file");
	        return;
        }
        try {
            String url = call.getString("url");
            checkParamValue("url", url);
            Log.d(this.LOG_TAG, String.format("Url is %s", url));
            // A missing url throws before showingPdf is set, so the flag stays false.
            url = resolvePdfUrl(url);
            Log.d(this.LOG_TAG, String.format("Resolved Url is %s", url));

            // Cleared again in didCloseReader
            this.showingPdf = true;

            // Show the pdf
            if (url.startsWith(CONTENT_ASSET_PREFIX)) {
                this.pdfManager.openFromAssets(getContext(), url, "", null);
            }
            else {
                this.pdfManager.show(getContext(), url, "", true, false, 0, null, null, 0);
            }

            call.success();
        }
        catch (MissingParameterException e) {
            Log.e(getLogTag(), e.getMessage(), e);
            call.error(e.getMessage());
        }
    }

    private String resolvePdfUrl(String url) {
        int pos;
        // Capacitor file urls:  http://localhost/_capacitor_file_/foo/bar.pdf
        String marker = "/_capacitor_file_";
        if ((pos = url.indexOf(marker)) >= 0) {
            return "file://" + url.substring(pos + marker.length());
        }
        // Capacitor content urls: http://localhost/_capacitor_content_/foo/bar.pdf
        marker = "/_capacitor_content_";
        if ((pos = url.indexOf(marker)) >= 0) {
            return CONTENT_ASSET_PREFIX + url.substring(pos + marker.length());
        }
        // Urls without a scheme
        else if (!url.contains("://")) {
            // Absolute paths are local files
            if (url.startsWith("/")) {
                url = "file://" + url;
            }
            // Relative paths point into the bundled web assets
            else {
                url = CONTENT_ASSET_PREFIX + url;
            }
        }
        return url;
    }

    private void checkParamValue(String paramName, Object o) throws MissingParameterException {
        if (o == null) {
            throw new MissingParameterException(paramName);
        }
    }

    /**
     * The reader callbacks with empty bodies take no action.
     */
    @Override
    public void willShowReader() {

    }

	@Override
	public void didShowReader() {

	}

	@Override
	public void willCloseReader() {

	}

	@Override
	public void didCloseReader() {
	    // The flag is cleared before notifying, so a listener reacting to "closePdf" can call open
	    // again right away.
	    this.showingPdf = false;
		JSObject ret = new JSObject();
		ret.put("done", true);
		notifyListeners("closePdf", ret);
	}

	@Override
	public void onLongPressed(int page, float x, float y) {

	}

	@Override
	public void onDoubleTapped(int page, float x, float y) {

	}

	@Override
	public void onAnnotTapped(Page.Annotation annotation) {

	}

	@Override
	public void onBlankTapped(int page) {

	}

	@Override
	public void didChangePage(int page) {

	}

	@Override
	public void didSearchTerm(String term, boolean found) {

	}

    /**
     * Produces messages such as "Missing parameter key".
     */
    private static class MissingParameterException extends Exception {
	    MissingParameterException(String param) { super(String.format("Missing parameter %s", param)); }
    }
}
