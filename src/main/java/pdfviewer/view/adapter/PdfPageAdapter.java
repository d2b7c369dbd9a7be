/*
 * Feeds a RecyclerView with PDF pages, one page per item, or two per item when the settings turn
 * on dual-page mode. A map from page index to PdfPageDataHolder, rebuilt by setPageCount, is the
 * shared state. onBindViewHolder hands holders from it to the views, and the two mapping methods
 * translate between page indices and adapter positions using the same pairing. Every view created
 * here gets the single pdfPageListener, which forwards drawing, tap and visible-area events to the
 * PdfPageAdapterListener given at construction. getItemCount and getItemViewType read dualPageMode
 * without a null check, so they need non-null settings.
 */
package pdfviewer.view.adapter;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import pdfviewer.view.PdfViewerSettings;

public final class PdfPageAdapter extends RecyclerView.Adapter<PdfPageViewHolder> {

    /**
     * View type ids returned by getItemViewType; onCreateViewHolder builds a PdfPageView for 0 and
     * a PdfDualPageView for anything else.
     */
    private static final int VIEW_TYPE_SINGLE_PAGE = 0;
    private static final int VIEW_TYPE_DUAL_PAGE = 1;

    private PdfViewerSettings pdfViewerSettings;

    /**
     * Keyed by zero-based PDF page index, holding keys 0 to pageCount-1 after setPageCount; its
     * size is the page count used by getItemCount and the mapping methods.
     */
    private final Map<Integer, PdfPageDataHolder> pageDataHolderMap = new HashMap<>();
    private final PdfPageAdapterListener listener;

    public PdfPageAdapter(PdfViewerSettings pdfViewerSettings, PdfPageAdapterListener listener) {
        this.setPdfViewerSettings(pdfViewerSettings);
        this.listener = listener;
    }

