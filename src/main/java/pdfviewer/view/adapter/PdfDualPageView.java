/*
 * Lays out one or two pdf pages on a single canvas and routes drawing, taps and visible-area
 * updates to whichever pages are set. setPageData stores the holders, rebuilds the placeholder
 * child views and picks a layout helper. SimpleAspectRatioHelper is used when the two
 * screen-adjusted sizes match or a page is missing, placing the pages edge to edge.
 * FunkyAspectRatioHelper is used when both exist with different sizes, centring them on the view's
 * middle. The helper's getDualPageSize, reached through getBitmapSize, fills the two placement
 * rects, which updateDrawMatrix later intersects with the visible rect. Helpers use the enclosing
 * view's matrix, listener and placements.
 */
package pdfviewer.view.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import com.shockwave.pdfium.util.SizeF;

import pdfviewer.util.MathUtils;
import pdfviewer.view.PdfViewerSettings;

/**
 * Page view that draws a single page or two pages side by side on one canvas.
 */
public final class PdfDualPageView extends BasePdfPageView {

    /**
     * Either holder may be null, meaning an empty slot that shows an empty placeholder view.
     */
    private PdfPageDataHolder leftPageData;
    private PdfPageDataHolder rightPageData;
    /**
     * The placements are in unscaled layout coordinates and are mutated in place only by a
     * helper's getDualPageSize; until that runs they hold zero rects.
     */
    private RectF leftPagePlacement = new RectF();
    private RectF rightPagePlacement = new RectF();
    /**
     * Placeholder children are shown while their page is not drawn; both are replaced on every
     * setPageData.
     */
    private View leftPlaceholderView;
    private View rightPlaceholderView;
    /**
     * Stays null until setPageData or resetAndInvalidate runs, which is why draw, tap and size
     * paths check it.
     */
    private DualPageViewHelper dualPageViewHelper;

    /**
     * Creates an instance of {@link PdfDualPageView}
     */
    public PdfDualPageView(Context context, BasePdfPageView.PdfPageListener listener, PdfViewerSettings settings) {
        super(context, listener, settings);
    }

    /**
     * Returns data holder for a left page.
     */
    public PdfPageDataHolder getLeftPageData() {
        return leftPageData;
    }

    /**
     * Returns data holder for a right page.
     */
    public PdfPageDataHolder getRightPageData() {
        return rightPageData;
    }

    /**
     * Sets and updates pages data.
     *
     * @param leftPageData  data set for a left page.
     * @param rightPageData data set for a right page.
     */
    public void setPageData(PdfPageDataHolder leftPageData, PdfPageDataHolder rightPageData) {
        // Both holders report to the shared pdfPageDataHolderListener from the base class.
        this.leftPageData = leftPageData;
        this.rightPageData = rightPageData;
        if (leftPageData != null) {
            leftPageData.setListener(pdfPageDataHolderListener);
        }
        if (rightPageData != null) {
            rightPageData.setListener(pdfPageDataHolderListener);
        }
        // Views and helper are set up for the new holders before attacher.update runs last.
        attachViews();
        selectAppropriateDualPageViewHelper();
        attacher.update();
    }

    @Override
    public final void updateDrawMatrix(final Matrix matrix, RectF rectF) {
        super.updateDrawMatrix(matrix, rectF);
        if (dualPageViewHelper == null) {
            // don't calculate on not initialized helper
            return;
        }
        // Each page's visible part is the overlap of the visible rect and its placement; a missing
        // page gets null.
        RectF leftRectF = leftPageData == null ? null :
                MathUtils.getIntersectionArea(rectF, leftPagePlacement);
        RectF rightRectF = rightPageData == null ? null :
                MathUtils.getIntersectionArea(rectF, rightPagePlacement);

        // Two separate ifs are used, so the right page is still updated when the left one changed;
        // the listener then gets one pair of callbacks for the whole update.
        boolean anyChange = false;
        if (leftPageData != null && updatePageVisibleArea(matrix, leftPageData, leftPagePlacement, leftRectF, rightRectF)) {
            anyChange = true;
        }
        if (rightPageData != null && updatePageVisibleArea(matrix, rightPageData, rightPagePlacement, rightRectF, leftRectF)) {
            anyChange = true;
        }
        if (anyChange && listener != null) {
            listener.onRenderRangeChanged(leftPageData, rightPageData);
            listener.onAreaInViewChanged(leftPageData, rightPageData);
        }
    }

