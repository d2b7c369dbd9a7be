/*
 * Keeps the per-page state that page views and the render logic share: the page size fitted to the
 * view, the current zoom scale, the visible area in page coordinates and in normalized form, and
 * the grid of bitmap cells to render. setPageSize fixes the fitted size, and updateVisibleArea is
 * fed on each draw-matrix change. Both end in updateRenderRange, which turns size, scale and
 * normalized visible area into a cell grid and a span of visible cells kept in a RenderRange. A
 * size change is announced through the optional PdfPageDataHolderListener, and a render-range
 * change through updateVisibleArea's return value.
 */
package pdfviewer.view.adapter;

import android.graphics.Matrix;
import android.graphics.RectF;

import com.shockwave.pdfium.util.SizeF;

import pdfviewer.listener.VisibleAreaChangedEvent;
import pdfviewer.model.RenderRange;
import pdfviewer.util.MathUtils;

/**
 * Store data information about each page of the pdf page
 * */
public final class PdfPageDataHolder {

    /**
     * Zero-based page index, also passed to the RenderRange.
     */
    private final int pdfPageIndex;

    // page size
    private SizeF screenAdjustedPageSize = new SizeF(0, 0);

    // Page matrix values
    private float scale = 1;

    /**
     * Page bounds last passed to updateVisibleArea. The getters return these live RectF objects,
     * so later updates show through to callers.
     */
    private final RectF fullPageArea = new RectF();

    // visible area of the page in the ViewPort
    private final RectF visibleArea = new RectF();

    // visible area of the page normalized between 0 and 1
    private final RectF visibleAreaNormalized = new RectF(0, 0, 1, 1);

    /**
     * Fraction of the summed page areas that belongs to this page, set by
     * updateViewContainsPagePercentage and 0 until then.
     */
    private float viewContainsPagePercentage = 0.0f;


    private final RenderRange renderRange;

    /**
     * Edge length of one bitmap cell, in the same units as the scaled page size; it is the divisor
     * for the cell counts.
     */
    private int bitmapPartSize;

    private boolean shouldMaximizeWidth = false;

    private PdfPageDataHolderListener listener;
    public interface PdfPageDataHolderListener {
        void onSizeChanged();
    }


    public PdfPageDataHolder(int pdfPageIndex, int partSize) {
        this.pdfPageIndex = pdfPageIndex;
        this.bitmapPartSize = partSize;
        renderRange = new RenderRange(pdfPageIndex);
    }

    public void setListener(PdfPageDataHolderListener listener) {
        this.listener = listener;
    }

    /**
     * The fitted size is recomputed on every call, but the render range is rebuilt and the
     * listener told only when it differs from the stored size. The maximize-width flag is stored
     * either way.
     */
    public void setPageSize(SizeF pageSize, float viewWidth, float viewHeight, boolean shouldMaximizeWidth) {
        SizeF screenAdjustedPageSize;
        if (shouldMaximizeWidth) {
            screenAdjustedPageSize = fitPageWithinWidth(pageSize, viewWidth, viewHeight);
        } else {
            screenAdjustedPageSize = fitPageWithinBounds(pageSize, viewWidth, viewHeight);
        }
        this.shouldMaximizeWidth = shouldMaximizeWidth;
        if (!this.screenAdjustedPageSize.equals(screenAdjustedPageSize)) {
            this.screenAdjustedPageSize = screenAdjustedPageSize;
            // No matrix is available here, so the scale last read in updateVisibleArea is reused.
            updateRenderRange(null);
            if (listener != null) {
                listener.onSizeChanged();
            }
        }
    }

    public SizeF getScreenAdjustedPageSize() {
        return screenAdjustedPageSize;
    }

    public float getPageWidth() {
        return screenAdjustedPageSize.getWidth();
    }

    public float getPageHeight() {
        return screenAdjustedPageSize.getHeight();
    }

    public RectF getFullPageArea() {
        return fullPageArea;
    }

    public RectF getVisibleArea() {
        return visibleArea;
    }

    public RectF getVisibleAreaNormalized() {
        return visibleAreaNormalized;
    }

    /**
     * Fraction of the page area in view; for example, a normalized rect 0.5 wide and 0.5 high
     * gives 0.25.
     */
    public float getVisibleAreaPercentage() {
        return visibleAreaNormalized.width() * visibleAreaNormalized.height();
    }

    public boolean shouldMaximizeWidth() {
        return shouldMaximizeWidth;
    }

    /**
     * Returns what RenderRange.update returns, which PdfPageView treats as the signal that the
     * visible cells changed.
     */
    public boolean updateVisibleArea(RectF visibleArea, RectF fullPageArea, Matrix matrix) {
        this.visibleArea.set(visibleArea);
        this.fullPageArea.set(fullPageArea);
        visibleAreaNormalized.set(visibleArea);
        // The normalized copy is what updateRenderRange maps onto cells, so it has to be refreshed
        // before that call.
        MathUtils.normalizeRectF(visibleAreaNormalized, fullPageArea);
        return updateRenderRange(matrix);
    }

