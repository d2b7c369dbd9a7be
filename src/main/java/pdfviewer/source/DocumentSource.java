/*
 * Contract through which the viewer reads a document's pages: the page count, page ids, page
 * sizes, the Pdfium document holding a page and that page's index in it, preview files, and
 * closing.
 */
package pdfviewer.source;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.shockwave.pdfium.util.Size;

import java.io.File;

public interface DocumentSource {
    int getPageCount();

    Double getPageId(int pageNumber);

    Size getPageSize(PdfiumCore instance, int pageNumber);

    PdfDocument openPageFile(PdfiumCore instance, int pageNumber);

    File getPagePreviewFile(int pageNumber);

    void close(PdfiumCore instance);

    int getPageIndex(int pageNumber);
}