    @Override
    protected void drawNormalizedPageGrid(Canvas canvas) {
        // The grid spans each existing page's full area, with width right - left and height bottom
        // - top.
        if (leftPageData != null) {
            drawNormalizedGrid(
                    leftPageData.getFullPageArea().left,
                    leftPageData.getFullPageArea().top,
                    leftPageData.getFullPageArea().right - leftPageData.getFullPageArea().left,
                    leftPageData.getFullPageArea().bottom - leftPageData.getFullPageArea().top,
                    canvas);
        }
        if (rightPageData != null) {
            drawNormalizedGrid(
                    rightPageData.getFullPageArea().left,
                    rightPageData.getFullPageArea().top,
                    rightPageData.getFullPageArea().right - rightPageData.getFullPageArea().left,
                    rightPageData.getFullPageArea().bottom - rightPageData.getFullPageArea().top,
                    canvas);
        }
    }

    private static boolean updatePageVisibleArea(final Matrix matrix, PdfPageDataHolder dataHolder,
                                                 RectF pagePlacement, RectF intersection, RectF otherPageIntersection) {
        // Only the visible-area change decides the return value; the percentage update runs
        // regardless and compares against the other page's intersection when there is one.
        boolean changed = dataHolder.updateVisibleArea(intersection, pagePlacement, matrix);
        if (otherPageIntersection != null) {
            dataHolder.updateViewContainsPagePercentage(intersection, otherPageIntersection);
        } else {
            dataHolder.updateViewContainsPagePercentage(intersection);
        }
        return changed;
    }

    @Override
    public SizeF getBitmapSize() {
        // Reports a zero size until a helper exists.
        return dualPageViewHelper != null ? dualPageViewHelper.getDualPageSize() : new SizeF(0, 0);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children, including placeholders, are drawn first, so the pages drawn by the helper land
        // on top of them.
        super.dispatchDraw(canvas);
        if (dualPageViewHelper != null) {
            dualPageViewHelper.draw(canvas);
        }
    }

    @Override
    public void onPhotoTap(BasePdfPageView viewCallback, float x, float y) {
        // Taps are dropped when there is no listener or no helper yet; x and y are compared with
        // 0.5, so they are treated as fractions of the whole view.
        if (listener != null && dualPageViewHelper != null) {
            dualPageViewHelper.handlePhotoTap(x, y);
        }
    }

    @Override
    protected void resetAndInvalidate() {
        // Page sizes may have changed, so the helper is chosen again before the attacher
        // refreshes.
        selectAppropriateDualPageViewHelper();
        attacher.update();
        invalidate();
    }

    private void selectAppropriateDualPageViewHelper() {
        SizeF leftPageSize = leftPageData == null ? new SizeF(0, 0) :
                leftPageData.getScreenAdjustedPageSize();
        SizeF rightPageSize = rightPageData == null ? new SizeF(0, 0) :
                rightPageData.getScreenAdjustedPageSize();
        // Different sizes only count when both pages exist: 600x800 beside 800x600 picks the funky
        // helper, while a single page, or two pages of the same size, picks the simple one.
        boolean funkyAspectRatio = !leftPageSize.equals(rightPageSize) &&
                leftPageData != null && rightPageData != null;
        if (funkyAspectRatio) {
            // The helper is only replaced when its type must change, because constructing one
            // resets the shared matrix.
            if (!(dualPageViewHelper instanceof FunkyAspectRatioHelper)) {
                dualPageViewHelper = new FunkyAspectRatioHelper();
            }
        } else {
            if (!(dualPageViewHelper instanceof SimpleAspectRatioHelper)) {
                dualPageViewHelper = new SimpleAspectRatioHelper();
            }
        }
    }

