package pdfviewer.listener;

/**
 * Called only when the loaded page indexes or the page count differ from the last delivered call.
 */
public interface OnPageChangeListener {

    /**
     * Called when page index change.
     *
     * @param pageIndexes All page indexes currently loaded.
     * @param pageCount   All pages count.
     */
    void onPageChanged(Integer[] pageIndexes, int pageCount);
}
