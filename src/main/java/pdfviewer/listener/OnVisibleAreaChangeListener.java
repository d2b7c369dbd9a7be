package pdfviewer.listener;

/**
 * Called when the visible area of the current pages changes.
 */
public interface OnVisibleAreaChangeListener {

    /**
     * Called when the visible area changed.
     *
     * @param event The pages in view and how much of each is visible.
     */
    void onVisibleAreaChanged(VisibleAreaChangedEvent event);
}
