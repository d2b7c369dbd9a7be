package pdfviewer.listener;

/**
 * Called once the first page part of a loaded document has been rendered.
 */
public interface OnRenderListener {

    /**
     * Called when the document is rendered for the first time.
     *
     * @param nbPages Number of pages in the document.
     */
    void onInitiallyRendered(int nbPages);
}
