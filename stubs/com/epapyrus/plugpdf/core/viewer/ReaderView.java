// Stand-in for the PDF renderer's page view (PlugPDF), which no registry serves.
package com.epapyrus.plugpdf.core.viewer;

public class ReaderView {
    private static boolean sEnableUseRecentPage;

    public static void setEnableUseRecentPage(boolean enable) {
        sEnableUseRecentPage = enable;
    }
}
