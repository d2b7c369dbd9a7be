/*
 * Turns lists of on-screen pages into render requests and keeps their results. loadPages asks the
 * listener to size each page, then queues a whole-page thumbnail and, for visible and cached
 * pages, the grid cells of the page's render range with the rendering executor. Anything already
 * held by the cache manager is not queued again. Finished bitmaps come back through
 * renderingExecutorListener, which stores them in the cache manager and reports them to the
 * listener. recycle flushes the caches, disposes the executor and the file, and leaves pdfFile
 * null, after which page sizes read as zero and no thumbnails are queued.
 */
package pdfviewer.view.helper;

import android.content.Context;
import android.graphics.RectF;

import com.shockwave.pdfium.PdfiumCore;
import com.shockwave.pdfium.util.SizeF;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pdfviewer.exception.PageRenderingException;
import pdfviewer.model.PagePart;
import pdfviewer.model.RenderRange;
import pdfviewer.source.DocumentSource;
import pdfviewer.source.DynamicDocumentObserver;
import pdfviewer.view.PdfViewerSettings;
import pdfviewer.view.adapter.PdfPageDataHolder;

public final class PagesLoader {

    private final CacheManager cacheManager;
    private PdfViewerSettings pdfSettings;
    private PdfFile pdfFile;
    private RenderingExecutor renderingExecutor;

    private final PagesLoaderListener listener;

    /**
     * The whole page, in the same normalized page coordinates that loadCell uses for cells.
     */
    private final RectF thumbnailRect = new RectF(0, 0, 1, 1);

    public interface PagesLoaderListener {
        void onRequestToSetPageSizeFor(PdfPageDataHolder page);

        void onPagePartLoaded(boolean success, PagePart pagePart, Throwable reason);

        void onThumbnailCacheSizeChanged(int cacheSize);

        void onPdfCellCacheSizeChanged(int cacheSize);

        void onOutOfMemoryError(int thumbCache, int cache);

        void onNewPageSourceAvailable(int pageIndex, boolean isPreview);
    }

    public PagesLoader(
            Context context,
            DocumentSource source,
            PdfViewerSettings pdfSettings,
            PagesLoaderListener listener) {
        // dynamicDocumentObserver and renderingExecutorListener are field initializers, which Java
        // runs before this constructor body, so both are already set when they are passed here.
        pdfFile = new PdfFile(new PdfiumCore(context), source, dynamicDocumentObserver);
        this.listener = listener;
        this.pdfSettings = pdfSettings;
        cacheManager = new CacheManager();
        renderingExecutor = new RenderingExecutor(pdfFile, pdfSettings, renderingExecutorListener);
    }

    public void updatePdfSettings(PdfViewerSettings pdfSettings) {
        // Both this loader and the executor take the new settings; loadCell and loadThumbnail read
        // part size, thumbnail quality and bitmap config from them when queuing later tasks.
        this.pdfSettings = pdfSettings;
        this.renderingExecutor.updatePdfSettings(pdfSettings);
    }

    public SizeF getPageSize(int pageIndex) {
        return pdfFile != null ? pdfFile.getPageSize(pageIndex) : new SizeF(0, 0);
    }

    public int getPageCount() {
        // After recycle() pdfFile is null, and no pages are counted.
        return pdfFile != null ? pdfFile.getPagesCount() : 0;
    }

    public void removePageParts(int currentPage) {
        cacheManager.removePageParts(currentPage);
    }

    public void removeThumbnail(int page) {
        cacheManager.removeThumbnail(page);
    }

    public ArrayList<PagePart> getPageParts(int page) {
        return cacheManager.getPageParts(page);
    }

    public PagePart getThumbnail(int page) {
        return cacheManager.getThumbnail(page);
    }

    public PagePart getPagePart(int pageIndex) {
        return cacheManager.getThumbnail(pageIndex);
    }

    public void cacheThumbnail(PagePart part) {
        int cachedThumbnails = cacheManager.cacheThumbnail(part);
        listener.onThumbnailCacheSizeChanged(cachedThumbnails);
    }

