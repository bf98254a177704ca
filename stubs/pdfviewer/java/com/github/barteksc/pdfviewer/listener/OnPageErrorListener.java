// Stand-in for AndroidPdfViewer's listener (com.github.barteksc:android-pdf-viewer), which is not
// served here. The stand-in PDFView draws no pages, so it never calls this.
package com.github.barteksc.pdfviewer.listener;

public interface OnPageErrorListener {
    void onPageError(int page, Throwable t);
}
