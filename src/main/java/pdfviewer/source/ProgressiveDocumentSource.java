/*
 * Multi-file source whose page and preview files arrive one at a time while the document is shown.
 * Each arrival stores the file first and then notifies every registered observer, so a callback
 * can already fetch it through getPageFile or getPagePreviewFile.
 */
package pdfviewer.source;

import android.util.SparseArray;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class ProgressiveDocumentSource extends MultiFileDocumentSource implements DynamicDocumentSource {
    private final SparseArray<File> pageFiles = new SparseArray<>();
    private final SparseArray<File> previewFiles = new SparseArray<>();
    /**
     * Kept as a set, so registering the same observer twice still leads to one callback per event.
     */
    private final Set<DynamicDocumentObserver> observers = new HashSet<>();

    public ProgressiveDocumentSource(int pageCount, SparseArray<Double> pageIds) {
        super(pageCount, pageIds);
    }

    public void onPageAvailable(int pageNumber, File file) {
        pageFiles.put(pageNumber, file);
        for (DynamicDocumentObserver observer : observers) {
            observer.onPageSourceBecameAvailable(pageNumber);
        }
    }

    public void onPreviewAvailable(int pageNumber, File previewFile) {
        previewFiles.put(pageNumber, previewFile);
        for (DynamicDocumentObserver observer : observers) {
            observer.onPageThumbnailBecameAvailable(pageNumber);
        }
    }

    public boolean containsPage(int pageNumber) {
        // A page counts as present once its file has been reported, whether or not that file can
        // be opened.
        return pageFiles.get(pageNumber) != null;
    }

    @Override
    public File getPageFile(int pageNumber) {
        return pageFiles.get(pageNumber);
    }

    @Override
    public File getPagePreviewFile(int pageNumber) {
        return previewFiles.get(pageNumber);
    }

    @Override
    public void observe(DynamicDocumentObserver observer) {
        observers.add(observer);
    }

    @Override
    public void stopObserving(DynamicDocumentObserver observer) {
        observers.remove(observer);
    }
}
