/*
 * Shows a PDF document as swipeable pages. A ViewPager2 gets its page views from a PdfPageAdapter,
 * and a PagesLoader renders thumbnails and tiled page parts for the pages around the current pager
 * position. load posts the creation of the loader, and until that runnable runs, most handlers
 * return early because pagesLoader is null. When a page is selected, loadPages trims the loader's
 * caches to the current and nearby pages and asks for renders. Loader callbacks are posted to the
 * UI thread and invalidate the page view whose tag is its adapter index. Page views then draw
 * through the adapter listener.
 */
package pdfviewer.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.viewpager2.widget.ViewPager2;

import com.shockwave.pdfium.util.SizeF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimerTask;

import pdfviewer.listener.Callbacks;
import pdfviewer.listener.VisibleAreaChangedEvent;
import pdfviewer.model.PagePart;
import pdfviewer.source.DocumentSource;
import pdfviewer.util.ActionDebouncer;
import pdfviewer.util.FileUtils;
import pdfviewer.view.adapter.BasePdfPageView;
import pdfviewer.view.adapter.PdfPageAdapter;
import pdfviewer.view.adapter.PdfPageDataHolder;
import pdfviewer.view.helper.PagesLoader;

/**
 * Each settings setter rebuilds pdfSettings through its builder. It then pushes the new settings
 * to the adapter, and to the loader if one exists.
 */
public final class PdfViewer extends FrameLayout {
    private static final String TAG = PdfViewer.class.getSimpleName();
    /**
     * Created in init, so it stays null in edit mode.
     */
    public Callbacks callbacks;
    private PdfPageAdapter viewPagerAdapter;
    private ViewPager2 viewPager;
    /**
     * Moves from DEFAULT to LOADED when the posted load runs, and to SHOWN on the first page part
     * that renders successfully. recycle sets it back to DEFAULT.
     */
    private State state;
    private PdfViewerSettings pdfSettings;
    /**
     * Set by jumpTo only while no loader exists. The load runnable and the debug-outline setters
     * jump to it.
     */
    private int defaultPage; //pdf index
    private PagesLoader pagesLoader;
    private DocumentSource currentSource;
    /**
     * Starts true, so a view attached with no source does nothing on attach. load sets it to false
     * and recycle sets it back to true.
     */
    private boolean recycled;
    /**
     * The runnable from the latest load. It is removed on detach and when load is called again.
     */
    private Runnable pendingLoad;
    /**
     * Built from the settings present at construction. Later settings rebuilds do not change its
     * timings.
     */
    private final ActionDebouncer percentageInViewCallbackDebouncer;

    /**
     * Holds -1 when unset. onSizeChanged stores the most visible PDF page here. setDualPageMode
     * uses it instead of recomputing only when it is greater than zero, and then resets it to -1.
     */
    private int onDualPageModeJumpToIndexAfterRotationChange;

