/*
 * Serves every page from one PDF file that is opened once. from opens the file, reads the page
 * count and each page's size up front, and hands them to the constructor. Later size lookups read
 * only the stored array and ignore the Pdfium instance passed in. All pages share the one document
 * and the one preview file, and page numbers are used directly as indexes into that document.
 */
package pdfviewer.source;

import android.os.ParcelFileDescriptor;
import android.util.SparseArray;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.shockwave.pdfium.util.Size;

import java.io.File;
import java.io.IOException;

import pdfviewer.util.FileUtils;

public class SingleFileDocumentSource implements DocumentSource {
    private final int pageCount;
    private final SparseArray<Size> pageSizes;
    private final PdfDocument pdfDocument;
    private final File previewFile;

    public static SingleFileDocumentSource from(PdfiumCore core, File file, File previewFile) throws IOException {
        ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        PdfDocument document;
        // If the file cannot be opened at all, open throws before this block and there is no
        // descriptor to close.
        try {
            document = core.newDocument(fileDescriptor);
        } catch (IOException e) {
            // No document holds the descriptor of a file that does not open.
            FileUtils.closeQuietly(fileDescriptor);
            throw e;
        }
        int pageCount = core.getPageCount(document);
        SparseArray<Size> pageSizes = new SparseArray<>();
        for (int pageNumber = 0; pageNumber < pageCount; pageNumber++) {
            Size size = core.getPageSize(document, pageNumber);
            pageSizes.put(pageNumber, size);
        }

        return new SingleFileDocumentSource(pageCount, pageSizes, document, previewFile);
    }

    public SingleFileDocumentSource(int pageCount, SparseArray<Size> pageSizes, PdfDocument pdfDocument, File previewFile) {
        this.pageCount = pageCount;
        this.pageSizes = pageSizes;
        this.pdfDocument = pdfDocument;
        this.previewFile = previewFile;
    }

    @Override
    public int getPageCount() {
        return pageCount;
    }

    @Override
    public Size getPageSize(PdfiumCore instance, int pageNumber) {
        // A page number outside 0 to pageCount - 1 has no entry and gives null.
        return pageSizes.get(pageNumber);
    }

    @Override
    public PdfDocument openPageFile(PdfiumCore instance, int pageNumber) {
        return pdfDocument;
    }

    @Override
    public File getPagePreviewFile(int pageNumber) {
        return previewFile;
    }

    @Override
    public void close(PdfiumCore pdfiumCore) {
        pdfiumCore.closeDocument(pdfDocument);
    }

    @Override
    public Double getPageId(int pageNumber) {
        // Pages of a single file carry no ids, so every page gives null.
        return null;
    }

    @Override
    public int getPageIndex(int pageNumber) {
        return pageNumber;
    }
}
