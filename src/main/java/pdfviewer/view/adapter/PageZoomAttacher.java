package pdfviewer.view.adapter;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;

import com.shockwave.pdfium.util.SizeF;

/**
 * Zoom and pan of a {@link BasePdfPageView}. The content (of size
 * {@link BasePdfPageView#getBitmapSize()}) is first fitted into the view by the base matrix; the
 * zoom matrix then scales and moves it, with scale 1 being the base fit.
 */
final class PageZoomAttacher {

    /**
     * Tolerance for comparing scales and edges.
     */
    private static final float EPSILON = 0.001f;

    private final BasePdfPageView view;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;

    /**
     * The base matrix fits the content into the view. The zoom matrix holds the user's scale and
     * pan in view pixels and applies after the base. Draw is base then zoom, and inverse maps view
     * back to content.
     */
    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final Matrix inverseMatrix = new Matrix();
    private final RectF contentRect = new RectF();
    private final RectF visibleRect = new RectF();
    /**
     * Reused buffer for getValues, so reading the scale does not allocate.
     */
    private final float[] values = new float[9];

    private boolean maximizeWidth = false;
    /**
     * With these defaults, double taps step the scale 1, 4, 16 and back to 1.
     */
    private float minZoom = 1f;
    private float midZoom = 4f;
    private float maxZoom = 16f;
    private boolean doubleTapEnabled = true;

    PageZoomAttacher(BasePdfPageView view) {
        this.view = view;
        gestureDetector = new GestureDetector(view.getContext(), new GestureListener());
        scaleGestureDetector = new ScaleGestureDetector(view.getContext(), new ScaleListener());
        // Double-tap-and-drag zooming would compete with the double tap steps.
        scaleGestureDetector.setQuickScaleEnabled(false);
    }

    /**
     * Fits the whole content into the view, centred. This is the default.
     */
    void setBaseTransformationScaleTypeCenter() {
        // Takes effect at the next update.
        maximizeWidth = false;
    }

    /**
     * Fits the content to the view width, aligned at the top.
     */
    void setBaseTransformationScaleTypeMaxWidth() {
        // Takes effect at the next update.
        maximizeWidth = true;
    }

    void setSettings(float maxZoom, float midZoom, float minZoom, boolean doubleTapEnabled) {
        // The current zoom is kept as it is; the new limits apply from the next zoom step or
        // reset.
        this.maxZoom = maxZoom;
        this.midZoom = midZoom;
        this.minZoom = minZoom;
        this.doubleTapEnabled = doubleTapEnabled;
    }

    /**
     * Refits the content to the current view size, drops any zoom and reports the new matrix.
     * Does nothing while the view or the content has no size.
     */
    void update() {
        // Reset before the size check, so without sizes no stale fit or zoom remains.
        baseMatrix.reset();
        zoomMatrix.reset();
        if (!hasSizes()) {
            return;
        }
        SizeF size = view.getBitmapSize();
        float viewWidth = view.getWidth();
        float viewHeight = view.getHeight();
        if (maximizeWidth) {
            // Only the width is fitted; a taller result is panned vertically. Example: content
            // 100x200 in a 300x400 view gives scale 3 and content 300x600, top aligned.
            float scale = viewWidth / size.getWidth();
            baseMatrix.setScale(scale, scale);
        } else {
            // The smaller ratio keeps all of the content inside. Example: 100x200 in 300x400 gives
            // min(3, 2) = 2, so content 200x400 is moved right by 50.
            float scale = Math.min(viewWidth / size.getWidth(), viewHeight / size.getHeight());
            baseMatrix.setScale(scale, scale);
            baseMatrix.postTranslate((viewWidth - size.getWidth() * scale) / 2,
                    (viewHeight - size.getHeight() * scale) / 2);
        }
        // Reports the new matrix through applyChange.
        resetScale();
    }

    /**
     * Back to the base fit (scale 1, or the nearest allowed zoom when 1 is out of range).
     */
    void resetScale() {
        zoomMatrix.reset();
        if (!hasSizes()) {
            return;
        }
        // When minZoom is above 1, the reset opens at minZoom, scaled around the view centre.
        float scale = clampScale(1f);
        if (Math.abs(scale - 1f) > EPSILON) {
            zoomMatrix.postScale(scale, scale, view.getWidth() / 2f, view.getHeight() / 2f);
        }
        applyChange();
    }

