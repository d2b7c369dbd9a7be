/*
 * Renders rectangular regions of PDF pages into bitmaps on one background thread and reports each
 * bitmap, page error or memory shortage to a listener. Callers queue work through
 * addRenderingTask, which skips any task whose page and bounds match one already queued or
 * running. The worker loop takes the queued task with the lowest timestamp, runs it, and clears
 * currentRenderingTask afterwards. clear drops pending work, and dispose also interrupts the
 * worker so its blocking take ends the loop.
 */
package pdfviewer.view.helper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;

import pdfviewer.exception.PageRenderingException;
import pdfviewer.model.PagePart;
import pdfviewer.view.PdfViewerSettings;

public final class RenderingExecutor {
    public static final String TAG = "RendererExecutor";
    private final RenderingExecutorListener listener;
    /**
     * A single thread means tasks run one at a time, so currentRenderingTask holds at most one
     * task.
     */
    private final ExecutorService workExecutor = Executors.newSingleThreadExecutor();
    /**
     * Ordered by RenderingTask.compareTo, so the lowest timestamp is taken first; the worker casts
     * every element to RenderingTask.
     */
    private final PriorityBlockingQueue<Runnable> workQueue = new PriorityBlockingQueue<>();
    final PdfFile pdfFile;
    private PdfViewerSettings pdfViewerSettings;
    /**
     * Set by the worker while a task runs and null between tasks; addRenderingTask compares new
     * tasks against it so a running task is not queued again.
     */
    private RenderingTask currentRenderingTask;

    /**
     * Every callback runs on the worker thread: onBitmapRendered and onPageError from
     * RenderingTask.run, onOutOfMemory from proceed before its single retry.
     */
    public interface RenderingExecutorListener {
        void onBitmapRendered(PagePart part);
        void onPageError(PageRenderingException ex);
        void onOutOfMemory();
    }

