/*
 * Runs PdfViewer inside a real activity with native graphics and checks what the app sees through
 * its callbacks and on screen. setUp fills the view and records every callback into lists. Since
 * rendering happens on a worker thread, tests poll with waitFor, which advances the paused main
 * looper so posted results land and sleeps so the worker gets real time. What is drawn is read
 * back by rendering the whole viewer into a bitmap and classing one pixel by the colour SamplePdfs
 * gives each page. Tests cover each document source, page changes from swipes, jumps and dual-page
 * mode, a failing page that is reported without stopping later pages, and taps and double-tap
 * zoom.
 */
package pdfviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.doCallRealMethod;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.spy;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import com.shockwave.pdfium.PdfiumCore;

import example.SamplePdfs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import pdfviewer.listener.VisibleAreaChangedEvent;
import pdfviewer.source.DocumentSource;
import pdfviewer.source.ProgressiveDocumentSource;
import pdfviewer.source.SingleFileDocumentSource;
import pdfviewer.source.StaticMultiFileDocumentSource;
import pdfviewer.view.PdfViewer;
import pdfviewer.view.adapter.PdfPageView;

/**
 * PdfViewer in an activity, as the app joins it: sources, page changes, drawing, taps and zoom. The
 * viewer renders on its own worker thread and posts results to the (paused) main looper.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfViewerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;
    private PdfViewer viewer;
    /**
     * Copy-on-write lists, because callbacks may be added while the test thread polls and reads
     * them.
     */
    private final List<Integer> renders = new CopyOnWriteArrayList<>();
    private final List<String> pageChanges = new CopyOnWriteArrayList<>();
    private final List<Throwable> errors = new CopyOnWriteArrayList<>();
    private final List<String> taps = new CopyOnWriteArrayList<>();
    private final List<VisibleAreaChangedEvent> areas = new CopyOnWriteArrayList<>();
    private final List<String> logs = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        viewer = new PdfViewer(activity);
        activity.setContentView(viewer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        viewer.callbacks.setOnRender(renders::add);
        viewer.callbacks.setOnPageChange((pages, count) -> pageChanges.add(Arrays.toString(pages) + "/" + count));
        viewer.callbacks.setOnPageError((page, t) -> errors.add(t));
        viewer.callbacks.setOnPageTap((page, p) -> taps.add(String.format("%d %.2f %.2f", page, p.x, p.y)));
        viewer.callbacks.setOnVisibleAreaChangeListener(areas::add);
        // Only the tag of each debug log is kept; tests look for a tag to know a step happened.
        viewer.callbacks.setOnDebugLogListener((tag, message) -> logs.add(tag));
    }

    /** Runs the main looper while the viewer renders on its worker thread, until cond holds. */
    static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        // The deadline uses the wall clock, since looper time is virtual and moves only when
        // idled; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling for 20 ms of looper time runs results the worker posted, including delayed
            // ones, before the condition is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // The real sleep gives the worker thread time to progress between polls.
            Thread.sleep(20);
        }
    }

    private File pdf(String name, String... labels) throws Exception {
        return SamplePdfs.create(new File(tmp.getRoot(), name), labels);
    }

    private DocumentSource twoFiles() throws Exception {
        // Two files with one page each and no previews, giving a two-page document.
        return StaticMultiFileDocumentSource.from(Arrays.asList(pdf("a.pdf", "A"), pdf("b.pdf", "B")), Arrays.asList(null, null));
    }

    private void loadAndWaitForRender(DocumentSource source) throws InterruptedException {
        viewer.load(source);
        waitFor("onRender", () -> !renders.isEmpty());
    }

    /**
     * Which sample page's block is drawn at that point of the viewer (SamplePdfs colours page i of
     * a file by i % 3: blue, violet, orange), or -1 for white paper, an empty view or anything else.
     */
    private int pageDrawnAt(float fx, float fy) {
        int c = colourAt(fx, fy);
        // Worked cases: white paper has green above 150 and gives -1. The orange preview
        // 224,128,32 has green 128 and blue minus red -192, so it classes as page 2. Violet needs
        // blue only 10 to 60 above red.
        int blueMinusRed = Color.blue(c) - Color.red(c);
        if (Color.green(c) > 150) {
            return -1;
        }
        return blueMinusRed > 100 ? 0 : blueMinusRed > 10 && blueMinusRed < 60 ? 1 : blueMinusRed < -50 ? 2 : -1;
    }

    private int colourAt(float fx, float fy) {
        // A fresh bitmap of the whole viewer is drawn on every call, and the fractions are
        // truncated to a pixel, so 0.5 picks the middle pixel.
        Bitmap bitmap = Bitmap.createBitmap(viewer.getWidth(), viewer.getHeight(), Bitmap.Config.ARGB_8888);
        viewer.draw(new Canvas(bitmap));
        return bitmap.getPixel((int) (fx * viewer.getWidth()), (int) (fy * viewer.getHeight()));
    }

    private String lastPageChange() {
        // Null when there was no change yet, which is why callers compare with the expected string
        // on the left.
        return pageChanges.isEmpty() ? null : pageChanges.get(pageChanges.size() - 1);
    }

    /**
     * Depth-first search for the PdfPageView showing that page; views whose page data is not yet
     * set are skipped, and null means none was found.
     */
    private PdfPageView pageView(View view, int page) {
        if (view instanceof PdfPageView && ((PdfPageView) view).getPageData() != null
                && ((PdfPageView) view).getPageData().getPdfPageIndex() == page) {
            return (PdfPageView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                PdfPageView found = pageView(((ViewGroup) view).getChildAt(i), page);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void tap(float x, float y, long downTime) {
        // Down and up share the given down time and are 30 ms apart at the same point, so two
        // calls with down times 100 ms apart form a double tap.
        viewer.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
        viewer.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 30, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    @Config(qualifiers = "w600dp-h900dp")
    public void multiFileSourceDrawsThumbnailThenTiles() throws Exception {
        loadAndWaitForRender(twoFiles());
        waitFor("the page drawn", () -> pageDrawnAt(0.5f, 0.5f) == 0);
        // 600x800 px page in 512 px parts: a 4x4 grid, so tiles are asked for apart from the thumbnail
        waitFor("a tile cached", () -> logs.contains("PDF_CACHE_INCREASE"));
        // A short real pause, then a final idle, lets any late callback arrive, so the checks
        // below would catch a second onRender or an error.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        // onRender reports the page count once: [2] for the two files, while [0]/2 below means
        // page 0 shown of 2.
        assertEquals(Arrays.asList(2), renders);
        assertEquals("[0]/2", pageChanges.get(0));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void swipeMovesToTheNextPage() throws Exception {
        loadAndWaitForRender(twoFiles());
        float y = viewer.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The finger moves from 90% to 10% of the width in eight steps of 10 ms, a quick leftward
        // swipe that must land on page 1 with no page skipped or reported twice.
        viewer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, viewer.getWidth() * 0.9f, y, 0));
        for (int i = 1; i <= 8; i++) {
            viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, viewer.getWidth() * (0.9f - 0.1f * i), y, 0));
        }
        viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, viewer.getWidth() * 0.1f, y, 0));
        waitFor("page 1", () -> "[1]/2".equals(lastPageChange()));
        assertEquals(Arrays.asList("[0]/2", "[1]/2"), pageChanges);
    }

    @Test
    public void reattachedViewerLoadsAgainAndReportsPageChanges() throws Exception {
        loadAndWaitForRender(twoFiles());
        waitFor("the page drawn", () -> pageDrawnAt(0.5f, 0.5f) == 0);
        ViewGroup parent = (ViewGroup) viewer.getParent();
        // Removing and adding the viewer detaches and reattaches it; it must draw page 0 again and
        // still report a later jump.
        parent.removeView(viewer);
        parent.addView(viewer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        waitFor("the page drawn again", () -> pageDrawnAt(0.5f, 0.5f) == 0);
        viewer.jumpTo(1);
        waitFor("page 1", () -> "[1]/2".equals(lastPageChange()));
    }

    @Test
    public void aRenderingFailureIsReportedAndLaterPagesStillRender() throws Exception {
        DocumentSource source = spy(SingleFileDocumentSource.from(new PdfiumCore(activity), pdf("three.pdf", "1", "2", "3"), null));
        // Only the first preview request for page 0 throws; later ones call the real method, so
        // the failure reaches onPageError and the viewer keeps working.
        doThrow(new IllegalStateException("no preview")).doCallRealMethod().when(source).getPagePreviewFile(0);
        viewer.load(source);
        waitFor("the page error", () -> errors.stream().anyMatch(t -> t instanceof IllegalStateException));
        viewer.jumpTo(1);
        // Page 1 of this file is drawn violet, class 1.
        waitFor("page 1 drawn", () -> pageDrawnAt(0.5f, 0.5f) == 1);
    }

    @Test
    public void dualPageModeShowsPagesOneAndTwoTogether() throws Exception {
        loadAndWaitForRender(twoFiles());
        // Switched on right after a reload: the old loader is recycled, the new one not made yet.
        viewer.load(SingleFileDocumentSource.from(new PdfiumCore(activity), pdf("three.pdf", "1", "2", "3"), null));
        viewer.setDualPageMode(true);
        viewer.jumpTo(1);
        // In dual-page mode a jump to page 1 shows pages 1 and 2 as one change of a three-page
        // document.
        waitFor("pages 1 and 2", () -> "[1, 2]/3".equals(lastPageChange()));
        // page 1 is drawn bluish on the left half, page 2 reddish on the right half
        waitFor("both pages drawn", () -> pageDrawnAt(0.25f, 0.5f) == 1 && pageDrawnAt(0.75f, 0.5f) == 2);
    }

    @Test
    public void progressiveSourceDrawsAPageOnceItsFileArrives() throws Exception {
        SparseArray<Double> ids = new SparseArray<>();
        // A two-page progressive source with a value per page and no files yet.
        ids.put(0, 10.0);
        ids.put(1, 11.0);
        ProgressiveDocumentSource source = new ProgressiveDocumentSource(2, ids);
        viewer.load(source);
        waitFor("page 0 selected", () -> !pageChanges.isEmpty());
        // Until a file arrives, the viewer selects page 0 and reports errors but has not called
        // onRender.
        waitFor("failed attempts", () -> !errors.isEmpty()); // nothing to open or measure yet
        assertTrue(renders.isEmpty());
        assertFalse(pageDrawnAt(0.5f, 0.5f) == 0);

        // Once page 0's file arrives, the document renders with its full count of 2 and the page
        // is drawn.
        source.onPageAvailable(0, pdf("late.pdf", "late"));
        waitFor("onRender", () -> !renders.isEmpty());
        waitFor("the page drawn", () -> pageDrawnAt(0.5f, 0.5f) == 0);
        assertEquals(Arrays.asList(2), renders);
    }

    @Test
    public void singleFileSourceOpensEveryPageOfOneFile() throws Exception {
        loadAndWaitForRender(SingleFileDocumentSource.from(new PdfiumCore(activity), pdf("three.pdf", "1", "2", "3"), null));
        assertEquals(Arrays.asList(3), renders);
        assertEquals("[0]/3", pageChanges.get(0));
        viewer.jumpTo(2);
        waitFor("page 2", () -> "[2]/3".equals(lastPageChange()));
        waitFor("page 2 drawn", () -> pageDrawnAt(0.5f, 0.5f) == 2);
    }

    @Test
    public void fromAssetsCopiesTheAssetsThenLoads() throws Exception {
        try {
            activity.getAssets().open("page-a.pdf").close();
        } catch (IOException e) {
            fail("src/test/assets are not in the resource apk Robolectric reads (aapt in build/unpack-aars.sh needs -A)");
        }
        DocumentSource source = StaticMultiFileDocumentSource.fromAssets(activity,
                Arrays.asList("page-a.pdf", "page-b.pdf"), Arrays.asList("placeholder.png", "placeholder.png"));
        // fromAssets copies each asset into the cache directory under the asset name plus
        // "-pdfview.pdf" before returning, since the files exist right after the call.
        assertTrue(new File(activity.getCacheDir(), "page-a.pdf-pdfview.pdf").isFile());
        assertTrue(new File(activity.getCacheDir(), "page-b.pdf-pdfview.pdf").isFile());
        loadAndWaitForRender(source);
        assertEquals(Arrays.asList(2), renders);
        assertEquals("[0]/2", pageChanges.get(0));
        assertTrue(errors.isEmpty());
        // the copied preview (placeholder.png, orange 224,128,32) is decoded as the page's thumbnail
        waitFor("the preview drawn", () -> Color.red(colourAt(0.5f, 0.5f)) > 200 && Color.blue(colourAt(0.5f, 0.5f)) < 60);
    }

    @Test
    public void tapReportsThePageAndThePointAsFractions() throws Exception {
        loadAndWaitForRender(twoFiles());
        tap(viewer.getWidth() / 2f, viewer.getHeight() / 2f, SystemClock.uptimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // The looper is advanced 400 ms, not just idled, so work the viewer schedules with a delay
        // after the up event runs; the centre of page 0 is reported as 0.50, 0.50.
        assertEquals(Arrays.asList("0 0.50 0.50"), taps);
    }

    @Test
    public void doubleTapZoomsAndAsksForSharperTiles() throws Exception {
        loadAndWaitForRender(twoFiles());
        waitFor("first visible area", () -> !areas.isEmpty());
        // Before zooming, the whole of page 0 is visible.
        assertEquals(1f, areas.get(0).getVisibleParts().get(0).getVisibleAreaPercentage(), 0.001f);
        PdfPageView page = pageView(viewer, 0);
        // Grid size read before the zoom, to compare with the finer grid after it.
        int cellsBefore = page.getPageData().getTotalNbCellsInGrid();
        long t = SystemClock.uptimeMillis();
        tap(viewer.getWidth() / 2f, viewer.getHeight() / 2f, t);
        tap(viewer.getWidth() / 2f, viewer.getHeight() / 2f, t + 100);
        waitFor("zoomed visible area", () -> {
            List<VisibleAreaChangedEvent.VisiblePart> parts = areas.get(areas.size() - 1).getVisibleParts();
            // Zoomed in, page 0 is still the only visible page, but less than all of it shows.
            return parts.size() == 1 && parts.get(0).getPdfPageIndex() == 0 && parts.get(0).getVisibleAreaPercentage() < 1;
        });
        // a finer grid, of which only the visible cells are asked for
        assertTrue(page.getPageData().getTotalNbCellsInGrid() > cellsBefore);
        assertTrue(page.getPageData().getTotalNbCellsToRender() < page.getPageData().getTotalNbCellsInGrid());
        // A double tap zooms and is not reported as taps.
        assertTrue(taps.isEmpty());
    }

    @Test
    public void aFileThatIsNotAPdfEndsInPageError() throws Exception {
        File text = tmp.newFile("page.pdf");
        Files.write(text.toPath(), "not a pdf".getBytes());
        viewer.load(StaticMultiFileDocumentSource.from(Arrays.asList(text), Arrays.asList((File) null)));
        // The text file fails to open with an IOException through onPageError, and onRender has
        // not fired.
        waitFor("the file's open error", () -> errors.stream().anyMatch(t -> t instanceof IOException));
        assertTrue(renders.isEmpty());
    }
}
