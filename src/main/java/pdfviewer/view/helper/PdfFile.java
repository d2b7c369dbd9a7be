/*
 * Gives page-level access to a document source through PdfiumCore: it checks page indices, reports
 * page sizes, opens pages once and renders a page region into a Bitmap. openedPages records for
 * each page whether opening succeeded. renderPageBitmap opens the page before drawing, and
 * pageHasError reads the same record. A dynamic source gets the observer attached in the
 * constructor and detached in dispose, which also closes the source and forgets all opened pages.
 */
package pdfviewer.view.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.SparseBooleanArray;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.shockwave.pdfium.util.Size;
import com.shockwave.pdfium.util.SizeF;

import java.io.File;
import java.io.IOException;

import pdfviewer.exception.PageRenderingException;
import pdfviewer.source.DocumentSource;
import pdfviewer.source.DynamicDocumentObserver;
import pdfviewer.source.DynamicDocumentSource;

/**
 * The {@link PdfFile} is responsible for providing the file layer,
 * indicating what is available on files
 */
public final class PdfFile {
    private final DocumentSource documentSource;
    private final PdfiumCore pdfiumCore;
    private DynamicDocumentObserver documentObserver;
    /**
     * true means the page was opened and false that opening failed; pages never tried are absent
     * and read as false.
     */
    private final SparseBooleanArray openedPages = new SparseBooleanArray();
    /**
     * Static, so page opening is serialized across every PdfFile instance, not just this one.
     */
    private static final Object lock = new Object();

    public PdfFile(
            PdfiumCore pdfiumCore,
            DocumentSource documentSource,
            DynamicDocumentObserver documentObserver) {
        this.documentSource = documentSource;
        this.pdfiumCore = pdfiumCore;
        this.documentObserver = documentObserver;

        if (documentSource instanceof DynamicDocumentSource) {
            ((DynamicDocumentSource) documentSource).observe(documentObserver);
        }
    }

    public int getPagesCount() {
        return documentSource.getPageCount();
    }

    public SizeF getPageSize(int index) {
        index = documentPage(index);
        // Out-of-range pages get a zero size: with 10 pages, index 10 maps to -1 and returns 0 by
        // 0.
        if (index < 0) return new SizeF(0, 0);
        Size pageSize = documentSource.getPageSize(pdfiumCore, index);
        return new SizeF(pageSize.getWidth(), pageSize.getHeight());
    }

    public boolean pageHasError(int index) {
        index = documentPage(index);
        // A page that was never opened reads as having an error, the same as one that failed to
        // open.
        return !openedPages.get(index, false);
    }

    public Bitmap renderPageBitmap(
            int gridWidth,
            int gridHeight,
            Bitmap.Config conf,
            int index,
            Rect renderBounds)
            throws PageRenderingException {

        int pageIndex = documentPage(index);
        // documentIndex is the page's position inside the document that openPageFile returns for
        // it, and it is the index used when drawing.
        int documentIndex = documentSource.getPageIndex(pageIndex);

        File previewFile = documentSource.getPagePreviewFile(index);

        // The preview is decoded only when the requested region is exactly the size of the target
        // bitmap. Decoding it as mutable yields a bitmap that can be changed later.
        if (renderBounds.width() == gridWidth
                && renderBounds.height() == gridHeight
                && previewFile != null) {
            // Use preview for a chance to not waste resources
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            return BitmapFactory.decodeFile(previewFile.getAbsolutePath(), options);
        }

        // A page that cannot be opened yet is reported as an exception rather than as null, so
        // callers see it through the error path.
        if (!openPage(index)) {
            throw new PageRenderingException(index,
                    new IOException("Page not available (yet) to render"));
        }

        PdfDocument pdfDocument = documentSource.openPageFile(pdfiumCore, pageIndex);
        if(pdfDocument != null) {
            // The bitmap has the grid size, and the page is drawn into it at the offset and size
            // given by renderBounds.
            Bitmap bitmap = Bitmap.createBitmap(gridWidth, gridHeight, conf);
            pdfiumCore.renderPageBitmap(
                    pdfDocument,
                    bitmap,
                    documentIndex,
                    renderBounds.left,
                    renderBounds.top,
                    renderBounds.width(),
                    renderBounds.height(),
                    false);

            return bitmap;
        }
        // A null document gives a null bitmap, with no exception.
        return null;
    }

    /**
     * Opens the page as part of open action
     * @param pageIndex Page index.
     * @return whether the page could be opened.
     * @throws PageRenderingException Throws when there is error with the page.
     */
    private boolean openPage(int pageIndex) throws PageRenderingException {

        pageIndex = documentPage(pageIndex);
        if (pageIndex < 0) {
            return false;
        }

        // The check and the open happen under one lock, so a page is opened at most once while it
        // stays marked true. A page marked false is tried again on the next call.
        synchronized (lock) {
            if (!openedPages.get(pageIndex)) {
                try {
                    PdfDocument pdfDocument = documentSource.openPageFile(pdfiumCore, pageIndex);
                    if(pdfDocument == null) {
                        openedPages.put(pageIndex, false);
                        return false;
                    } else {
                        int documentIndex = documentSource.getPageIndex(pageIndex);
                        pdfiumCore.openPage(pdfDocument, documentIndex);

                        openedPages.put(pageIndex, true);
                        return true;
                    }
                } catch (Exception e) {
                    // Any failure is recorded as false and rethrown with the page index.
                    openedPages.put(pageIndex, false);
                    throw new PageRenderingException(pageIndex, e);
                }
            }

            return true;
        }
    }

    public void dispose() {
        if (pdfiumCore != null) {
            documentSource.close(pdfiumCore);
        }

        // Detach observer
        if (documentSource instanceof DynamicDocumentSource) {
            ((DynamicDocumentSource) documentSource).stopObserving(documentObserver);
        }

        documentObserver = null;
        // Afterwards openedPages is empty, so pageHasError reports true for every page.
        openedPages.clear();
    }

    public int documentPage(int userPage) {
        // Valid pages run from 0 to count minus 1: with 5 pages, 4 stays 4 while 5 and -1 both
        // become -1.
        if (userPage >= 0 && userPage < getPagesCount()) {
            return userPage;
        }
        return -1;
    }
}
