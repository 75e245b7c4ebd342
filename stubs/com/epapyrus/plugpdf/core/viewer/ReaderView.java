// Stand-in for the PDF renderer's page view (PlugPDF), which no registry serves: no page is shown,
// so there is no recent page to reopen.
package com.epapyrus.plugpdf.core.viewer;

public class ReaderView {
    public static void setEnableUseRecentPage(boolean enable) {
    }
}