    @Override
    public void onPhotoTouchEnded(float scale) {
        if (listener != null) {
            // Only the area-in-view callback fires here, not the render-range one.
            listener.onAreaInViewChanged(leftPageData, rightPageData);
        }
    }

    @Override
    public void onPhotoDragged(float distance) {
        if (listener != null) {
            listener.onAreaInViewChanged(leftPageData, rightPageData);
        }
    }

    @Override
    protected boolean isFunky() {
        // True only while the funky helper is active.
        return dualPageViewHelper instanceof FunkyAspectRatioHelper;
    }

    private void attachViews() {
        // After clearing the children, each slot gets one placeholder: an empty view for a missing
        // page, the loading logo for a present one.
        removeAllViews();
        if (leftPageData == null) {
            leftPlaceholderView = addEmptyView();
        } else {
            leftPlaceholderView = addLogo();
        }
        if (rightPageData == null) {
            rightPlaceholderView = addEmptyView();
        } else {
            rightPlaceholderView = addLogo();
        }
    }

    /**
     * Strategy for sizing, tap mapping and drawing, chosen per page-size combination.
     */
    private interface DualPageViewHelper {

        SizeF getDualPageSize();

        void handlePhotoTap(float x, float y);

        void draw(Canvas canvas);

    }

    private class SimpleAspectRatioHelper implements DualPageViewHelper {

        /**
         * Creating this helper resets the enclosing view's matrix, so switching helpers discards
         * the current draw transform.
         */
        private SimpleAspectRatioHelper() {
            //Initializing matrix
            matrix.reset();
        }

        @Override
        public SizeF getDualPageSize() {
            SizeF leftPageSize = leftPageData == null ? new SizeF(0, 0) :
                    leftPageData.getScreenAdjustedPageSize();
            SizeF rightPageSize = rightPageData == null ? new SizeF(0, 0) :
                    rightPageData.getScreenAdjustedPageSize();

            // The box is the larger width doubled by the larger height; with a left page of
            // 600x800 and no right page, the placements are (0,0,600,800) and (600,0,1200,800),
            // giving a size of 1200x800.
            float height = Math.max(leftPageSize.getHeight(), rightPageSize.getHeight());
            float width = Math.max(leftPageSize.getWidth(), rightPageSize.getWidth());

            leftPagePlacement.set(0, 0, width, height);
            rightPagePlacement.set(width, 0, width * 2, height);
            return new SizeF(width * 2, height);
        }

        @Override
        public void handlePhotoTap(float x, float y) {
            // Each half of the box is rescaled to its own page: a tap at x=0.75 maps to
            // (0.75-0.5)*2 = 0.5 on the right page, y is unchanged, and x exactly 0.5 matches
            // neither branch.
            if (x < 0.5f && leftPageData != null) {
                //tapped in the left area
                listener.onPdfPageTapped(leftPageData.getPdfPageIndex(), new PointF(x * 2, y));
            } else if (x > 0.5f && rightPageData != null) {
                //tapped in the right area
                listener.onPdfPageTapped(rightPageData.getPdfPageIndex(), new PointF((x - 0.5f) * 2, y));
            }
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.save();
            canvas.concat(matrix);
            boolean leftVisible = drawPage(canvas, 0, 0, leftPageData);
            // This is the x offset of the right page: the left page's width, or the right page's
            // own width when the left slot is empty, which matches the right placement's left
            // edge.
            float scale = leftPageData != null ?
                    leftPageData.getScreenAdjustedPageSize().getWidth() :
                    rightPageData != null ?
                            rightPageData.getScreenAdjustedPageSize().getWidth() : 0;
            boolean rightVisible = drawPage(canvas, scale, 0, rightPageData);
            canvas.restore();

            // A placeholder is visible whenever drawPage reports that its page was not drawn.
            setViewVisibility(leftPlaceholderView, !leftVisible);
            setViewVisibility(rightPlaceholderView, !rightVisible);
        }
    }

