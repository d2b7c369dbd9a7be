package pdfviewer.listener;

import android.graphics.RectF;

import java.util.List;

import pdfviewer.view.adapter.PdfPageDataHolder;

/**
 * The pages in view after the visible area changed, one part per page.
 */
public class VisibleAreaChangedEvent {
    private final List<VisiblePart> visibleParts;

    public VisibleAreaChangedEvent(List<VisiblePart> visibleParts) {
        // The list is stored as given, not copied, so later changes the creator makes to it show
        // through.
        this.visibleParts = visibleParts;
    }

    public List<VisiblePart> getVisibleParts() {
        return visibleParts;
    }

    /**
     * How much of one page is in view. The figures are copied from the holder when the part is
     * created, so later changes to the holder do not show here.
     */
    public static class VisiblePart {
        private final int pdfPageIndex;
        private final float visibleAreaPercentage;
        private final float viewContainsPagePercentage;
        private final RectF visibleAreaNormalized;

        public VisiblePart(PdfPageDataHolder holder) {
            this.pdfPageIndex = holder.getPdfPageIndex();
            this.visibleAreaPercentage = holder.getVisibleAreaPercentage();
            this.viewContainsPagePercentage = holder.getViewContainsPagePercentage();
            // A new RectF, so later changes to the holder's rectangle do not reach this part.
            this.visibleAreaNormalized = new RectF(holder.getVisibleAreaNormalized());
        }

        public int getPdfPageIndex() {
            return pdfPageIndex;
        }

        /**
         * Share of the page that is visible, from 0 to 1.
         */
        public float getVisibleAreaPercentage() {
            return visibleAreaPercentage;
        }

        /**
         * Share of the view taken by this page, from 0 to 1.
         */
        public float getViewContainsPagePercentage() {
            return viewContainsPagePercentage;
        }

        /**
         * Visible area as fractions of the page.
         */
        public RectF getVisibleAreaNormalized() {
            // Returns the part's own RectF, so a caller that changes it changes this part.
            return visibleAreaNormalized;
        }

        /**
         * True when some of the page is visible and it takes some of the view.
         */
        public boolean isVisible() {
            // Both shares must be strictly above 0. A page that is 30% visible but takes 0 of the
            // view counts as not visible.
            return visibleAreaPercentage > 0 && viewContainsPagePercentage > 0;
        }
    }
}
