package pdfviewer.listener;

/**
 * Called while the pages are being scrolled.
 */
public interface OnPageScrollListener {

    /**
     * Called on every move while scrolling.
     *
     * @param pageIndex      Indexes of the pages being scrolled.
     * @param positionOffset Scroll offset from the current position.
     */
    void onPageScrolled(Integer[] pageIndex, float positionOffset);
}