    /**
     * Receives the view's touch events; always consumes them to get the rest of the gesture.
     */
    boolean onTouchEvent(MotionEvent event) {
        // The scale detector runs first, so isInProgress is already current when onScroll runs for
        // the same event.
        scaleGestureDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Decided before the parent sees any move: a zoomed page keeps the gesture, and
                // onScroll hands it back at an edge.
                requestDisallowIntercept(isZoomedIn() && canPanHorizontally(0));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Reported on a cancel too, for example when the parent takes the gesture over.
                view.onPhotoTouchEnded(getScale());
                break;
            default:
                break;
        }
        // If the down were not consumed, the later moves and the up would not arrive.
        return true;
    }

    private float getScale() {
        zoomMatrix.getValues(values);
        // Only the X scale of the zoom is read, so 1 is the base fit. Every change here scales X
        // and Y equally.
        return values[Matrix.MSCALE_X];
    }

    private boolean isZoomedIn() {
        // Within EPSILON of minZoom the page counts as not zoomed, so the pager may swipe.
        return getScale() > minZoom + EPSILON;
    }

    /**
     * Limits the scale to the zoom range; unusable limits (0, negative) leave it unchanged.
     */
    private float clampScale(float scale) {
        float clamped = Math.max(minZoom, Math.min(maxZoom, scale));
        // Unusable limits fall through: min and max of 0 give 0, and NaN limits give NaN, so the
        // scale is returned unchanged.
        return isPositiveFinite(clamped) ? clamped : scale;
    }

    private boolean hasSizes() {
        SizeF size = view.getBitmapSize();
        // Sizes are 0 before layout or before the page size is known; all zoom work waits for
        // both. NaN fails the > 0 test.
        return view.getWidth() > 0 && view.getHeight() > 0 && size != null
                && isPositiveFinite(size.getWidth()) && isPositiveFinite(size.getHeight());
    }

    private static boolean isPositiveFinite(float value) {
        return value > 0 && !Float.isInfinite(value);
    }

    /**
     * Sets the draw matrix to the base fit followed by the zoom, and returns it.
     */
    private Matrix composeDrawMatrix() {
        drawMatrix.set(baseMatrix);
        // postConcat applies the zoom after the base fit, so the zoom works in view pixels.
        drawMatrix.postConcat(zoomMatrix);
        return drawMatrix;
    }

    /**
     * Content bounds in view coordinates under the current matrices.
     */
    private RectF computeContentRect() {
        SizeF size = view.getBitmapSize();
        // Callers check hasSizes first, so the size is not null here.
        contentRect.set(0, 0, size.getWidth(), size.getHeight());
        composeDrawMatrix().mapRect(contentRect);
        return contentRect;
    }

    /**
     * Whether the content can move further horizontally: for a direction below 0 (content moving
     * right) the left edge is outside the view, above 0 the right edge, for 0 either.
     */
    private boolean canPanHorizontally(float direction) {
        if (!hasSizes()) {
            return false;
        }
        RectF rect = computeContentRect();
        // EPSILON keeps float rounding from counting as a hidden edge.
        boolean leftHidden = rect.left < -EPSILON;
        boolean rightHidden = rect.right > view.getWidth() + EPSILON;
        // onScroll's distanceX is the previous X minus the current X, so a positive value moves
        // the content left and needs the right edge hidden.
        if (direction < 0) {
            return leftHidden;
        } else if (direction > 0) {
            return rightHidden;
        }
        return leftHidden || rightHidden;
    }

    /**
     * Keeps the content covering the view; an axis smaller than the view is centred (at the top
     * on Y for the max width fit).
     */
    private void fixBounds() {
        RectF rect = computeContentRect();
        float viewWidth = view.getWidth();
        float viewHeight = view.getHeight();
        float dx = 0;
        float dy = 0;
        if (rect.width() <= viewWidth) {
            // Narrower than the view: centred. Content 200 wide in a 320 wide view gets its left
            // edge at 60.
            dx = (viewWidth - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < viewWidth) {
            dx = viewWidth - rect.right;
        }
        if (rect.height() <= viewHeight) {
            // The max width fit keeps short content at the top.
            dy = maximizeWidth ? -rect.top : (viewHeight - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < viewHeight) {
            dy = viewHeight - rect.bottom;
        }
        // A translation only, so the scale is unchanged.
        zoomMatrix.postTranslate(dx, dy);
    }

    /**
     * Clamps the pan and reports the draw matrix with the view's rectangle in content
     * coordinates.
     */
    private void applyChange() {
        // Bounds are fixed first, so the reported matrix is the clamped one.
        fixBounds();
        // A zero scale cannot be inverted. Nothing is then reported, and the view keeps its last
        // matrix.
        if (!composeDrawMatrix().invert(inverseMatrix)) {
            return;
        }
        // Where the content is smaller than the view, this rect extends past the content.
        visibleRect.set(0, 0, view.getWidth(), view.getHeight());
        inverseMatrix.mapRect(visibleRect);
        view.updateDrawMatrix(drawMatrix, visibleRect);
    }

    /**
     * Scales the zoom by the factor around the focus point, within the zoom limits.
     */
    private void zoomBy(float factor, float focusX, float focusY) {
        if (!hasSizes() || !isPositiveFinite(factor)) {
            return;
        }
        float scale = getScale();
        if (!isPositiveFinite(scale)) {
            return;
        }
        // The factor is cut so the result lands on the limit. At scale 10 with a max of 16, a
        // factor of 2 becomes 1.6.
        float clampedFactor = clampScale(scale * factor) / scale;
        // Scaling around the focus keeps that point where it is on screen.
        zoomMatrix.postScale(clampedFactor, clampedFactor, focusX, focusY);
        applyChange();
    }

    private void requestDisallowIntercept(boolean disallow) {
        ViewParent parent = view.getParent();
        if (parent != null) {
            // Without a parent, the request is dropped.
            parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }

    /**
     * Reports a tap lying on the content as fractions of the content size.
     */
    private void handleTap(MotionEvent event) {
        if (!hasSizes()) {
            return;
        }
        if (!composeDrawMatrix().invert(inverseMatrix)) {
            return;
        }
        float[] point = {event.getX(), event.getY()};
        inverseMatrix.mapPoints(point);
        SizeF size = view.getBitmapSize();
        // Taps on the margin around the content are ignored; the content edges themselves count.
        if (point[0] >= 0 && point[0] <= size.getWidth() && point[1] >= 0 && point[1] <= size.getHeight()) {
            // Fractions of the content size: x 100 on content 200 wide gives 0.5.
            view.onPhotoTap(view, point[0] / size.getWidth(), point[1] / size.getHeight());
        }
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A single tap is confirmed only once the double tap timeout passes, so a double tap
            // never also reports a single tap.
            handleTap(e);
            return true;
        }

        /**
         * Steps the zoom min, mid, max and back to min around the tap. Without double tap zoom the
         * second tap counts as a single tap.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (!doubleTapEnabled) {
                handleTap(e);
                return true;
            }
            float scale = getScale();
            float target;
            // A scale within EPSILON of a step counts as on that step, so the next double tap
            // moves on.
            if (scale < midZoom - EPSILON) {
                target = midZoom;
            } else if (scale < maxZoom - EPSILON) {
                target = maxZoom;
            } else {
                target = minZoom;
            }
            // zoomBy clamps the result, so a target outside the limits ends on the nearest limit.
            zoomBy(target / scale, e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!hasSizes()) {
                return false;
            }
            // The distance is the previous position minus the current one, so it is negated to
            // follow the finger.
            zoomMatrix.postTranslate(-distanceX, -distanceY);
            applyChange();
            // While pinching the gesture stays here; otherwise the pager may take it once the
            // content cannot move further in the drag direction.
            requestDisallowIntercept(scaleGestureDetector.isInProgress()
                    || (isZoomedIn() && canPanHorizontally(distanceX)));
            // Length of this step: distances of 3 and 4 give 5.
            view.onPhotoDragged((float) Math.hypot(distanceX, distanceY));
            return true;
        }
    }

    private final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // A pinch always keeps the gesture from the pager.
            requestDisallowIntercept(true);
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The factor is relative to the previous scale event, so the steps multiply.
            zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }
}
