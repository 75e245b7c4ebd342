// Stand-in for the PDF renderer's exceptions (PlugPDF), which no registry serves.
package com.epapyrus.plugpdf.core;

public class PlugPDFException extends RuntimeException {
    public PlugPDFException(String message) {
        super(message);
    }

    public static class InvalidLicense extends PlugPDFException {
        public InvalidLicense(String message) {
            super(message);
        }
    }
}
