// Stand-in for AndroidPdfViewer's listener (com.github.barteksc:android-pdf-viewer), which is not
// served here. Called once the document has been read.
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
