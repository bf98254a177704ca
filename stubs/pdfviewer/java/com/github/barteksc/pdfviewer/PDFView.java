// Stand-in for com.github.barteksc.pdfviewer.PDFView (AndroidPdfViewer). The library is not served
// here and its pdfium native renderer does not load on the JVM. This view draws nothing: load()
// reads the page count and document information with Apache PDFBox and reports them, on the
// calling thread, to the listeners.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.shockwave.pdfium.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;

import java.io.File;
import java.io.FileNotFoundException;

public class PDFView extends View {

    private int currentPage;
    private PdfDocument.Meta documentMeta;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /** The metadata of the last loaded document, or null before a load completes. */
    public PdfDocument.Meta getDocumentMeta() {
        return documentMeta;
    }

    public class Configurator {
        private final File file;
        private int defaultPage;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnErrorListener onErrorListener;
        private OnPageErrorListener onPageErrorListener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            onLoadCompleteListener = listener;
            return this;
        }

        public Configurator onError(OnErrorListener listener) {
            onErrorListener = listener;
            return this;
        }

        public Configurator onPageError(OnPageErrorListener listener) {
            onPageErrorListener = listener;
            return this;
        }

        public void load() {
            int pageCount;
            PdfDocument.Meta meta;
            try {
                if (file == null || !file.isFile()) {
                    throw new FileNotFoundException(String.valueOf(file));
                }
                try (PDDocument document = PDDocument.load(file)) {
                    pageCount = document.getNumberOfPages();
                    PDDocumentInformation info = document.getDocumentInformation();
                    // Dates stay as the raw PDF strings, e.g. "D:20190301120000+01'00'".
                    meta = new PdfDocument.Meta(info.getTitle(), info.getAuthor(),
                            info.getSubject(), info.getKeywords(), info.getCreator(),
                            info.getProducer(), info.getCustomMetadataValue("CreationDate"),
                            info.getCustomMetadataValue("ModDate"));
                }
            } catch (Exception e) {
                // Without an error listener the failure is dropped; the real view logs it.
                if (onErrorListener != null) {
                    onErrorListener.onError(e);
                }
                return;
            }
            documentMeta = meta;
            // Set once per load and never moved afterwards, as nothing scrolls; the real view
            // updates it as pages change.
            currentPage = defaultPage;
            if (onLoadCompleteListener != null) {
                onLoadCompleteListener.loadComplete(pageCount);
            }
        }
    }
}