    /**
     * Registered on attach and unregistered on detach, so pager events reach the viewer only while
     * it is in a window.
     */
    private ViewPager2.OnPageChangeCallback onPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if(pagesLoader == null) {
                return;
            }
            // An offset of zero means the scroll has come to rest on position. Both neighbours get
            // their zoom reset, so swiping back to them shows them unzoomed.
            if (positionOffset == 0) {
                // Page views are found by a tag equal to their adapter position. A neighbour that
                // has not been created gives null and is skipped.
                View prevPageView = viewPager.findViewWithTag(position - 1);
                View nextPageView = viewPager.findViewWithTag(position + 1);
                if (prevPageView instanceof BasePdfPageView) {
                    ((BasePdfPageView) prevPageView).resetScale();
                }
                if (nextPageView instanceof BasePdfPageView) {
                    ((BasePdfPageView) nextPageView).resetScale();
                }

                canPreload = true;
            }
        }

        @Override
        public void onPageSelected(int position) {
            if(pagesLoader == null) {
                return;
            }
            // Both dual/ continuous modes behave the same way on page select
            int[] pageIndex = viewPagerAdapter.mapAdapterIndexToPdfPageIndex(position);
            PdfPageDataHolder[] dataHolders = new PdfPageDataHolder[pageIndex.length];
            for(int i = 0; i < pageIndex.length; i++) {
                dataHolders[i] = viewPagerAdapter.getPdfPageDataHolderFor(pageIndex[i]);
            }
            callbacks.callOnPageChange(pageIndex, pagesLoader.getPageCount());
            debounceVisibleAreaEvent(dataHolders);

            // Invalidating the new current page and both neighbours makes them redraw.
            // onNeedToDrawOnPage draws tiles only for pages now in view, and thumbnails for the
            // rest.
            View currentPageView = viewPager.findViewWithTag(position);
            View prevPageView = viewPager.findViewWithTag(position - 1);
            View nextPageView = viewPager.findViewWithTag(position + 1);

            if(currentPageView != null) {
                currentPageView.invalidate();
            }
            if(prevPageView != null) {
                prevPageView.invalidate();
            }
            if(nextPageView != null) {
                nextPageView.invalidate();
            }

            // Starts cache trimming and rendering for the new position.
            loadPages(position);
        }
    };

    /**
     * The loader calls these methods. Those that touch views or state are posted to the UI thread.
     * The cache-size ones only log, and they call callbacks directly.
     */
    private PagesLoader.PagesLoaderListener pagesLoaderListener = new PagesLoader.PagesLoaderListener() {

        // -1 means no size has been reported yet, so the first report never matches and is always
        // processed.
        private int lastThumbnailCacheSize = -1;
        // Thumbnail cache sizes above this count produce a debug log on each change of size.
        private int THUMB_CACHE_CALLBACK_LIMIT = 6;
        private int lastPdfCellCacheSize = -1;
        private final int PDF_CACHE_CALLBACK_INTERVAL = 50;

        @Override
        public void onPagePartLoaded(boolean success, PagePart pagePart, Throwable throwable) {
            // Posted because it changes state and invalidates views.
            post(new Runnable() {
                @Override
                public void run() {
                    if(!success) {
                        callbacks.callOnPageError(pagePart.page, throwable);
                        return;
                    }

                    // Only the first successful part after a load finds LOADED, so callOnRender
                    // fires once per load.
                    if (state == State.LOADED) {
                        state = State.SHOWN;
                        callbacks.callOnRender(pagesLoader.getPageCount());
                    }

                    if(pagesLoader != null) {
                        // The part's PDF page is mapped to its adapter index. In dual mode that is
                        // the shared position of its spread, and that page view is redrawn.
                        int adapterIndex = viewPagerAdapter.mapPdfPageIndexToAdapterIndex(pagePart.page);
                        View view = viewPager.findViewWithTag(adapterIndex);
                        if (view != null) {
                            view.invalidate();
                        }
                    }
                }
            });
        }

        @Override
        public void onNewPageSourceAvailable(int page, boolean isPreview) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Sources for pages that are not at the current position are ignored. Their
                    // views pick up the new source when they are next loaded.
                    if (isPageInView(page)) {
                        reloadCurrentVisiblePages();
                    }
                }
            });
        }

        @Override
        public void onThumbnailCacheSizeChanged(int size) {
            if (size == lastThumbnailCacheSize) {
                return;
            }
            if (size > THUMB_CACHE_CALLBACK_LIMIT) {
                callbacks.receiveDebugLog("THUMB_CACHE_LIMIT", "Size of " + size + " exceeds expected limit of " + THUMB_CACHE_CALLBACK_LIMIT);
            }
            lastThumbnailCacheSize = size;
        }

        @Override
        public void onPdfCellCacheSizeChanged(int size) {
            if (size == lastPdfCellCacheSize) {
                return;
            }
            // Sizes are grouped into buckets of 50, and a log is written only when the bucket
            // changes. For example, a last size of 48 is bucket 0 and a new size of 103 is bucket
            // 2, so it logs an increase with "[100, 150[". The first report compares against
            // bucket -1, so any size logs an increase.
            final int lastPdfCellCacheRange = lastPdfCellCacheSize < 0 ? -1 : lastPdfCellCacheSize / PDF_CACHE_CALLBACK_INTERVAL;
            final int currentPdfCellCacheRange = size / PDF_CACHE_CALLBACK_INTERVAL;
            final String currentPdfCellCacheRangeString = "[" + currentPdfCellCacheRange * PDF_CACHE_CALLBACK_INTERVAL + ", " + (currentPdfCellCacheRange + 1) * PDF_CACHE_CALLBACK_INTERVAL + "[";

            if (currentPdfCellCacheRange > lastPdfCellCacheRange) {
                callbacks.receiveDebugLog("PDF_CACHE_INCREASE", currentPdfCellCacheRangeString);
            } else if (currentPdfCellCacheRange < lastPdfCellCacheRange) {
                callbacks.receiveDebugLog("PDF_CACHE_DECREASE", currentPdfCellCacheRangeString);

            }
            lastPdfCellCacheSize = size;
        }

        @Override
        public void onOutOfMemoryError(int thumbCacheSize, int pdfCellCacheSize) {
            callbacks.receiveDebugLog("RENDERING_OUT_OF_MEMORY", "Thumb cache size " + thumbCacheSize + ", PDF cells cache size " + pdfCellCacheSize);
        }

        // The loader asks for a holder's page size to be computed. A null holder is ignored.
        @Override
        public void onRequestToSetPageSizeFor(PdfPageDataHolder dataHolder) {
            if (null == dataHolder) {
                return;
            }
            setPageSizeForPage(dataHolder);
        }
    };

    /**
     * The adapter's page views call these methods to report gestures and changes of zoom or
     * visible area, and to draw their content.
     */
    private PdfPageAdapter.PdfPageAdapterListener pdfPageAdapterListener = new PdfPageAdapter.PdfPageAdapterListener() {

        @Override
        public void onAreaInViewChanged(PdfPageDataHolder... dataHolders) {
            if(pagesLoader == null) {
                return;
            }

            // Forwarded only when the holders cover every PDF page at the current pager position.
            // Extra holders do not matter.
            if(isEventForCurrentPages(dataHolders)) {
                debounceVisibleAreaEvent(dataHolders);
            }
        }

        @Override
        public void onRenderRangeChanged(PdfPageDataHolder... dataHolders) {
            if(pagesLoader == null) {
                return;
            }
            if(isEventForCurrentPages(dataHolders)) {
                reloadCurrentVisiblePages();
            }
        }


        @Override
        public boolean onNeedToDrawOnPage(Canvas canvas, PdfPageDataHolder dataHolder, float targetX, float targetY) {
            // Draws the cached thumbnail first, then the rendered tiles over it. The return value
            // only says whether a thumbnail was drawn, not whether any tiles were.
            int pageIndex = dataHolder.getPdfPageIndex();
            int totalNumberOfCells = dataHolder.getTotalNbCellsInGrid();
            SizeF screenAdjustedPageSize = dataHolder.getScreenAdjustedPageSize();

            PagePart thumbnailCache = pagesLoader.getThumbnail(pageIndex);
            boolean thumbnailDrawn = false;
            if (null != thumbnailCache) {
                drawPagePart(canvas, thumbnailCache, targetX, targetY, screenAdjustedPageSize, dataHolder.getVisibleArea());
                thumbnailDrawn = true;
            }

            // Pages not at the current position get the thumbnail only.
            if (!isPageInView(pageIndex)) {
                return thumbnailDrawn;
            }

            List<PagePart> pageParts = pagesLoader.getPageParts(pageIndex);
            Collections.sort(pageParts, new Comparator<PagePart>() {
                // Items should be sorted from smallest gridSize to largest,
                // because larger renditions should be drawn over smaller ones.
                @Override
                public int compare(PagePart part1, PagePart part2) {
                    return Float.compare(part1.gridSize, part2.gridSize);
                }
            });

            // At zoom level one, tiles are drawn only once every cell of the screen-size grid is
            // cached. For example, with a 4-cell grid and 3 cells cached, it returns after the
            // thumbnail so no half-tiled page shows.
            if (dataHolder.isZoomLevelOne()) {
                int nbCellsForScreenSize = 0;
                for(PagePart part : pageParts) {
                    if (part.gridSize == totalNumberOfCells) {
                        nbCellsForScreenSize++;
                    }
                }
                if (nbCellsForScreenSize != totalNumberOfCells) {
                    return thumbnailDrawn;
                }
            }

            // Counts the screen-size cells again while drawing. Only parts whose page-relative
            // bounds meet the normalized visible area are drawn.
            int nbCellsForScreenSize = 0;
            for(PagePart part : pageParts) {
                if (part.gridSize == totalNumberOfCells) {
                    nbCellsForScreenSize++;
                }

                if(part.pageRelativeBounds.intersects(dataHolder.getVisibleAreaNormalized().left, dataHolder.getVisibleAreaNormalized().top, dataHolder.getVisibleAreaNormalized().right, dataHolder.getVisibleAreaNormalized().bottom)) {
                    drawPagePart(canvas, part, targetX, targetY, screenAdjustedPageSize, dataHolder.getVisibleArea());
                }
            }

            // When every screen-size cell to render is present, the page's zoom cache is clipped
            // to that grid size.
            if (nbCellsForScreenSize == dataHolder.getTotalNbCellsToRender()) {
                pagesLoader.clipPageZoomCache(dataHolder.getPdfPageIndex(), totalNumberOfCells, true);
            }

            return thumbnailDrawn;
        }

        @Override
        public void onPdfPageDataBecomeUnused(PdfPageDataHolder dataHolder) {
            // Called when a page's holder is no longer used. The page's tiles and thumbnail are
            // dropped from the loader.
            int pageIndex = dataHolder.getPdfPageIndex();
            pagesLoader.removePageParts(pageIndex);
            pagesLoader.removeThumbnail(pageIndex);
        }

        @Override
        public void onPdfPageTapped(int pageIndex, PointF tappedInPageCoordinates) {
            callbacks.callOnPageTap(pageIndex, tappedInPageCoordinates);
        }
    };

    /**
     * Each constructor builds default settings and the debouncer before init, because init hands
     * pdfSettings to the new adapter.
     */
    public PdfViewer(Context context) {
        super(context);
        pdfSettings = new PdfViewerSettings.Builder().build();
        percentageInViewCallbackDebouncer = new ActionDebouncer(pdfSettings.areaInViewDebounceTimeMillis,
            pdfSettings.areaInViewDeadManTimeMillis, "percentageInViewDebounce");
        init(context);
    }

    public PdfViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        pdfSettings = new PdfViewerSettings.Builder().build();
        percentageInViewCallbackDebouncer = new ActionDebouncer(pdfSettings.areaInViewDebounceTimeMillis,
            pdfSettings.areaInViewDeadManTimeMillis, "percentageInViewDebounce");
        init(context);
    }

    public PdfViewer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        pdfSettings = new PdfViewerSettings.Builder().build();
        percentageInViewCallbackDebouncer = new ActionDebouncer(pdfSettings.areaInViewDebounceTimeMillis,
            pdfSettings.areaInViewDeadManTimeMillis, "percentageInViewDebounce");
        init(context);
    }

    /**
     * recycled starts true, so onAttachedToWindow reloads only after load has stored a source.
     */
    private void init(Context context) {
        state = State.DEFAULT;
        defaultPage = 0;
        recycled = true;

        onDualPageModeJumpToIndexAfterRotationChange = -1;

        // In a layout editor preview the pager, adapter and callbacks are not created.
        if(isInEditMode()) {
            return;
        }

        callbacks = new Callbacks();

        viewPager = new ViewPager2(context);
        viewPagerAdapter = new PdfPageAdapter(pdfSettings, pdfPageAdapterListener);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        viewPager.setAdapter(viewPagerAdapter);
        // loadPages reads this limit as the range of surrounding pages whose thumbnails are kept
        // and loaded.
        viewPager.setOffscreenPageLimit(1);
    }

    private boolean canPreload;

    /**
     * Works out three page groups for the position and trims the caches to them before asking for
     * renders. Surrounding pages lie within the offscreen limit, current pages are at the
     * position, and virtual pages reach one more step out without the current ones.
     */
    private synchronized void loadPages(int position) {
        // Computed before the loader check, so it needs the adapter even when no document is
        // loaded.
        List<PdfPageDataHolder> surroundingPageDataHolders = pagesForViewPagerPosition(position, viewPager.getOffscreenPageLimit());

        if(pagesLoader == null || surroundingPageDataHolders == null || surroundingPageDataHolders.isEmpty()) {
            return;
        }

        // One extra step of virtual pages on API 26 and newer. Older versions get none.
        int additionalPageLimit = 1;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            additionalPageLimit = 0;
        }

        List<PdfPageDataHolder> currentVisibleDataHolders = pagesForViewPagerPosition(position, 0); // only current
        List<PdfPageDataHolder> virtualDataHolders = null;
        int fromIndex = -1;
        int toIndex = -1;
        // fromIndex and toIndex span the current pages and are widened by the virtual pages. For
        // example, single mode at position 5 gives current [5], virtual [4, 6], and a span of 4 to
        // 6.
        if (currentVisibleDataHolders.size() > 0) {
            fromIndex = currentVisibleDataHolders.get(0).getPdfPageIndex();
        }
        if (currentVisibleDataHolders.size() > 0) {
            toIndex = currentVisibleDataHolders.get(currentVisibleDataHolders.size() - 1).getPdfPageIndex();
        }
        if (additionalPageLimit > 0) {
            virtualDataHolders = pagesForViewPagerPosition(position, additionalPageLimit); // current +N
            virtualDataHolders.removeAll(currentVisibleDataHolders); // keep only N
            if (virtualDataHolders.size() > 0) {
                if (virtualDataHolders.get(0).getPdfPageIndex() < fromIndex) {
                    fromIndex = virtualDataHolders.get(0).getPdfPageIndex();
                }
                if (virtualDataHolders.get(virtualDataHolders.size() - 1).getPdfPageIndex() > toIndex) {
                    toIndex = virtualDataHolders.get(virtualDataHolders.size() - 1).getPdfPageIndex();
                }
            }
        }

        // Pending render work for the old position is cleared before new requests are made.
        pagesLoader.clearRenderingExecutor();

        // Both stay -1 when the position has no holders, and then the page cache is not clipped.
        if (fromIndex >= 0 && toIndex >= 0) {
            pagesLoader.clipPageCache(fromIndex, toIndex);
        }
        // Thumbnails are kept for the whole surrounding range, which is wider than the page cache
        // span once the offscreen limit exceeds the virtual step.
        if (surroundingPageDataHolders.size() > 0) {
            pagesLoader.clipThumbnailCache(surroundingPageDataHolders.get(0).getPdfPageIndex(), surroundingPageDataHolders.get(surroundingPageDataHolders.size() - 1).getPdfPageIndex());
        }
        // Current pages clip their zoom cache with false and virtual pages with true.
        // onNeedToDrawOnPage later uses true as well, once a page is fully tiled.
        for (PdfPageDataHolder dataHolder : currentVisibleDataHolders) {
            pagesLoader.clipPageZoomCache(dataHolder.getPdfPageIndex(), dataHolder.getTotalNbCellsInGrid(), false);
        }
        if (virtualDataHolders != null) {
            for (PdfPageDataHolder dataHolder : virtualDataHolders) {
                pagesLoader.clipPageZoomCache(dataHolder.getPdfPageIndex(), dataHolder.getTotalNbCellsInGrid(), true);
            }
        }

        pagesLoader.loadPages(surroundingPageDataHolders, currentVisibleDataHolders, virtualDataHolders);
    }

    private void reloadCurrentVisiblePages() {
        loadPages(viewPager.getCurrentItem());
    }

    /**
     * In dual mode each page is sized to half the view width, for example 540 of 1080 pixels.
     * Height is the full view height.
     */
    private void setPageSizeForPage(PdfPageDataHolder dataHolder) {
        SizeF sizeF = pagesLoader.getPageSize(dataHolder.getPdfPageIndex());
        // The last argument is true only for landscape in single page mode.
        int orientation = getResources().getConfiguration().orientation;
        boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        dataHolder.setPageSize(sizeF,
                pdfSettings.dualPageMode? getWidth()/2.0F :getWidth(),
                getHeight(),
                isLandscape && !pdfSettings.dualPageMode);
    }

    /**
     * Indices for which the adapter has no holder are skipped.
     */
    private void setPageSizeForPage(int pageIndex) {
        PdfPageDataHolder dataHolder = viewPagerAdapter.getPdfPageDataHolderFor(pageIndex);
        if (dataHolder != null) {
            setPageSizeForPage(dataHolder);
        }
    }

    /**
     * Returns -1 in dual mode, or when the current position does not hold exactly one page.
     */
    private int getCurrentPageIndex() {
        List<PdfPageDataHolder> pagesInView = getCurrentVisiblePages();
        if(!pdfSettings.dualPageMode && pagesInView.size() == 1) {
            return pagesInView.get(0).getPdfPageIndex();
        }
        return -1;
    }
    /**
     * Both dual getters return -1 outside dual mode. When a spread holds one page, left and right
     * give the same index.
     */
    private int getCurrentLeftPageIndex() {
        List<PdfPageDataHolder> pagesInView = getCurrentVisiblePages();
        if(pdfSettings.dualPageMode && pagesInView.size() >= 1) {
            return pagesInView.get(0).getPdfPageIndex();
        }
        return -1;
    }
    private int getCurrentRightPageIndex() {
        List<PdfPageDataHolder> pagesInView = getCurrentVisiblePages();
        if(pdfSettings.dualPageMode && pagesInView.size() >= 1) {
            return (pagesInView.size() == 1)? pagesInView.get(0).getPdfPageIndex() : pagesInView.get(1).getPdfPageIndex();
        }
        return -1;
    }

    private List<PdfPageDataHolder> getCurrentVisiblePages() {
        return pagesForViewPagerPosition(viewPager.getCurrentItem(), 0);
    }

    /**
     * Maps a pager position to PDF pages, widened by offsetLimit positions on each side. Dual mode
     * spans 2p-1-2k to 2p+2k: position 0 gives -1 to 0, so only page 0, and position 2 with k=1
     * gives pages 1 to 6. Single mode spans p-k to p+k. Indices with no holder, such as negatives,
     * are dropped.
     */
    private List<PdfPageDataHolder> pagesForViewPagerPosition(int position, int offsetLimit) {
        List<PdfPageDataHolder> pagesInView = new ArrayList<>();

        int from, to;
        if(pdfSettings.dualPageMode) {
            from = 2 *position - 1 - 2*offsetLimit;
        } else {
            from = position - offsetLimit;
        }

        if(pdfSettings.dualPageMode) {
            to = 2* position + 2* offsetLimit;
        } else {
            to = position + offsetLimit;
        }

        for(int i = from; i <= to; i++) {
            PdfPageDataHolder dataHolder = viewPagerAdapter.getPdfPageDataHolderFor(i);
            if (dataHolder != null) {
                pagesInView.add(dataHolder);
            }
        }

        return pagesInView;
    }


    /**
     * The debounced task runs on a timer thread, so the report is posted back to the UI thread.
     */
    private void debounceVisibleAreaEvent(final PdfPageDataHolder ... dataHolders) {
        percentageInViewCallbackDebouncer.debounceAction(new TimerTask() {
            @Override
            public void run() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        reportVisibleAreaChangedEvent(dataHolders);
                    }
                });
            }
        });
    }

    /**
     * Null holders and parts that are not visible are left out, so the event can carry an empty
     * list.
     */
    private void reportVisibleAreaChangedEvent(final PdfPageDataHolder ... dataHolders) {
        List<VisibleAreaChangedEvent.VisiblePart> visibleParts = new ArrayList<VisibleAreaChangedEvent.VisiblePart>();
        for (int i = 0; i < dataHolders.length; i++) {
            if(dataHolders[i] != null) {
                VisibleAreaChangedEvent.VisiblePart visiblePart = dataHolders[i].getVisiblePart();
                if( visiblePart.isVisible() ) {
                    visibleParts.add(visiblePart);
                }
            }
        }
        callbacks.callOnVisibleAreaChanged(new VisibleAreaChangedEvent(visibleParts));
    }

    /**
     * True only if every PDF page at the current position is among the holders. A position that
     * maps to no pages gives true.
     */
    private boolean isEventForCurrentPages(PdfPageDataHolder... dataHolders) {
        int[] currentPages = viewPagerAdapter.mapAdapterIndexToPdfPageIndex(viewPager.getCurrentItem());

        for (int currentPage : currentPages) {
            boolean pageFound = false;

            for (PdfPageDataHolder dataHolder : dataHolders) {
                if (dataHolder != null && currentPage == dataHolder.getPdfPageIndex()) {
                    pageFound = true;
                    break;
                }
            }

            if (!pageFound) {
                return false;
            }
        }

        return true;
    }

    private boolean isPageInView(int pdfPageIndex) {
        int[] currentPages = viewPagerAdapter.mapAdapterIndexToPdfPageIndex(viewPager.getCurrentItem());

        boolean pageIsInView = false;
        for (int currentPage : currentPages) {
            if (currentPage == pdfPageIndex) {
                pageIsInView = true;
                break;
            }
        }

        return pageIsInView;
    }

    /**
     * currentSource is kept so that onAttachedToWindow can load it again. The pagesLoader
     * reference itself is not cleared.
     */
    private void recycle() {
        if(pagesLoader != null) {
            pagesLoader.recycle();
        }
        recycled = true;
        state = State.DEFAULT;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered while attached, as onDetachedFromWindow unregisters it. A document whose
        // loader was recycled on detach is loaded again.
        viewPager.registerOnPageChangeCallback(onPageChangeCallback);
        if (recycled && currentSource != null) {
            load(currentSource);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The loader and caches are released on detach, and a load not yet run is dropped; both
        // come back on attach.
        removeCallbacks(pendingLoad);
        recycle();
        viewPager.unregisterOnPageChangeCallback(onPageChangeCallback);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The page sizes depend on the view's width and height, so every page is resized and the
        // pager is rebuilt at the page that was most visible before.
        if (isInEditMode() || pagesLoader == null) {
            return;
        }

        // jump to the current position so we keep the same view
        // when recalculation of the dimensions takes place:
        int whenDoneJumpToPdfPageIndex = getCurrentMostVisiblePage();
        // Stored so that a following setDualPageMode call, as happens after a rotation, jumps to
        // this page instead of one read from the resized pager.
        onDualPageModeJumpToIndexAfterRotationChange = whenDoneJumpToPdfPageIndex;
        updateAllPageSizes();
        jumpTo(whenDoneJumpToPdfPageIndex);
    }

    /**
     * A part's bounds are fractions of the page, scaled by the screen-adjusted size and offset by
     * the target. For example, bounds (0.5, 0.25, 1.0, 0.5) on a 1000x1400 page at (0, 0) give a
     * destination of (500, 350, 1000, 700). The whole bitmap is stretched into it.
     */
    protected final void drawPagePart(Canvas canvas, PagePart part, float parentTargetX, float parentTargetY, SizeF screenAdjustedPageSize, RectF visibleArea) {
        if (canvas == null || part == null || screenAdjustedPageSize == null) {
            return;
        }

        Rect src = new Rect(0,0, 0,0);
        RectF dst = new RectF(0,0, 0,0);

        RectF bounds = part.pageRelativeBounds;
        Bitmap loadedBitmap = part.renderedBitmap;

        // A recycled bitmap cannot be drawn, so it is logged and the part is skipped.
        if (loadedBitmap.isRecycled()) {
            Log.e(BasePdfPageView.class.getSimpleName(),
                "Trying to use recycled bitmap! PagePart from page: " + part.page);
            return;
        }

        float targetX = parentTargetX + bounds.left * screenAdjustedPageSize.getWidth();
        float targetY = parentTargetY + bounds.top * screenAdjustedPageSize.getHeight();
        float targetWidth = bounds.width() * screenAdjustedPageSize.getWidth();
        float targetHeight = bounds.height() * screenAdjustedPageSize.getHeight();

        src.set(0, 0, loadedBitmap.getWidth(), loadedBitmap.getHeight());
        dst.set(targetX, targetY, targetX + targetWidth, targetY + targetHeight);

        // Filtering and anti-aliasing smooth the bitmap where its pixel size differs from the
        // destination.
        Paint bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);

        canvas.drawBitmap(loadedBitmap, src, dst, bitmapPaint);

        if (pdfSettings.showDebugOutlines) {
            // outline the visible area
            Paint testPaint = new Paint();
            testPaint.setStyle(Paint.Style.STROKE);
            int testPaintLineWidth = 2;
            // The outline is inset by its stroke width, and its colour alternates with page parity
            // so neighbouring pages can be told apart.
            testPaint.setColor((part.page % 2 == 0) ? Color.BLUE : Color.CYAN);
            testPaint.setStrokeWidth(testPaintLineWidth);

            float padding = 0;
            canvas.drawRect(visibleArea.left + testPaintLineWidth + padding, visibleArea.top + testPaintLineWidth + padding, visibleArea.right - testPaintLineWidth - padding, visibleArea.bottom - testPaintLineWidth - padding, testPaint);
        }
    }

    /**
     * In dual mode it returns whichever page of the spread shows the larger share of its area,
     * with ties going to the left page. In single mode it returns -1 unless exactly one page is
     * current.
     */
    private int getCurrentMostVisiblePage() {
        if(this.pdfSettings.dualPageMode) {
            int leftPageIndex = getCurrentLeftPageIndex();
            int rightPageIndex = getCurrentRightPageIndex();
            if( leftPageIndex >= 0 && rightPageIndex >= 0) {
                float leftPercentage = viewPagerAdapter.getPdfPageDataHolderFor(leftPageIndex).getVisibleAreaPercentage();
                float rightPercentage = viewPagerAdapter.getPdfPageDataHolderFor(rightPageIndex).getVisibleAreaPercentage();

                return leftPercentage >= rightPercentage? leftPageIndex : rightPageIndex;
            } else if(leftPageIndex >= 0) {
                return leftPageIndex;
            } else {
                return rightPageIndex;
            }
        }  else {
            return getCurrentPageIndex();
        }
    }

    private void updateAllPageSizes() {
        if(pagesLoader == null) {
            return;
        }

        // Covers every page of the document, not just the loaded ones. Pages without a holder are
        // skipped inside setPageSizeForPage.
        for(int pageIndex = 0; pageIndex < pagesLoader.getPageCount(); pageIndex++) {
            setPageSizeForPage(pageIndex);
        }
    }

    /**
     * A loader that is still live is recycled first, so only one loader exists at a time.
     */
    public void load(final DocumentSource documentSource) {
        if (!recycled) {
            recycle();
        }

        recycled = false;
        currentSource = documentSource;

        // The loader is created in a posted runnable, after the view is attached and laid out.
        // Until then pagesLoader is null and most handlers return early. An earlier load whose
        // runnable has not run yet is dropped, so its loader is never made.
        removeCallbacks(pendingLoad);
        post(pendingLoad = new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread after layout. The adapter gets the page count before
                // jumpTo, and defaultPage is where the pager lands.
                state = State.LOADED;

                pagesLoader = new PagesLoader(getContext(), documentSource, pdfSettings, pagesLoaderListener);
                viewPagerAdapter.setPageCount(pagesLoader.getPageCount());

                jumpTo(defaultPage);
            }
        });
    }

    /**
     * Asking for the current mode does nothing.
     */
    public void setDualPageMode(boolean dualMode) {
        if(dualMode == pdfSettings.dualPageMode) {
            return;
        }

        // jump to the current position so we keep the same view
        // when recalculation of the dimensions takes place:
        int whenDoneJumpToPdfPageIndex = onDualPageModeJumpToIndexAfterRotationChange;
        // A page saved by onSizeChanged is used once and then cleared. Otherwise the most visible
        // page is read now, before the mode changes the page-to-position mapping.
        if(onDualPageModeJumpToIndexAfterRotationChange > 0) {
            onDualPageModeJumpToIndexAfterRotationChange = -1;
        } else {
            whenDoneJumpToPdfPageIndex = getCurrentMostVisiblePage();
        }

        // The loader sees the new mode only if one exists. The adapter always does.
        pdfSettings = pdfSettings.toBuilder().withDualPageMode(dualMode).build();
        if(null != pagesLoader) {
            pagesLoader.updatePdfSettings(pdfSettings);
        }
        viewPagerAdapter.setPdfViewerSettings(pdfSettings);

        // Page widths halve or double with the mode, so every page is resized before the pager is
        // rebuilt.
        updateAllPageSizes();

        jumpTo(whenDoneJumpToPdfPageIndex);
    }

    public void setPlaceholderAbsoluteFilePath(String filePath) {
        Bitmap loadingLogo;
        // An "asset:/" prefix has its 7 characters removed, and the rest is read from the app's
        // assets. For example, "asset:/img/logo.png" reads "img/logo.png". Any other string is
        // read as a file path.
        if (filePath.startsWith("asset:/")) {
            loadingLogo = FileUtils.getBitmapFromAsset(getContext(), filePath.substring(7));
        } else {
            loadingLogo = FileUtils.bitmapFromFile(filePath);
        }

        pdfSettings = pdfSettings.toBuilder().withLoadingLogo(loadingLogo).build();
        // The old logo is not recycled: page views made before may still show it.
        viewPagerAdapter.setPdfViewerSettings(pdfSettings);
    }

    /**
     * Only the adapter's page views use this setting, so the loader is not updated.
     */
    public void setDoubleTapEnabled(boolean enabled) {
        if(enabled == pdfSettings.doubleTapEnabled) {
            return;
        }

        pdfSettings = pdfSettings.toBuilder().withDoubleTapEnabled(enabled).build();
        viewPagerAdapter.setPdfViewerSettings(pdfSettings);
    }

    public void setShowDebugOutlines(boolean showDebug) {
        if(showDebug == pdfSettings.showDebugOutlines) {
            return;
        }

        pdfSettings = pdfSettings.toBuilder().withShowDebugOutlines(showDebug).build();
        // As for the grid: the adapter gets the settings even before a load.
        viewPagerAdapter.setPdfViewerSettings(pdfSettings);
        // The caches are flushed so that parts render again under the new settings. The pager is
        // then reset to defaultPage, which is the page stored before the load, or 0.
        if(null !=  pagesLoader ) {
            pagesLoader.updatePdfSettings(pdfSettings);
            pagesLoader.flushCache();

            jumpTo(defaultPage);
        }
    }
    public void setShowNormalizedGridDebugOutlines(boolean showDebug) {
        if(showDebug == pdfSettings.showNormalizedGridDebugOutlines) {
            return;
        }

        pdfSettings = pdfSettings.toBuilder().withShowNormalizedGridDebugOutlines(showDebug).build();
        // The page views draw the grid from the adapter's settings, so they get it even before a
        // load.
        viewPagerAdapter.setPdfViewerSettings(pdfSettings);
        // Handled the same way as setShowDebugOutlines: the loader's caches are flushed and the
        // pager returns to defaultPage.
        if(null !=  pagesLoader ) {
            pagesLoader.updatePdfSettings(pdfSettings);
            pagesLoader.flushCache();

            jumpTo(defaultPage);
        }
    }

    public void jumpTo(int pdfPageIndex) {
        // Jumps without a scroll animation.
        jumpTo(pdfPageIndex, false);
    }

    public void jumpTo(int pdfPageIndex, boolean isSmoothScroll) {
        if(pagesLoader != null) {
            // Detaching and reattaching the adapter rebuilds all page views before the current
            // item is set.
            int indexToJumpTo = viewPagerAdapter.mapPdfPageIndexToAdapterIndex(pdfPageIndex);
            viewPager.setAdapter(null);
            viewPager.setAdapter(viewPagerAdapter);
            viewPager.setCurrentItem(indexToJumpTo, isSmoothScroll);
        } else if (pdfPageIndex >= 0) {
            defaultPage = pdfPageIndex;
        }
    }

    public Double getPageId(int page) {
        // Uses the stored source, so it still answers after recycle. It returns null before any
        // load.
        if( null != currentSource ) {
            return currentSource.getPageId(page);
        }
        return null;
    }

    /**
     * The lifecycle of a loaded document: DEFAULT before or after a load, LOADED once the loader
     * exists, and SHOWN after the first page part renders.
     */
    private enum State {
        DEFAULT,
        LOADED,
        SHOWN,
        ERROR
    }
}
