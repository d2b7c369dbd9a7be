package pdfviewer.listener;

import android.graphics.PointF;

/**
 * Called when a page is tapped.
 */
public interface OnPageTapListener {

    /**
     * Called on a tap on a page.
     *
     * @param page     Index of the tapped page.
     * @param tapPoint Tapped point, normalized to the page (0 to 1 on each axis).
     */
    void onPageTapped(int page, PointF tapPoint);
}
