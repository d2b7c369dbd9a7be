package pdfviewer.source;

/**
 * Told by a {@link DynamicDocumentSource} when a page file or a page preview becomes available.
 */
public interface DynamicDocumentObserver {
    /**
     * The file of this page can now be read.
     */
    void onPageSourceBecameAvailable(int page);

    /**
     * A preview of this page can now be shown.
     */
    void onPageThumbnailBecameAvailable(int page);
}
