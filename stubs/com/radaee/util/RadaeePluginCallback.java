// Stand-in for the Radaee PDF SDK (a commercial viewer and renderer, not served): the callbacks of
// its reader.
package com.radaee.util;

import com.radaee.pdf.Page;

public class RadaeePluginCallback {
    public interface PDFReaderListener {
        void willShowReader();

        void didShowReader();

        void willCloseReader();

        void didCloseReader();

        void onLongPressed(int page, float x, float y);

        void onDoubleTapped(int page, float x, float y);

        void onAnnotTapped(Page.Annotation annotation);

        void onBlankTapped(int page);

        void didChangePage(int page);

        void didSearchTerm(String term, boolean found);
    }
}
