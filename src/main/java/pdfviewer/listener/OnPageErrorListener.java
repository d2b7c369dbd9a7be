package pdfviewer.listener;

/**
 * Called when a page could not be loaded or rendered.
 */
public interface OnPageErrorListener {

    /**
     * Called if an error occurred while loading a page.
     *
     * @param page Index of the page that failed.
     * @param t    The cause of the failure.
     */
    void onPageError(int page, Throwable t);
}
