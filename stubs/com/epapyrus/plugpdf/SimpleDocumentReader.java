// Stand-in for the PDF renderer's reader (PlugPDF), which no registry serves. No renderer is
// rebuilt: without a licence it opens no document, so getDocument() stays null.
package com.epapyrus.plugpdf;

import android.util.Log;

import com.epapyrus.plugpdf.core.PlugPDF;

public class SimpleDocumentReader {
    private Object mDocument;
    private int mPageIdx;

    public void openFile(String path, String password) {
        if (!PlugPDF.isLicensed()) {
            Log.e("PlugPDF", "sem licença: " + path + " não aberto");
            return;
        }
        mDocument = path;
    }

    public Object getDocument() {
        return mDocument;
    }

    public int getPageIdx() {
        return mPageIdx;
    }

    public boolean save() {
        return mDocument != null;
    }

    public void clear() {
        mDocument = null;
        mPageIdx = 0;
    }
}