    /**
     * With one extra area, an areaTotal of 100x200 and an area of 100x100 give 20000 / (20000 +
     * 10000), about 0.67. With no extra areas the result is 1 for a non-empty area and 0 for an
     * empty one.
     */
    public void updateViewContainsPagePercentage(RectF areaTotal, RectF... areas) {
        float value = areaTotal.width() * areaTotal.height();
        if (areas.length == 0) {
            viewContainsPagePercentage = value > 0 ? 1f : 0.0f;
        } else {
            float totalPageExtend = value;
            for (RectF area : areas) {
                totalPageExtend += (area.width() * area.height());
            }
            viewContainsPagePercentage = value / totalPageExtend;
        }
    }

    public float getScale() {
        return scale;
    }

    public int getPdfPageIndex() {
        return pdfPageIndex;
    }

    public VisibleAreaChangedEvent.VisiblePart getVisiblePart() {
        return new VisibleAreaChangedEvent.VisiblePart(this);
    }

    public boolean isZoomLevelOne() {
        // This is an exact float comparison, so it holds only when the normalized rect covers the
        // whole unit square.
        return visibleAreaNormalized.height() * visibleAreaNormalized.width() == 1;
    }

    public int getTotalNbCellsInGrid() {
        return renderRange.getTotalNbCells();
    }

    public int getTotalNbCellsToRender() {
        return renderRange.getTotalNbCellsToRender();
    }

    public RenderRange getRenderRange() {
        // Hands out a new RenderRange built from the internal one rather than the field itself.
        return new RenderRange(renderRange);
    }

    public float getViewContainsPagePercentage() {
        return viewContainsPagePercentage;
    }

    private boolean updateRenderRange(Matrix matrix) {
        if (matrix != null) {
            updateScale(matrix);
        }

        // Cell counts per side come from the scaled page size in partSize units, rounded up; width
        // sets nbColumns and height sets nbRows.
        int nbColumns = (int) Math.ceil((getPageWidth() * scale) / bitmapPartSize);
        int nbRows = (int) Math.ceil((getPageHeight() * scale) / bitmapPartSize);

        // Each count is raised to the next perfect square: 4 stays 4 (sqrt 2), and 5 becomes 9
        // (sqrt 2.24 rounded up to 3). For example, a page 1000 wide at scale 1 with partSize 256
        // gives ceil(3.9) = 4 columns, which stays 4.
        nbColumns = (int) Math.pow(Math.ceil(Math.sqrt(nbColumns)), 2);
        nbRows = (int) Math.pow(Math.ceil(Math.sqrt(nbRows)), 2);

        // The visible span comes from the normalized edges, clamped to the last cell because an
        // edge of 1.0 would floor to the count itself. With 4 columns, left 0.3 and right 1.0,
        // this gives columns 1 to 3.
        int column1 = Math.min((int) Math.floor(visibleAreaNormalized.left * nbColumns), nbColumns - 1);
        int column2 = Math.min((int) Math.floor(visibleAreaNormalized.right * nbColumns), nbColumns - 1);
        int row1 = Math.min((int) Math.floor(visibleAreaNormalized.top * nbRows), nbRows - 1);
        int row2 = Math.min((int) Math.floor(visibleAreaNormalized.bottom * nbRows), nbRows - 1);

        return renderRange.update(nbColumns, nbRows, column1, row1, column2, row2);
    }

    private void updateScale(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        // Only the horizontal scale is read, and updateRenderRange applies it to both page width
        // and height.
        scale = values[Matrix.MSCALE_X];
    }


    /**
     * Scales by the smaller ratio so the whole page fits: a 600x800 page in a 1920x1080 view uses
     * min(3.2, 1.35) = 1.35 and becomes 810x1080. A page with a zero side yields 0x0.
     */
    private static SizeF fitPageWithinBounds(SizeF pageSize, float viewWidth, float viewHeight) {

        if (pageSize.getHeight() == 0.0f || pageSize.getWidth() == 0.0f) {
            return new SizeF(0, 0);
        }

        float widthRatio = viewWidth / pageSize.getWidth();
        float heightRatio = viewHeight / pageSize.getHeight();

        // fit the whole page inside the view
        float newPageOverallRatio = Math.min(widthRatio, heightRatio);

        float newPageWidth = pageSize.getWidth() * newPageOverallRatio;
        float newPageHeight = pageSize.getHeight() * newPageOverallRatio;

        return new SizeF(newPageWidth, newPageHeight);
    }

    /**
     * Scales by the width ratio alone, so the height may exceed the view: the same 600x800 page in
     * a 1920x1080 view becomes 1920x2560.
     */
    private static SizeF fitPageWithinWidth(SizeF pageSize, float viewWidth, float viewHeight) {
        if (pageSize.getHeight() == 0.0f || pageSize.getWidth() == 0.0f) {
            return new SizeF(0, 0);
        }

        float widthRatio = viewWidth / pageSize.getWidth();

        float newPageWidth = pageSize.getWidth() * widthRatio;
        float newPageHeight = pageSize.getHeight() * widthRatio;

        return new SizeF(newPageWidth, newPageHeight);
    }
}
