package pdfviewer.util;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Rectangle and point helpers.
 */
public final class MathUtils {

    /**
     * Static helpers only; no instances.
     */
    private MathUtils() {
    }

    /**
     * Returns a new rect of the area the two rects share, or an empty rect (0, 0, 0, 0) when they
     * do not meet. Neither argument is changed.
     */
    public static RectF getIntersectionArea(RectF a, RectF b) {
        RectF intersection = new RectF();
        // setIntersect leaves the rect unchanged (empty) when the rects do not intersect.
        intersection.setIntersect(a, b);
        return intersection;
    }

    /**
     * Rewrites rect in place as fractions of bounds. For example, (50, 0, 100, 50) within
     * (0, 0, 100, 100) becomes (0.5, 0, 1, 0.5). A zero width or height in bounds gives 0 on that
     * axis.
     */
    public static void normalizeRectF(RectF rect, RectF bounds) {
        // Both edges of an axis use the same start and length, so a width of 50 in bounds 100 wide
        // becomes 0.5.
        rect.set(
                normalize(rect.left, bounds.left, bounds.width()),
                normalize(rect.top, bounds.top, bounds.height()),
                normalize(rect.right, bounds.left, bounds.width()),
                normalize(rect.bottom, bounds.top, bounds.height()));
    }

    /**
     * Rewrites point in place as fractions of bounds, like {@link #normalizeRectF}.
     */
    public static void normalizePoint(PointF point, RectF bounds) {
        point.set(
                normalize(point.x, bounds.left, bounds.width()),
                normalize(point.y, bounds.top, bounds.height()));
    }

    private static float normalize(float value, float start, float length) {
        // A zero length would divide to infinity or NaN, so 0 is returned instead. Values outside
        // the bounds give fractions below 0 or above 1.
        return length == 0 ? 0 : (value - start) / length;
    }
}