    @Override
    public PdfPageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BasePdfPageView pdfPageView;
        if (viewType == VIEW_TYPE_SINGLE_PAGE) {
            pdfPageView = new PdfPageView(parent.getContext(), pdfPageListener, pdfViewerSettings);
        } else {
            pdfPageView = new PdfDualPageView(parent.getContext(), pdfPageListener, pdfViewerSettings);
        }
        // Each page item fills the RecyclerView in both directions.
        pdfPageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new PdfPageViewHolder(pdfPageView);
    }

    @Override
    public void onBindViewHolder(PdfPageViewHolder holder, int position) {
        if (getItemViewType(position) == VIEW_TYPE_SINGLE_PAGE) {
            PdfPageView pdfPageView = (PdfPageView) holder.itemView;
            // A recycled view still holds the holder of the page it showed before, so the listener
            // is told that page is no longer in use by this view before it is rebound.
            if (listener != null && pdfPageView.getPageData() != null) {
                listener.onPdfPageDataBecomeUnused(pdfPageView.getPageData());
            }
            if (pdfViewerSettings != null) {
                pdfPageView.setSettings(pdfViewerSettings.maxZoom, pdfViewerSettings.midZoom, pdfViewerSettings.minZoom, pdfViewerSettings.doubleTapEnabled);
            }
            // A position with no entry yields null, which PdfPageView accepts.
            pdfPageView.setPageData(pageDataHolderMap.get(position));
            pdfPageView.setTag(position);
        } else {
            // Position 0 pairs the absent page -1 with page 0, so page 0 is shown alone on the
            // right. Any other position p shows pages 2p-1 and 2p, so position 2 shows pages 3 and
            // 4. A right page past the end comes back from the map as null.
            int leftPageIndex = position * 2 - 1;
            PdfDualPageView pdfPageView = (PdfDualPageView) holder.itemView;
            if (listener != null) {
                if (pdfPageView.getLeftPageData() != null) {
                    listener.onPdfPageDataBecomeUnused(pdfPageView.getLeftPageData());
                }
                if (pdfPageView.getRightPageData() != null) {
                    listener.onPdfPageDataBecomeUnused(pdfPageView.getRightPageData());
                }
            }
            if (pdfViewerSettings != null) {
                pdfPageView.setSettings(pdfViewerSettings.maxZoom, pdfViewerSettings.midZoom, pdfViewerSettings.minZoom, pdfViewerSettings.doubleTapEnabled);
            }
            pdfPageView.setPageData(
                pageDataHolderMap.get(leftPageIndex),
                pageDataHolderMap.get(leftPageIndex + 1)
            );
            pdfPageView.setTag(position);
        }
    }

    /**
     * Returns null for an index with no holder, such as before setPageCount or beyond the last
     * page.
     */
    public PdfPageDataHolder getPdfPageDataHolderFor(int pdfPageIndex) {
        return pageDataHolderMap.get(pdfPageIndex);
    }

    public void setPdfViewerSettings(PdfViewerSettings pdfViewerSettings) {
        this.pdfViewerSettings = pdfViewerSettings;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on the mode, so all items share one type at a time; changing the
        // mode through setPdfViewerSettings triggers a full rebind.
        return pdfViewerSettings.dualPageMode ? VIEW_TYPE_DUAL_PAGE : VIEW_TYPE_SINGLE_PAGE;
    }

    @Override
    public int getItemCount() {
        if (pdfViewerSettings.dualPageMode) {
            // Page 0 takes an item of its own and the rest go in pairs. With 5 pages this gives
            // 5/2+1 = 3 items: (0), (1,2), (3,4). With 4 pages it also gives 3, and the last item
            // holds only page 3.
            return (pageDataHolderMap.size() / 2) + 1;
        } else {
            return pageDataHolderMap.size();
        }
    }

    public void setPageCount(int pageCount) {
        PdfPageDataHolder pageData;
        // Clearing first drops the holders of an earlier document. The new holders take partSize
        // from the current settings, so settings must be in place before this call.
        pageDataHolderMap.clear();
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            pageData = new PdfPageDataHolder(pageIndex, pdfViewerSettings.partSize);
            pageDataHolderMap.put(pageIndex, pageData);
        }
        notifyDataSetChanged();
    }

    public int mapPdfPageIndexToAdapterIndex(int pdfPageIndex) {
        if (pdfViewerSettings.dualPageMode) {
            // Inverse of the pairing in onBindViewHolder: page 0 gives 0, pages 1 and 2 give 1,
            // and page 3 gives 3/2 + 1 = 2.
            return pdfPageIndex / 2 + (pdfPageIndex % 2);
        } else {
            return pdfPageIndex;
        }
    }

    public int[] mapAdapterIndexToPdfPageIndex(int adapterIndex) {
        if (pdfViewerSettings.dualPageMode) {
            // Item 0 holds only page 0. A later item a holds 2a-1 and 2a while 2a is still a valid
            // page index, and otherwise just 2a-1, so with 4 pages item 2 gives {3}.
            if (adapterIndex == 0) {
                return new int[] {0};
            } else if (adapterIndex * 2 < pageDataHolderMap.size()) {
                return new int[] {
                    adapterIndex * 2 - 1,
                    adapterIndex * 2
                };
            } else {
                return new int[] {adapterIndex * 2 - 1};
            }
        } else {
            return new int[] {adapterIndex};
        }
    }

    /**
     * Shared by every view this adapter creates. onDraw returns the listener's result to the view,
     * while the tap and area callbacks are skipped when the listener is null.
     */
    BasePdfPageView.PdfPageListener pdfPageListener = new BasePdfPageView.PdfPageListener() {
        @Override
        public boolean onDraw(Canvas canvas, PdfPageDataHolder pageDataHolder, float rootViewHeight, float selfViewHeight) {
            return listener.onNeedToDrawOnPage(canvas, pageDataHolder, rootViewHeight, selfViewHeight);
        }
        @Override
        public void onPdfPageTapped(int pdfPageIndex, PointF locationOnPdfPage) {
            if (listener != null) {
                listener.onPdfPageTapped(pdfPageIndex, locationOnPdfPage);
            }
        }
        @Override
        public void onAreaInViewChanged(PdfPageDataHolder... pdfPageDataHolder) {
            if (listener != null) {
                listener.onAreaInViewChanged(pdfPageDataHolder);
            }
        }
        @Override
        public void onRenderRangeChanged(PdfPageDataHolder... pdfPageDataHolder) {
            if (listener != null) {
                listener.onRenderRangeChanged(pdfPageDataHolder);
            }
        }
    };

    /**
     * Callbacks for the adapter's owner. The boolean from onNeedToDrawOnPage becomes the result of
     * the page view's onDraw hook.
     */
    public interface PdfPageAdapterListener {
        void onAreaInViewChanged(PdfPageDataHolder... pdfPageDataHolder);
        void onPdfPageDataBecomeUnused(PdfPageDataHolder pdfPageData);
        void onRenderRangeChanged(PdfPageDataHolder... pdfPageDataHolder);
        void onPdfPageTapped(int pdfPageIndex, PointF locationOnPdfPage);
        boolean onNeedToDrawOnPage(Canvas canvas, PdfPageDataHolder pdfPageDataHolder, float rootViewHeight, float selfViewHeight);
    }

}