    private class FunkyAspectRatioHelper implements DualPageViewHelper {

        //we need to save dualPageViewBounds to handle the normalized PointF
        private final RectF dualPageViewBounds = new RectF();

        private FunkyAspectRatioHelper() {
            //Initializing matrix
            matrix.reset();
        }

        @Override
        public SizeF getDualPageSize() {
            // The size here is the view's own size, not the pages' sizes, and both pages are
            // centred against its midpoint.
            SizeF fullSize = new SizeF(getWidth(), getHeight());

            float middleX = fullSize.getWidth() / 2;
            float middleY = fullSize.getHeight() / 2;

            //set the position for the left PDF page, ending at the middle
            {
                boolean leftExist = leftPageData != null;
                SizeF fitSize = leftExist ?
                        leftPageData.getScreenAdjustedPageSize()
                        : new SizeF(0, 0);
                float fitSizeHeightHalf = fitSize.getHeight() / 2;
                // The left page ends at the middle: in a 1000x800 view, a 400x300 left page is
                // placed at (100,250,500,550).
                leftPagePlacement.set(middleX - fitSize.getWidth(), middleY - fitSizeHeightHalf,
                        middleX, middleY + fitSizeHeightHalf);
            }
            //set the position for the right PDF page, starting at the middle
            {
                boolean rightExist = rightPageData != null;
                SizeF fitSize = rightExist ? rightPageData.getScreenAdjustedPageSize()
                        : new SizeF(0, 0);
                float fitSizeHeightHalf = fitSize.getHeight() / 2;
                // The right page starts at the middle: a 300x500 right page in the same view is
                // placed at (500,150,800,650).
                rightPagePlacement.set(middleX, middleY - fitSizeHeightHalf,
                        middleX + fitSize.getWidth(), middleY + fitSizeHeightHalf);
            }

            // The bounds are saved so handlePhotoTap can turn placements into fractions of the
            // view.
            dualPageViewBounds.set(0, 0, fullSize.getWidth(), fullSize.getHeight());
            return fullSize;
        }

        @Override
        public void handlePhotoTap(float x, float y) {
            final PointF normalizedTouchPoint = new PointF(x, y);
            if (x < 0.5f && leftPageData != null) {
                //tapped in the left area
                RectF leftPlacement = new RectF(leftPagePlacement);
                // The placement becomes a fraction of the view, so the fractional tap can be
                // tested against it; taps in the gaps around a page are dropped.
                MathUtils.normalizeRectF(leftPlacement, dualPageViewBounds);
                if (leftPlacement.contains(x, y)) {
                    // The point is then re-expressed as a fraction of the page itself before it is
                    // reported.
                    MathUtils.normalizePoint(normalizedTouchPoint, leftPlacement);
                    listener.onPdfPageTapped(leftPageData.getPdfPageIndex(), normalizedTouchPoint);
                }
            } else if (x > 0.5f && rightPageData != null) {
                //tapped in the right area
                RectF rightPlacement = new RectF(rightPagePlacement);
                // The right side mirrors the left: normalise the placement, test containment, then
                // re-normalise the point.
                MathUtils.normalizeRectF(rightPlacement, dualPageViewBounds);
                if (rightPlacement.contains(x, y)) {
                    MathUtils.normalizePoint(normalizedTouchPoint, rightPlacement);
                    listener.onPdfPageTapped(rightPageData.getPdfPageIndex(), normalizedTouchPoint);
                }
            }
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.save();
            canvas.concat(matrix);
            // Only existing pages are drawn, and only their placeholders have their visibility
            // changed.
            if (leftPageData != null) {
                boolean visible = drawPage(canvas, leftPagePlacement.left, leftPagePlacement.top, leftPageData);
                setViewVisibility(leftPlaceholderView, !visible);
            }
            if (rightPageData != null) {
                boolean visible = drawPage(canvas, rightPagePlacement.left, rightPagePlacement.top, rightPageData);
                setViewVisibility(rightPlaceholderView, !visible);
            }
            canvas.restore();
        }
    }
}
