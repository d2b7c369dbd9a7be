package pdfviewer.view.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.shockwave.pdfium.util.SizeF;

import pdfviewer.view.PdfViewerSettings;

/**
 * Base of the page views inside the ViewPager2. It owns the zoom and pan of its content through
 * {@link PageZoomAttacher} and keeps the resulting content-to-view matrix in {@link #matrix}, which
 * the subclasses concat when drawing their pages.
 */
public abstract class BasePdfPageView extends FrameLayout {

    /**
     * Number of cells per side of the normalized debug grid.
     */
    private static final int GRID_DIVISIONS = 10;

    protected final PdfPageListener listener;

    /**
     * Maps content coordinates (the size from {@link #getBitmapSize()}) to view coordinates.
     */
    protected final Matrix matrix = new Matrix();

    protected final PageZoomAttacher attacher;

    /**
     * Given to the bound data holders, so a change of their page size refits this view.
     */
    protected final PdfPageDataHolder.PdfPageDataHolderListener pdfPageDataHolderListener =
            new PdfPageDataHolder.PdfPageDataHolderListener() {
                @Override
                public void onSizeChanged() {
                    // The page size changed, so the fit and the drawing no longer match.
                    resetAndInvalidate();
                }
            };

    private final PdfViewerSettings settings;
    private final Paint gridPaint = new Paint();

    public BasePdfPageView(Context context, PdfPageListener listener, PdfViewerSettings settings) {
        super(context);
        this.listener = listener;
        this.settings = settings;
        // A FrameLayout skips drawing by default; the pages and the debug grid need it.
        setWillNotDraw(false);
        gridPaint.setStyle(Paint.Style.STROKE);
        // Width 0 is a hairline, one pixel wide whatever the zoom.
        gridPaint.setStrokeWidth(0);
        gridPaint.setColor(Color.MAGENTA);
        // The attacher is not updated here: subclass fields are not initialised yet.
        attacher = new PageZoomAttacher(this);
    }

    /**
     * Adds the loading logo, centred over the whole view, and returns it.
     */
    protected View addLogo() {
        ImageView logo = new ImageView(getContext());
        logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Without settings or a logo bitmap, the empty image view still fills the view.
        if (settings != null && settings.loadingLogo != null) {
            logo.setImageBitmap(settings.loadingLogo);
        }
        addView(logo, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return logo;
    }

    /**
     * Adds an empty placeholder filling the view and returns it.
     */
    protected View addEmptyView() {
        View emptyView = new View(getContext());
        addView(emptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return emptyView;
    }

    /**
     * Called while drawing, so INVISIBLE is used instead of GONE to avoid a layout pass.
     */
    protected void setViewVisibility(View view, boolean visible) {
        if (view == null) {
            return;
        }
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        // Set only on a change, since this runs during every draw.
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Returns whether anything was drawn for the page; false for a missing page.
     */
    protected boolean drawPage(Canvas canvas, float x, float y, PdfPageDataHolder holder) {
        if (holder == null) {
            return false;
        }
        return listener.onDraw(canvas, holder, x, y);
    }

    /**
     * Debug aid: draws a grid of thin lines dividing the rectangle into equal cells.
     */
    protected void drawNormalizedGrid(float left, float top, float width, float height, Canvas canvas) {
        // The test is <= so that both outer edges are drawn: 11 lines each way for 10 cells.
        for (int i = 0; i <= GRID_DIVISIONS; i++) {
            float x = left + width * i / GRID_DIVISIONS;
            float y = top + height * i / GRID_DIVISIONS;
            canvas.drawLine(x, top, x, top + height, gridPaint);
            canvas.drawLine(left, y, left + width, y, gridPaint);
        }
    }

    /**
     * Runs after the children and the pages (drawn by the subclasses in dispatchDraw), so the grid
     * lies on top.
     */
    @Override
    public void onDrawForeground(Canvas canvas) {
        super.onDrawForeground(canvas);
        if (settings != null && settings.showNormalizedGridDebugOutlines) {
            // Save and restore keep the matrix from affecting later foreground drawing. Under the
            // matrix, the grid follows the zoom and pan.
            canvas.save();
            canvas.concat(matrix);
            drawNormalizedPageGrid(canvas);
            canvas.restore();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new view size needs a new base fit. This also drops the current zoom.
        attacher.update();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The attacher always returns true, so this view receives the whole gesture.
        return attacher.onTouchEvent(event);
    }

    public void setSettings(float maxZoom, float midZoom, float minZoom, boolean doubleTapEnabled) {
        // The current zoom is not clamped to the new limits; they apply from the next zoom step or
        // reset.
        attacher.setSettings(maxZoom, midZoom, minZoom, doubleTapEnabled);
    }

    /**
     * Drops any zoom and pan, back to the base fit.
     */
    public void resetScale() {
        attacher.resetScale();
    }

    /**
     * Called by the attacher after every change of the zoom or pan.
     *
     * @param drawMatrix           content to view matrix; a copy is kept in {@link #matrix}.
     * @param visibleRectInContent the view's rectangle mapped back into content coordinates.
     */
    public void updateDrawMatrix(Matrix drawMatrix, RectF visibleRectInContent) {
        // Copied, because the attacher reuses its matrix object for every change.
        matrix.set(drawMatrix);
        invalidate();
    }

    /**
     * Size of the content in view pixels at the base fit before scaling, or 0 by 0 when empty.
     */
    public abstract SizeF getBitmapSize();

    /**
     * Called when a bound holder's page size changes.
     */
    protected abstract void resetAndInvalidate();

    /**
     * Draws the debug grid of each page, in content coordinates.
     */
    protected abstract void drawNormalizedPageGrid(Canvas canvas);

    protected abstract boolean isFunky();

    /**
     * A confirmed single tap on the content.
     *
     * @param x fraction (0..1) of the content width.
     * @param y fraction (0..1) of the content height.
     */
    public abstract void onPhotoTap(BasePdfPageView view, float x, float y);

    /**
     * A gesture ended at this zoom scale.
     */
    public abstract void onPhotoTouchEnded(float scale);

    /**
     * The content was dragged by this distance in one step.
     */
    public abstract void onPhotoDragged(float distance);

    /**
     * Receives drawing, tap and visible area events from the page views.
     */
    public interface PdfPageListener {
        boolean onDraw(Canvas canvas, PdfPageDataHolder holder, float x, float y);

        void onPdfPageTapped(int pdfPageIndex, PointF locationOnPdfPage);

        /**
         * Varargs: any number of holders, including none.
         */
        void onAreaInViewChanged(PdfPageDataHolder... holders);

        /**
         * Varargs: any number of holders, including none.
         */
        void onRenderRangeChanged(PdfPageDataHolder... holders);
    }
}
