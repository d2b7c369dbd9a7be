package pdfviewer.listener;

/**
 * Receives debug log lines from the viewer.
 */
public interface OnDebugLogListener {

    /**
     * Called for each debug log line.
     *
     * @param tag     Kind of the log line.
     * @param message The log message.
     */
    void onDebugLog(String tag, String message);
}
