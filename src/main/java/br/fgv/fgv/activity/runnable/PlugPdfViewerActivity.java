/*
 * Shows a PDF with the PlugPDF SimpleDocumentReader, reading the folder and the file name from the
 * EXTRA_FULL_PATH and EXTRA_NAME intent extras. onCreate initialises the library and opens the
 * file. onDestroy saves and releases the open document, and onSaveInstanceState records the
 * current page index.
 */
package br.fgv.fgv.activity.runnable;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.epapyrus.plugpdf.SimpleDocumentReader;
import com.epapyrus.plugpdf.SimpleReaderFactory;
import com.epapyrus.plugpdf.core.PlugPDF;
import com.epapyrus.plugpdf.core.PlugPDFException;
import com.epapyrus.plugpdf.core.viewer.ReaderView;

import java.io.File;

import br.fgv.fgv.R;

public class PlugPdfViewerActivity extends Activity {
    public static final String KEY_PAGE_INDEX = "key_page_index";
    public static final String EXTRA_NAME = "extra_name";
    public static final String EXTRA_FULL_PATH = "extra_path";
    private SimpleDocumentReader m_document_reader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String sn = "YOUR_PLUGPDF_LICENSE_KEY";
        String path = getIntent().getStringExtra(EXTRA_FULL_PATH);
        String name = getIntent().getStringExtra(EXTRA_NAME);
        try {
            // A license failure is only logged, and the code still goes on to open the file.
            PlugPDF.init(getApplicationContext(), sn);
            PlugPDF.enableUncaughtExceptionHandler();
            PlugPDF.setUpdateCheckEnabled(false);
        } catch (PlugPDFException.InvalidLicense e) {
            Log.e("PlugPDF", "error", e);
        }
        // Without both extras the activity stays open with no viewer.
        if (path == null || name == null) {
            return;
        }

        try {
            m_document_reader = SimpleReaderFactory.createSimpleViewer(this, null);
            // The full path is built by joining the folder and the file name.
            m_document_reader.openFile(new File(path, name).getAbsolutePath(), "");
            ReaderView.setEnableUseRecentPage(true);
        } catch (Exception e) {
            // A file that can't be opened is told to the user, and the empty viewer closes.
            Log.e("PlugPDF", "error", e);
            Toast.makeText(this, R.string.msg_decompress_error, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Saving and clearing run only once a document was opened, so an activity that never
        // loaded a file skips them.
        if (m_document_reader != null) {
            if (m_document_reader.getDocument() != null) {
                m_document_reader.save();
                m_document_reader.clear();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (m_document_reader != null) {
            // The page index is stored only when a reader was created.
            outState.putInt(KEY_PAGE_INDEX, m_document_reader.getPageIdx());
        }
    }
}