    public void cachePart(PagePart part) {
        int cachedCells = cacheManager.cachePart(part);
        listener.onPdfCellCacheSizeChanged(cachedCells);
    }

    public void clearRenderingExecutor() {
        renderingExecutor.clear(false);
    }

    public void clipPageCache(int start, int end) {
        cacheManager.clipActiveCacheTo(start, end);
    }

    public void clipThumbnailCache(int start, int end) {
        cacheManager.clipThumbnailTo(start, end);
    }

    public void clipPageZoomCache(int pageIndex, int cellsNeededOnScreen, boolean discreteZoom) {
        // The number of cells needed on screen is passed as the grid size that clipPageCacheToZoom
        // compares each part against.
        cacheManager.clipPageCacheToZoom(pageIndex, cellsNeededOnScreen, discreteZoom);
    }

    public void flushCache() {
        // Queued work is cleared on the executor before the cached bitmaps are recycled.
        renderingExecutor.clear(true);
        cacheManager.recycle(); // Recycle the bitmaps
    }

    public void recycle() {
        flushCache();
        renderingExecutor.dispose();
        if (pdfFile != null) {
            pdfFile.dispose();
            pdfFile = null;
        }
    }

    public void loadPages(
            List<PdfPageDataHolder> invisiblePages,
            List<PdfPageDataHolder> visiblePages,
            List<PdfPageDataHolder> cachedPages) {
        // Holds the page indices already handled in this call, so a page that appears in more than
        // one list is sized and queued only once, and the earliest list wins.
        Set<Integer> loaded = new HashSet<>();

        // load visible pages
        for (PdfPageDataHolder pdfPageDataHolder : visiblePages) {
            listener.onRequestToSetPageSizeFor(pdfPageDataHolder);
            loadThumbnail(pdfPageDataHolder.getPdfPageIndex(), pdfPageDataHolder.getScreenAdjustedPageSize());
            loadPage(pdfPageDataHolder);
            loaded.add(pdfPageDataHolder.getPdfPageIndex());
        }

        // load cached pages
        if (cachedPages != null) {
            // cachedPages may be null, in which case this step is skipped.
            for (PdfPageDataHolder pdfPageDataHolder : cachedPages) {
                if (!loaded.contains(pdfPageDataHolder.getPdfPageIndex())) {
                    listener.onRequestToSetPageSizeFor(pdfPageDataHolder);
                    loadThumbnail(pdfPageDataHolder.getPdfPageIndex(), pdfPageDataHolder.getScreenAdjustedPageSize());
                    loadPage(pdfPageDataHolder);
                    loaded.add(pdfPageDataHolder.getPdfPageIndex());
                }
            }
        }

        // load rest of the pages
        for (PdfPageDataHolder pdfPageDataHolder : invisiblePages) {
            // Pages that are neither visible nor cached get only a size request and a thumbnail,
            // never grid cells.
            if (!loaded.contains(pdfPageDataHolder.getPdfPageIndex())) {
                listener.onRequestToSetPageSizeFor(pdfPageDataHolder);
                loadThumbnail(pdfPageDataHolder.getPdfPageIndex(), pdfPageDataHolder.getScreenAdjustedPageSize());
            }
        }
    }

    /**
     * Each pass of the loop queues the remaining top row from left to right, then the remaining
     * left column from top to bottom, then shrinks the range from the top and the left. For rows
     * 0..1 and columns 0..2 the order is (0,0), (0,1), (0,2), (1,0), then (1,1), (1,2). After that
     * top is 2, the loop stops, and every cell has been queued once.
     */
    private void loadPage(PdfPageDataHolder page) {
        RenderRange renderRange = page.getRenderRange();

        int left = renderRange.getLeftRenderColumnIndex();
        int top = renderRange.getTopRenderRowIndex();
        int right = renderRange.getRightRenderColumnIndex();
        int bottom = renderRange.getBottomRenderRowIndex();

        int cellIndex = 1;

        // walks the range in L-shaped layers starting at the top-left corner
        while (top <= bottom && left <= right) {
            // top
            for (int i = left; i <= right; i++) {
                loadCell(renderRange, top, i, cellIndex);
                cellIndex++;
            }
            top++;

            // left
            for (int i = top; i <= bottom; i++) {
                loadCell(renderRange, i, left, cellIndex);
                cellIndex++;
            }
            left++;
        }
    }

