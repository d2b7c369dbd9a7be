/*
 * Shows a single PDF page as a RecyclerView item, drawing it through the zoom matrix and attacher
 * provided by BasePdfPageView. The PdfPageDataHolder set on each bind decides the attacher's scale
 * mode and the bitmap size. Each draw-matrix update writes the on-screen part of the page back
 * into that holder and, when the visible cells change, reports this to the PdfPageListener. A
 * placeholder view is shown whenever drawing yields no tile.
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
 * Representation of a page of the pdf inside the RecyclerView
 */

public final class PdfPageView extends BasePdfPageView {

    /**
     * Null until the adapter binds a page; getBitmapSize and drawNormalizedPageGrid treat null as
     * no page.
     */
    private PdfPageDataHolder singlePageData;
    private View placeholderView;

    public PdfPageView(Context context, PdfPageListener listener, PdfViewerSettings pdfViewerSettings) {
        super(context, listener, pdfViewerSettings);
        // Placeholder from addLogo, whose visibility dispatchDraw toggles after each draw.
        placeholderView = addLogo();
    }

    public PdfPageDataHolder getPageData() {
        return singlePageData;
    }

    public void setPageData(PdfPageDataHolder pdfPageDataHolder) {
        singlePageData = pdfPageDataHolder;
        if (singlePageData != null) {
            // Registers this view's holder listener so later size changes of the page reach this
            // view.
            singlePageData.setListener(pdfPageDataHolderListener);
            setAttacherScalingMode();
        }
        attacher.update();
    }

    private void setAttacherScalingMode() {
        if (singlePageData != null) {
            if (singlePageData.shouldMaximizeWidth()) {
                attacher.setBaseTransformationScaleTypeMaxWidth();
            } else {
                attacher.setBaseTransformationScaleTypeCenter();
            }
        }
    }

    @Override
    public SizeF getBitmapSize() {
        if (singlePageData == null) {
            return new SizeF(0, 0);
        }
        // we return the page size adjusted to the screen
        return singlePageData.getScreenAdjustedPageSize();
    }

    @Override
    protected void resetAndInvalidate() {
        // Re-reads the holder's maximize-width flag, which setPageSize may have changed, before
        // updating the attacher and redrawing.
        setAttacherScalingMode();
        attacher.update();
        invalidate();
    }

    @Override
    protected void drawNormalizedPageGrid(Canvas canvas) {
        if (singlePageData == null) {
            return;
        }
        drawNormalizedGrid(
            0,
            0,
            singlePageData.getPageWidth(),
            singlePageData.getPageHeight(),
            canvas
        );
    }

    @Override
    protected boolean isFunky() {
        return false;
    }

    @Override
    public final void updateDrawMatrix(Matrix tempMatrix, RectF rectF) {
        super.updateDrawMatrix(tempMatrix, rectF);
        if (listener != null) {
            // The visible rect is intersected with the page's own bounds so only the on-page part
            // counts. With that single area, the contains-percentage becomes 1 when it is
            // non-empty and 0 otherwise.
            RectF pageBound = new RectF(0, 0, singlePageData.getPageWidth(), singlePageData.getPageHeight());
            RectF intersectionArea = MathUtils.getIntersectionArea(rectF, pageBound);
            singlePageData.updateViewContainsPagePercentage(intersectionArea);
            // Both callbacks fire only when the render range changed, not on every matrix update.
            if(singlePageData.updateVisibleArea(intersectionArea, pageBound, tempMatrix)) {
                listener.onRenderRangeChanged(singlePageData);
                listener.onAreaInViewChanged(singlePageData);
            }
        }
    }

    @Override
    public void onPhotoTap(BasePdfPageView view, float x, float y) {
        if (listener != null && singlePageData != null) {
            listener.onPdfPageTapped(singlePageData.getPdfPageIndex(), new PointF(x, y));
        }
    }

    @Override
    public void onPhotoTouchEnded(float scale) {
        if (listener != null && singlePageData != null) {
            listener.onAreaInViewChanged(singlePageData);
        }
    }

    @Override
    public void onPhotoDragged(float distance) {
        if (listener != null && singlePageData != null) {
            listener.onAreaInViewChanged(singlePageData);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        canvas.save();
        canvas.concat(matrix);
        // The page is drawn at origin in matrix space, and the returned flag says whether a tile
        // was drawn; the placeholder shows when it is false.
        boolean gotTile = drawPage(canvas, 0, 0, singlePageData);
        canvas.restore();
        setViewVisibility(placeholderView, !gotTile);
    }
}
