// Stand-in for the Radaee PDF SDK (a commercial viewer and renderer, not served): a page of a
// document, here only the annotation type that the viewer's listener receives.
package com.radaee.pdf;

public class Page {
    public class Annotation {
    }
}
