// Stand-in for AndroidPdfViewer's listener (com.github.barteksc:android-pdf-viewer), which is not
// served here. Called when the document can't be read.
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {
    void onError(Throwable t);
}
