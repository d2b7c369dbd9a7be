package pdfviewer.listener;

/**
 * Called once the document is loaded.
 */
public interface OnLoadCompleteListener {

    /**
     * Called when the whole document is loaded.
     *
     * @param nbPages    Number of pages in the document.
     * @param pageWidth  Width of the page.
     * @param pageHeight Height of the page.
     */
    void loadComplete(int nbPages, float pageWidth, float pageHeight);
}