    private void loadCell(RenderRange renderRange, int row, int col, int cellIndex) {
        float width = renderRange.getNormalizedCellWidth();
        float height = renderRange.getNormalizedCellHeight();

        // Cell bounds are in page-relative units: with normalized width 0.25 and height 0.5, row 1
        // and column 2 give the rectangle from 0.5, 0.5 to 0.75, 1.0.
        float pageRelativeX = width * col;
        float pageRelativeY = height * row;

        RectF cellPdfRectRelative = new RectF(
                pageRelativeX,
                pageRelativeY,
                pageRelativeX + width,
                pageRelativeY + height);
        // Cells already cached for this page and rectangle are skipped. Each queued cell renders
        // at partSize by partSize pixels, and its last argument adds cellIndex to the current
        // time, so cells queued within the same millisecond still get distinct values in walk
        // order.
        if (!cacheManager.containsPagePart(renderRange.getPageIndex(), cellPdfRectRelative)) {

            renderingExecutor.addRenderingTask(
                    renderRange.getPageIndex(),
                    pdfSettings.partSize,
                    pdfSettings.partSize,
                    cellPdfRectRelative,
                    false,
                    pdfSettings.bitmapConfig,
                    renderRange.getTotalNbCellsToRender(),
                    renderRange.getTotalNbCells(),
                    System.currentTimeMillis() + cellIndex);
        }
    }

    private void loadThumbnail(int pageIndex, SizeF pageSize) {
        if (pdfFile != null) {
            // The thumbnail size is the screen-adjusted page size scaled by thumbQuality, so 1080
            // by 1400 at quality 0.3 gives 324 by 420.
            float width = pageSize.getWidth() * pdfSettings.thumbQuality;
            float height = pageSize.getHeight() * pdfSettings.thumbQuality;
            if (!cacheManager.containsThumbnail(pageIndex)) {
                // A thumbnail is a single task covering the whole page, so both cell counts passed
                // are 1.
                renderingExecutor.addRenderingTask(
                        pageIndex,
                        width,
                        height,
                        thumbnailRect,
                        true,
                        pdfSettings.bitmapConfig,
                        1,
                        1,
                        System.currentTimeMillis());
            }
        }
    }

    RenderingExecutor.RenderingExecutorListener renderingExecutorListener
            = new RenderingExecutor.RenderingExecutorListener() {

        @Override
        public void onBitmapRendered(PagePart part) {
            // Thumbnails and cells go to different caches, and the listener hears the new cache
            // size before it is told that the part loaded.
            if (part.thumbnail) {
                cacheThumbnail(part);
            } else {
                cachePart(part);
            }
            listener.onPagePartLoaded(true, part, null);
        }

        @Override
        public void onPageError(PageRenderingException ex) {
            // A failed render is reported with a placeholder part that carries only the page from
            // the exception, and with the exception's cause rather than the exception itself.
            listener.onPagePartLoaded(
                    false, new PagePart(ex.getPage(), null, null, false, 0,0), ex.getCause());
        }

        @Override
        public void onOutOfMemory() {
            listener.onOutOfMemoryError(
                    cacheManager.getThumbCacheSize(),
                    cacheManager.getPdfCellsCacheSize());
        }
    };

    /**
     * Full page sources report isPreview false and thumbnails report true, both through the same
     * listener call.
     */
    DynamicDocumentObserver dynamicDocumentObserver = new DynamicDocumentObserver() {
        @Override
        public void onPageSourceBecameAvailable(int page) {
            listener.onNewPageSourceAvailable(page, false);
        }

        @Override
        public void onPageThumbnailBecameAvailable(int page) {
            listener.onNewPageSourceAvailable(page, true);
        }
    };
}
