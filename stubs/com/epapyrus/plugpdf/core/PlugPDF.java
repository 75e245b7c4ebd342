// Stand-in for the PDF renderer's licence gate (PlugPDF), which no registry serves.
// It stands for a licence server that always refuses: init() accepts no key.
package com.epapyrus.plugpdf.core;

import android.content.Context;

public class PlugPDF {
    private static boolean sLicensed;

    public static void init(Context context, String licenseKey) {
        sLicensed = false;
        throw new PlugPDFException.InvalidLicense("Licença recusada: " + licenseKey);
    }

    public static boolean isLicensed() {
        return sLicensed;
    }

    public static void enableUncaughtExceptionHandler() {
    }

    public static void setUpdateCheckEnabled(boolean enabled) {
    }
}
