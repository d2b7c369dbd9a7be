/*
 * Holds one optional listener per viewer event and forwards events to it. Each call method does
 * nothing when its listener is unset. Setters replace the previous listener, and passing null
 * disables that event. Two call methods return a boolean for the caller: callOnPageError reports
 * whether a listener took the error, and callOnTap returns the listener's own result. Page-change
 * notifications are filtered so a listener is not told twice in a row about the same page indexes
 * and count.
 */
package pdfviewer.listener;

import android.graphics.PointF;
import android.view.MotionEvent;

import java.util.Arrays;

public class Callbacks {

    private OnLoadCompleteListener onLoadCompleteListener;

    public void setOnLoadComplete(OnLoadCompleteListener onLoadCompleteListener) {
        this.onLoadCompleteListener = onLoadCompleteListener;
    }

    public void callOnLoadComplete(int numberOfPages, float pageWidth, float pageHeight) {
        if (onLoadCompleteListener != null) {
            onLoadCompleteListener.loadComplete(numberOfPages, pageWidth, pageHeight);
        }
    }

    private OnPageErrorListener onPageErrorListener;

    public void setOnPageError(OnPageErrorListener onPageErrorListener) {
        this.onPageErrorListener = onPageErrorListener;
    }

    /**
     * Returns true only when a listener received the error. False means nobody handled it, and the
     * caller must deal with it.
     */
    public boolean callOnPageError(int page, Throwable t) {
        if (onPageErrorListener != null) {
            onPageErrorListener.onPageError(page, t);
            return true;
        }

        return false;
    }

    private OnRenderListener onRenderListener;

    public void setOnRender(OnRenderListener onRenderListener) {
        this.onRenderListener = onRenderListener;
    }

    public void callOnRender(int nbPages) {
        if (onRenderListener != null) {
            onRenderListener.onInitiallyRendered(nbPages);
        }
    }

    private OnPageChangeListener onPageChangeListener;
    /**
     * Last indexes and count actually delivered, used to drop repeats. They start as null and 0,
     * and Arrays.equals(null, null) is true, so a first call with null indexes and count 0 is
     * suppressed.
     */
    private Integer[] prevOnPagesChangedIndices;
    private int prevOnPagesChangedPageCount;

    public void setOnPageChange(OnPageChangeListener onPageChangeListener) {
        this.onPageChangeListener = onPageChangeListener;
    }

    public void callOnPageChange(Integer[] pageIndexes, int pageCount) {
        // Compares element by element. With the last delivery [2, 3] and 10, a call with [2, 3]
        // and 10 is dropped, while [2, 3] and 11 is delivered.
        boolean sameArgument = Arrays.equals(pageIndexes, prevOnPagesChangedIndices)
                && pageCount == prevOnPagesChangedPageCount;
        // The cache changes only when a listener is present. Events arriving while none is set are
        // not recorded, so a newly set listener is compared against the last event actually
        // delivered.
        if (onPageChangeListener != null && !sameArgument) {
            // Keeps a reference to the caller's array rather than a copy. Later changes to that
            // array alter what the next comparison sees.
            prevOnPagesChangedIndices = pageIndexes;
            prevOnPagesChangedPageCount = pageCount;
            onPageChangeListener.onPageChanged(pageIndexes, pageCount);
        }
    }

    public void callOnPageChange(int[] intPageIndexes, int pageCount) {
        // Boxes the primitive indexes, for example {4, 5} becoming Integer {4, 5}, so both
        // overloads share one duplicate check.
        Integer[] pageIndexes = new Integer[intPageIndexes.length];
        for (int i = 0; i < intPageIndexes.length; i++) {
            pageIndexes[i] = intPageIndexes[i];
        }
        callOnPageChange(pageIndexes, pageCount);
    }

    private OnPageScrollListener onPageScrollListener;

    public void setOnPageScroll(OnPageScrollListener onPageScrollListener) {
        this.onPageScrollListener = onPageScrollListener;
    }

    public void callOnPageScroll(Integer[] pageIndex, float position) {
        if (onPageScrollListener != null) {
            onPageScrollListener.onPageScrolled(pageIndex, position);
        }
    }

    private OnTapListener onTapListener;

    public void setOnTap(OnTapListener onTapListener) {
        this.onTapListener = onTapListener;
    }

    /**
     * Returns false when no listener is set, so the caller can apply its own tap handling.
     */
    public boolean callOnTap(MotionEvent event) {
        if (onTapListener != null) {
            return onTapListener.onTap(event);
        }
        return false;
    }

    private OnPageTapListener onPageTapListener;

    public void setOnPageTap(OnPageTapListener onPageTapListener) {
        this.onPageTapListener = onPageTapListener;
    }

    public void callOnPageTap(int page, PointF tapPoint) {
        if (onPageTapListener != null) {
            onPageTapListener.onPageTapped(page, tapPoint);
        }
    }

    private OnLongPressListener onLongPressListener;

    public void setOnLongPress(OnLongPressListener onLongPressListener) {
        this.onLongPressListener = onLongPressListener;
    }

    public void callOnLongPress(MotionEvent event) {
        if (onLongPressListener != null) {
            onLongPressListener.onLongPress(event);
        }
    }

    private OnVisibleAreaChangeListener onVisibleAreaChangeListener;

    public void setOnVisibleAreaChangeListener(OnVisibleAreaChangeListener onVisibleAreaChangeListener) {
        this.onVisibleAreaChangeListener = onVisibleAreaChangeListener;
    }

    public void callOnVisibleAreaChanged(VisibleAreaChangedEvent visibleAreaEvent) {
        if (this.onVisibleAreaChangeListener != null) {
            this.onVisibleAreaChangeListener.onVisibleAreaChanged(visibleAreaEvent);
        }
    }

    /* Log/Lifecycle management */
    private OnDebugLogListener onDebugLogListener;

    public void setOnDebugLogListener(OnDebugLogListener onDebugLogListener) {
        this.onDebugLogListener = onDebugLogListener;
    }

    /**
     * Forwards a named debug message only when a log listener is registered.
     */
    public void receiveDebugLog(String name, String stringlog) {
        if (this.onDebugLogListener != null) {
            this.onDebugLogListener.onDebugLog(name, stringlog);
        }
    }
}
