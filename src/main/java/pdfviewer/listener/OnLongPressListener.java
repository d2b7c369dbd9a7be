package pdfviewer.listener;

import android.view.MotionEvent;

/**
 * Called on a long press on the view.
 */
public interface OnLongPressListener {

    /**
     * Called on a long press.
     *
     * @param e The long press event.
     */
    void onLongPress(MotionEvent e);
}
