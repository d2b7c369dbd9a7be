/*
 * Serves a document whose pages each live in their own PDF file, with subclasses supplying the
 * file for a page number. Opened documents and page sizes that have been read are cached per page
 * number in sparse arrays. close releases every cached document and empties that cache, but keeps
 * the size cache. Because each file holds one page, a page always sits at index 0 of its document.
 */
package pdfviewer.source;

import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.SparseArray;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.shockwave.pdfium.util.Size;

import java.io.File;
import java.io.IOException;

import pdfviewer.util.FileUtils;

public abstract class MultiFileDocumentSource implements DocumentSource {
    /**
     * Maps page number to size. A failed read stores null here, and later lookups treat null as
     * not yet cached and read again.
     */
    private final SparseArray<Size> pageSizes = new SparseArray<>();
    /**
     * Maps page number to the document opened for it, which this source owns until close.
     */
    private final SparseArray<PdfDocument> openedFiles = new SparseArray<>();
    private final int pageCount;
    private final SparseArray<Double> pageIds;

    public MultiFileDocumentSource(int pageCount, SparseArray<Double> pageIds) {
        this.pageCount = pageCount;
        this.pageIds = pageIds;
    }

    @Override
    public Double getPageId(int pageNumber) {
        return pageIds.get(pageNumber);
    }

    @Override
    public int getPageCount() {
        return pageCount;
    }

    public abstract File getPageFile(int pageNumber);

    @Override
    public Size getPageSize(PdfiumCore instance, int pageNumber) {
        // A cached size is returned directly. Otherwise the size is read from the page file,
        // cached and returned, with a size of 0 by 0 returned when it could not be read.
        Size size = pageSizes.get(pageNumber);
        if (size != null) {
            return size;
        }

        size = getPageSizeFromPdfFile(instance, pageNumber);
        pageSizes.put(pageNumber, size);
        return (size == null) ? new Size(0, 0) : size;
    }

    @Override
    public int getPageIndex(int pageNumber) {
        // Each page file holds a single page, so inside its own document every page is page 0.
        return 0;
    }

    @Override
    public PdfDocument openPageFile(PdfiumCore instance, int pageNumber) {
        // Repeated calls for a page reuse one document instead of opening the file again.
        PdfDocument document = openedFiles.get(pageNumber);
        if (document != null) {
            return document;
        }

        File file = getPageFile(pageNumber);
        // A page with no file yet gives null without logging, while a file that is named but
        // absent is logged as an error.
        if (file == null) {
            return null;
        }

        if (!file.exists()) {
            Log.e("MultiFileDocumentSource", "The pdf for page " + pageNumber +
                    " should be in file at " + file.toString() + " but it does not exist");
            return null;
        }

        ParcelFileDescriptor fileDescriptor = null;
        try {
            fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            document = instance.newDocument(fileDescriptor);
        } catch (IOException e) {
            // An unreadable file gives null and is not cached, so a later call tries again. No
            // document holds its descriptor, so it is closed here.
            FileUtils.closeQuietly(fileDescriptor);
            return null;
        }
        openedFiles.put(pageNumber, document);
        return document;
    }

    @Override
    public void close(PdfiumCore pdfiumCore) {
        int size = openedFiles.size();
        // Closes every document cached so far. A later openPageFile opens the file again and
        // caches the new document.
        for (int i = 0; i < size; i++) {
            pdfiumCore.closeDocument(openedFiles.valueAt(i));
        }
        openedFiles.clear();
    }

    private Size getPageSizeFromPdfFile(PdfiumCore instance, int pageNumber) {
        Size size = null;
        ParcelFileDescriptor fileDescriptor = null;
        try {
            // Uses a temporary document so reading a size does not leave a file open; any failure,
            // including a missing file, yields null and closes the descriptor.
            fileDescriptor = ParcelFileDescriptor.open(getPageFile(pageNumber), ParcelFileDescriptor.MODE_READ_ONLY);
            PdfDocument document = instance.newDocument(fileDescriptor);
            size = instance.getPageSize(document, 0);
            instance.closeDocument(document);
        } catch (Throwable ignore) {
            FileUtils.closeQuietly(fileDescriptor);
        }
        return size;
    }
}