    public RenderingExecutor(PdfFile pdfFile, PdfViewerSettings pdfViewerSettings, RenderingExecutorListener listener) {
        this.listener = listener;
        this.pdfFile = pdfFile;
        this.pdfViewerSettings = pdfViewerSettings;
        workExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The loop has no normal exit; an interrupt, such as from shutdownNow in
                    // dispose, makes take throw and leaves the loop.
                    while (true) {
                        currentRenderingTask = (RenderingTask) workQueue.take();
                        currentRenderingTask.run();
                        Log.d("render tiles for page", "render tiles for page" + currentRenderingTask.page);
                        currentRenderingTask = null;
                    }
                } catch (InterruptedException ignored) {
                }
            }
        });
    }

    /**
     * Synchronized so that the duplicate check and the add happen as one step for concurrent
     * callers.
     */
    synchronized void addRenderingTask(int page, float width, float height, RectF bounds, boolean thumbnail, Bitmap.Config bitmapConfig,
                                       int totalNbToBeRenderedCells, int gridSize, long timestamp) {

        String debugText = null;

        if (pdfViewerSettings.showDebugOutlines) {
            Date date = new Date();
            // Minutes and seconds without zero padding, for example "7:5"; when outlines are off,
            // debugText stays null.
            debugText = date.getMinutes() + ":" + date.getSeconds();
            if (thumbnail) {
                debugText = "IMG " + debugText;
            }
        }

        RenderingTask task = new RenderingTask(width, height, bounds, page, thumbnail, bitmapConfig, totalNbToBeRenderedCells, gridSize, timestamp, debugText);
        // Duplicates are judged by page and bounds only, so a request that differs just in size,
        // thumbnail flag or timestamp is dropped.
        if (workQueue.contains(task) || task.equals(currentRenderingTask)) {
            Log.d("Working queue", "contains task: " + task.page + " tasks total: " + workQueue.size());
        } else {
            Log.d("Working queue", "add task: " + task.page + " tasks total: " + workQueue.size());
            workQueue.add(task);
        }
    }

    /**
     * With clearAll false, only non-thumbnail tasks are removed and queued thumbnails stay; the
     * task already running is never touched.
     */
    public void clear(boolean clearAll) {
        Iterator<Runnable> iterator = workQueue.iterator();
        while (iterator.hasNext()) {
            Runnable runnable = iterator.next();
            if (clearAll || (runnable instanceof RenderingTask && !((RenderingTask) runnable).thumbnail)) {
                iterator.remove();
            }
        }
    }

    public void dispose() {
        // shutdownNow does not reach workQueue, because the worker reads it directly, so pending
        // tasks must be removed here.
        clear(true);
        workExecutor.shutdownNow();
    }

    private class RenderingTask implements Runnable, Comparable<RenderingTask> {
        int page;
        long timestamp;
        float width;
        float height;
        RectF bounds;
        boolean thumbnail;
        Bitmap.Config bitmapConfig;
        String debugText = "";
        int totalNbToBeRenderedCells;
        int gridSize;

        RenderingTask(float width, float height, RectF bounds, int page, boolean thumbnail, Bitmap.Config bitmapConfig,
                      int totalNbToBeRenderedCells, int gridSize, long timestamp, String debugText) {
            this.page = page;
            this.width = width;
            this.height = height;
            this.bounds = bounds;
            this.thumbnail = thumbnail;
            this.bitmapConfig = bitmapConfig;
            this.gridSize = gridSize;
            this.totalNbToBeRenderedCells = totalNbToBeRenderedCells;
            this.timestamp = timestamp;
            this.debugText = debugText;
        }

        /**
         * Every outcome goes to the listener, and errors are not rethrown, so the worker loop
         * continues with the next task.
         */
        @Override
        public void run() {
            try {
                PagePart pagePart = proceed();
                if (pagePart != null) {
                    listener.onBitmapRendered(pagePart);
                } else {
                    // proceed returns null for a zero size, a null bitmap or a second
                    // out-of-memory error, and all three are reported this way.
                    listener.onPageError(new PageRenderingException(page, new NullPointerException("Unexpected NPE as no bitmap was rendered")));
                }
            } catch (PageRenderingException ex) {
                listener.onPageError(ex);
            } catch (RuntimeException ex) {
                // Reported like any page error, so the worker loop goes on with the next task.
                listener.onPageError(new PageRenderingException(page, ex));
            }
        }

        private PagePart proceed() throws PageRenderingException {
            // Rounded sizes are used both for rendering and for bounds; for example, a width of
            // 0.4 rounds to 0 and the task renders nothing.
            int roundedRenderWidth = Math.round(width);
            int roundedRenderHeight = Math.round(height);

            if (roundedRenderWidth == 0 || roundedRenderHeight == 0) {
                return null;
            }

            Rect boundsRect = calculateBounds(roundedRenderWidth, roundedRenderHeight, bounds);
            Bitmap bitmap;
            try {
                bitmap = pdfFile.renderPageBitmap(roundedRenderWidth, roundedRenderHeight, bitmapConfig, page, boundsRect);
            } catch (OutOfMemoryError ex) {
                Log.w(TAG, "Failed to allocate memory for bitmap; attempt to recover by manually making room");
                listener.onOutOfMemory();
                try {
                    bitmap = pdfFile.renderPageBitmap(roundedRenderWidth, roundedRenderHeight, bitmapConfig, page, boundsRect);
                } catch (OutOfMemoryError ex2) {
                    //out of ideas
                    Log.e(TAG, "Not enough memory to fit all of the visible parts' bitmaps!");
                    return null;
                }
            }

            if (bitmap == null) {
                return null;
            }

            if (pdfViewerSettings.showDebugOutlines) {
                // A Canvas can draw only on a mutable bitmap, so immutable results are returned
                // without outlines.
                if (bitmap.isMutable()) {
                    try {
                        addDebugOutlinesAndText(bitmap);
                    } catch (Exception e) {
                        Log.e("showDebugOutlines", e.toString());
                    }
                }
            }
            return new PagePart(page, bitmap, bounds, thumbnail, totalNbToBeRenderedCells, gridSize);
        }

        /**
         * For a 400 by 400 bitmap and a 5-character text, the estimated text width is 5 * 26 =
         * 130; the white box spans x 131 to 265 and y 155 to 205, and the text starts at x 135 on
         * baseline 200.
         */
        private void addDebugOutlinesAndText(Bitmap bitmap) {
            Canvas canvas = new Canvas(bitmap);

            int renderWidth = bitmap.getWidth();
            int renderHeight = bitmap.getHeight();

            int lineWidth = 4;
            int textSize = 50;
            int letterWidth = 26;

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(lineWidth);
            // Thumbnails get only the text, drawn in red, and no border.
            if (!thumbnail) {
                canvas.drawRect(
                        lineWidth,
                        lineWidth,
                        renderWidth - lineWidth,
                        renderHeight - lineWidth,
                        paint);
            }

            if (this.debugText.length() > 0) {
                Paint paintRect = new Paint();
                paintRect.setStyle(Paint.Style.FILL_AND_STROKE);
                paintRect.setColor(Color.WHITE);
                canvas.drawRect(
                        renderWidth / 2 - lineWidth - (this.debugText.length() * letterWidth) / 2,
                        renderHeight / 2 - 45,
                        renderWidth / 2 + (this.debugText.length() * letterWidth) / 2,
                        renderHeight / 2 + 5,
                        paintRect);

                Paint paintText = new Paint(paint);
                paintText.setColor(thumbnail ? Color.RED : Color.BLACK);
                paintText.setStyle(Paint.Style.FILL_AND_STROKE);
                paintText.setTextSize(textSize);

                canvas.drawText(
                        this.debugText,
                        renderWidth / 2 - (this.debugText.length() * letterWidth) / 2,
                        renderHeight / 2,
                        paintText);
            }
        }

        /**
         * Bounds are fractions of the page, so the page is scaled up until the tile fills width by
         * height and shifted so the tile sits at the origin. For example, bounds (0.5, 0, 1, 0.5)
         * at 200 by 100 shift by (-100, 0) and scale by 2, which gives (-200, 0, 200, 200).
         */
        private Rect calculateBounds(int width, int height, RectF boundsF) {
            Matrix m = new Matrix();
            RectF r = new RectF();
            Rect boundsR = new Rect();

            m.reset();
            m.postTranslate(-boundsF.left * width, -boundsF.top * height);
            m.postScale(1 / boundsF.width(), 1 / boundsF.height());

            r.set(0, 0, width, height);
            m.mapRect(r);
            r.round(boundsR);

            return boundsR;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            RenderingTask that = (RenderingTask) o;
            // Timestamp, size and thumbnail flag are left out, which matches how addRenderingTask
            // detects duplicates.
            boolean equals = page == that.page && bounds.equals(that.bounds);

            Log.d("equals", "equals: " + equals + " " + page + " " + that.page);
            return equals;
        }

        @Override
        public int compareTo(RenderingTask another) {
            // Older timestamps come first; the queue gives no set order among tasks with equal
            // timestamps.
            return Long.compare(this.timestamp, another.timestamp);
        }

        @Override
        public String toString() {
            return "RenderingTask{" +
                    "page=" + page +
                    (this.thumbnail ? " THUMB" : "") +
                    (!this.thumbnail ? " bounds=" + bounds : "") +
                    '}';
        }
    }

    /**
     * The new settings are read by later addRenderingTask calls and by any render that checks
     * showDebugOutlines after this assignment.
     */
    public void updatePdfSettings(PdfViewerSettings pdfViewerSettings) {
        this.pdfViewerSettings = pdfViewerSettings;
    }
}
