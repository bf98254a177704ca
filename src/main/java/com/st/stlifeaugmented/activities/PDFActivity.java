/*
 * Displays a PDF from the app's internal cache, named by the "pdf_filename" extra, and times how
 * long it stays on screen for analytics. onCreate restores the last page across recreation, sets
 * up a DocumentViewTimer view model with the item id and name from the intent, and loads the file
 * with this activity as load, page-error and error listener. Timing starts in onResume and stops
 * in onPause; each of these lookups uses the same activity scope, so they reach one timer instance
 * that survives rotation.
 */
package com.st.stlifeaugmented.activities;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProviders;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.shockwave.pdfium.PdfDocument;
import com.st.stlifeaugmented.BaseActivity;
import com.st.stlifeaugmented.data.CacheManager;
import com.st.stlifeaugmented.router.Logger;
import com.st.stlifeaugmented.analytics.DocumentViewTimer;
import com.stintegrity.android.R;

import java.io.File;
import java.util.Arrays;

public class PDFActivity extends BaseActivity
        implements OnLoadCompleteListener, OnPageErrorListener, OnErrorListener {

    private PDFView pdfView;

    @Override
    public void onError(Throwable t) {
        // Only the stack trace is logged; the reader is left as it is.
        Logger.error("PDFActivity", "Cannot load document " + Arrays.toString(t.getStackTrace()));
    }

    @Override
    public void loadComplete(int nbPages) {
        PdfDocument.Meta meta = pdfView.getDocumentMeta();
        Logger.error("PDFActivity", "title = " + meta.getTitle());
        Logger.error("PDFActivity", "author = " + meta.getAuthor());
        Logger.error("PDFActivity", "subject = " + meta.getSubject());
        Logger.error("PDFActivity", "keywords = " + meta.getKeywords());
        Logger.error("PDFActivity", "creator = " + meta.getCreator());
        Logger.error("PDFActivity", "producer = " + meta.getProducer());
        Logger.error("PDFActivity", "creationDate = " + meta.getCreationDate());
        Logger.error("PDFActivity", "modDate = " + meta.getModDate());
    }

    @Override
    public void onPageError(int page, Throwable t) {
        Logger.error("PDFActivity", "Cannot load page " + page);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Page 0 on a fresh start; after recreation, the page saved by onSaveInstanceState.
        int lastPage = 0;
        if (savedInstanceState != null) {
            lastPage = savedInstanceState.getInt("current_position_key");
        }

        setContentView(R.layout.activity_pdf_reader);

        final String strDocPath = getIntent().getStringExtra("pdf_filename");

        // Scoped to this activity, so rotation reuses the timer and its fields rather than
        // creating a new one.
        DocumentViewTimer timer = ViewModelProviders.of(this).get(DocumentViewTimer.class);
        timer.setContext(this);
        timer.itemId = getIntent().getStringExtra("analytics_item_id");
        timer.itemName = getIntent().getStringExtra("analytics_item_name");

        // Looked up by name in internal storage only.
        File docFile = CacheManager.findFile(strDocPath, CacheManager.StorageLocation.INTERNAL);

        pdfView = findViewById(R.id.pdfView);

        PDFView.Configurator configurator = pdfView.fromFile(docFile);
        // Opens at the restored page, so a rotation keeps the reader's place.
        configurator.defaultPage(lastPage);
        configurator.onLoad(this);
        configurator.onPageError(this);
        configurator.onError(this);
        configurator.load();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping here and starting again in onResume brackets each stretch the document is on
        // screen.
        ViewModelProviders.of(this).get(DocumentViewTimer.class).stopTiming();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ViewModelProviders.of(this).get(DocumentViewTimer.class).startTiming();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("current_position_key", pdfView.getCurrentPage());
    }
}
