// Stand-in for the PDF renderer's reader factory (PlugPDF), which no registry serves.
package com.epapyrus.plugpdf;

import android.app.Activity;

public class SimpleReaderFactory {
    public static SimpleDocumentReader createSimpleViewer(Activity activity, Object listener) {
        return new SimpleDocumentReader();
    }
}
