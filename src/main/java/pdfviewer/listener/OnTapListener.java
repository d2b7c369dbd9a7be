package pdfviewer.listener;

import android.view.MotionEvent;

/**
 * Called on a single tap on the view.
 */
public interface OnTapListener {

    /**
     * Called on a single tap.
     *
     * @param e The tap event.
     * @return true if the tap was handled.
     */
    boolean onTap(MotionEvent e);
}
