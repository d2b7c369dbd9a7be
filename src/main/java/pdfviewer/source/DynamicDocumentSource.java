package pdfviewer.source;

/**
 * A source whose pages become available over time and which tells observers when they do.
 */
public interface DynamicDocumentSource {
    /**
     * Registers the observer for page and preview events.
     */
    void observe(DynamicDocumentObserver observer);

    /**
     * Ends what observe started for that observer.
     */
    void stopObserving(DynamicDocumentObserver observer);
}
