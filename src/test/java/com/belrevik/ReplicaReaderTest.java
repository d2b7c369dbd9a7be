/*
 * Runs the viewer under Robolectric the way React Native drives it. The package's first view
 * manager creates each PdfViewer, and props go in through updateProperties as JavaScript-style
 * maps whose numbers are Double. Events are read back from the host's recorded list. setUp builds
 * the host, resumes it with a fresh activity, creates one view and writes three one-page sample
 * PDFs into a temporary folder. Each test sets props, then polls with waitUntil until an event or
 * a pixel colour appears; waitUntil advances the main looper in 20 ms steps while the viewer's own
 * threads run. Pixel checks draw the whole view into a bitmap and test its centre, or every pixel,
 * against colour ranges.
 */
package com.belrevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.views.view.ReactViewGroup;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import example.ReactHost;
import example.SamplePdfs;
import pdfviewer.view.PdfViewer;

/**
 * RCTReplicaReader driven as React Native drives it: the package's view manager creates the view,
 * props arrive as JavaScript maps (numbers as Double), events are read back from the host's bridge.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReplicaReaderTest {
    /**
     * View tag of the view from setUp, which events carry back as viewTag; tests that make another
     * view use TAG + 1 or TAG + 2 to tell the two apart.
     */
    private static final int TAG = 7;
    /**
     * Event name most tests wait for; its payload holds the publicationPageIds array.
     */
    private static final String PAGE = "onActivePageChanged";

    /**
     * Fresh folder per test for the sample PDFs; a path inside it that is never created serves as
     * a PDF that cannot load.
     */
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    private ReactHost host;
    private Activity activity;
    /**
     * The first view manager the package creates, cast unchecked in setUp to one for PdfViewer.
     */
    private ViewManager<PdfViewer, ?> manager;
    /**
     * The view that set() sends props to; tests replace it when they create another view.
     */
    private PdfViewer view;
    /**
     * Absolute paths of three one-page PDFs filled in by setUp, where pdfs[i] is labelled "Page
     * i+1".
     */
    private final String[] pdfs = new String[3];

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        host = new ReactHost(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Puts the host in the resumed state with this activity before any view exists; one test
        // calls it again to check the relayout on resume.
        host.context.onHostResume(activity);
        manager = new ReplicaReaderPackage().createViewManagers(host.context).get(0);
        view = newView(TAG);
        for (int i = 0; i < pdfs.length; i++) {
            // The files are named page0.pdf to page2.pdf, while their page labels are one-based.
            pdfs[i] = SamplePdfs.create(tmp.newFile("page" + i + ".pdf"), "Page " + (i + 1)).getAbsolutePath();
        }
    }

    /**
     * Loads a two-page publication with id 1, whose pages are 101 and 102. The first
     * onActivePageChanged must name only 101 and carry TAG, and the page block must reach the
     * centre pixel.
     */
    @Test
    public void fullPublicationSendsFirstPageIdAndDrawsIt() throws Exception {
        // Also checks the exported events: each maps to its own registrationName.
        Map<String, Object> exported = manager.getExportedCustomDirectEventTypeConstants();
        // Each of the four direct events must be exported with a registrationName equal to its own
        // name.
        for (String name : Arrays.asList(PAGE, "onClick", "onDebugLog", "onPercentageInViewChanged")) {
            assertEquals(name, ((Map<?, ?>) exported.get(name)).get("registrationName"));
        }

        set("publication", publication(1, pdfs[0], pdfs[1]));

        waitUntil("onActivePageChanged", () -> !host.events(PAGE).isEmpty());
        // The id arrives as Double, because the publication map is built from doubles.
        assertEquals(Arrays.asList(101.0), pageIds(0));
        assertEquals(TAG, host.events(PAGE).get(0).viewTag);
        waitUntil("page 101 drawn", () -> centre(ReplicaReaderTest::pageBlue));
    }

    /**
     * The first page has an empty pdfPath. The viewer still reports page 101 as active, but draws
     * nothing for it until the publication is sent again with the path.
     */
    @Test
    public void pageWithoutPdfLoadsProgressivelyAndIsAttachedWhenResent() throws Exception {
        set("publication", publication(1, "", pdfs[1]));
        waitUntil("onActivePageChanged", () -> !host.events(PAGE).isEmpty());
        assertEquals(Arrays.asList(101.0), pageIds(0));
        // Gives the viewer 300 ms to draw, so the negative check below is not just too early.
        idle(300);
        assertFalse("page 101 has no PDF yet, nothing to draw", centre(ReplicaReaderTest::pageBlue));

        set("publication", publication(1, pdfs[0], pdfs[1]));
        waitUntil("page 101 drawn once its PDF is attached", () -> centre(ReplicaReaderTest::pageBlue));
    }

    @Test
    public void sameLoadedIdChangesNothingNewIdReloads() throws Exception {
        set("publication", publication(1, pdfs[0], pdfs[1]));
        waitUntil("onActivePageChanged", () -> !host.events(PAGE).isEmpty());
        // Private field read by reflection; comparing it by identity with a later read shows
        // whether the publication was loaded again.
        Object source = field(view, "currentSource");
        // Drops the first load's events, so an empty list below means that no new event came.
        host.clearEvents();

        set("publication", publication(1, pdfs[0], pdfs[1]));
        idle(300);
        assertSame("a fully loaded id sent again is not reloaded", source, field(view, "currentSource"));
        assertTrue(host.events(PAGE).isEmpty());

        // Three pages: a page change of the same indexes and page count is dropped (see report).
        set("publication", publication(2, pdfs));
        waitUntil("onActivePageChanged of the new publication", () -> !host.events(PAGE).isEmpty());
        assertNotSame(source, field(view, "currentSource"));
        assertEquals(Arrays.asList(201.0), pageIds(0));
    }

    /**
     * A second view with its own tag gets the same publication id 1 and must still load it, report
     * it and draw it.
     */
    @Test
    public void secondLiveViewWithTheSameIdLoadsItToo() throws Exception {
        set("publication", publication(1, pdfs[0], pdfs[1]));
        waitUntil("onActivePageChanged", () -> !host.events(PAGE).isEmpty());
        host.clearEvents();
        // newView's setContentView replaces the first view in the activity, and set() now targets
        // the second.
        view = newView(TAG + 1);
        set("publication", publication(1, pdfs[0], pdfs[1]));
        waitUntil("onActivePageChanged of the second view", () -> !host.events(PAGE).isEmpty());
        assertEquals(TAG + 1, host.events(PAGE).get(0).viewTag);
        waitUntil("page 101 drawn", () -> centre(ReplicaReaderTest::pageBlue));
    }

    /**
     * initialPage is zero-based: with 1 and dual page mode, the first event names the pair 102 and
     * 103.
     */
    @Test
    public void dualPageModeSendsBothIds() throws Exception {
        // initialPage first: dual page mode set before a load must keep it.
        set("initialPage", 1.0);
        set("publication", publication(1, pdfs), "dualPageMode", true);
        waitUntil("onActivePageChanged", () -> !host.events(PAGE).isEmpty());
        assertEquals(Arrays.asList(102.0, 103.0), pageIds(0));
    }

    /**
     * Index 2.0 opens the third page, id 103.
     */
    @Test
    public void initialPageOpensThatPage() throws Exception {
        set("publication", publication(1, pdfs), "initialPage", 2.0);
        waitUntil("onActivePageChanged", () -> !host.events(PAGE).isEmpty());
        assertEquals(Arrays.asList(103.0), pageIds(0));
    }

    /**
     * The test placeholder shows orange at the centre, and the missing PDF keeps the page from
     * ever replacing it.
     */
    @Test
    public void placeholderFromFileShowsWhileThePageIsNotDrawn() throws Exception {
        // A PDF path that does not exist: the page never renders, so its placeholder stays.
        set("publication", publication(1, new File(tmp.getRoot(), "missing.pdf").getAbsolutePath()),
            "pagePlaceholderPath", new File("src/test/assets/placeholder.png").getAbsolutePath());
        assertPlaceholderStays();
        // A new placeholder while the old one is shown: the old bitmap is still drawable.
        set("pagePlaceholderPath", "asset:/placeholder.png");
        // Drawn at once after the prop change, with no idling in between.
        assertTrue(centre(ReplicaReaderTest::orange));
    }

    /**
     * The asset: prefix has the viewer read the placeholder from the app assets instead of a file
     * path.
     */
    @Test
    public void placeholderFromAssetShowsWhileThePageIsNotDrawn() throws Exception {
        // Robolectric reads assets from the resource apk only: build/unpack-aars.sh packs
        // src/test/assets into it (aapt -A).
        try (InputStream in = activity.getAssets().open("placeholder.png")) {
            // Fails here, rather than as a missing placeholder, when the asset was not packed into
            // the apk.
            assertTrue(in.read() >= 0);
        }
        set("publication", publication(1, new File(tmp.getRoot(), "missing.pdf").getAbsolutePath()),
            "pagePlaceholderPath", "asset:/placeholder.png");
        assertPlaceholderStays();
    }

    /**
     * A single tap at the view centre must send onClick with page 101 and x and y of about 0.5,
     * the fractions of the page where the tap landed.
     */
    @Test
    public void tapSendsPageIdAndFractions() throws Exception {
        loadAndWaitDrawn();
        host.clearEvents();
        tap(view.getWidth() / 2f, view.getHeight() / 2f, SystemClock.uptimeMillis());
        // Advances past the double-tap timeout, since a single tap is only confirmed once no
        // second tap has followed.
        shadowOf(Looper.getMainLooper()).idleFor(400, TimeUnit.MILLISECONDS);
        waitUntil("onClick", () -> !host.events("onClick").isEmpty());
        ReadableMap click = host.events("onClick").get(0).payload;
        assertEquals(101.0, click.getDouble("publicationPageId"), 0);
        assertEquals(0.5, click.getDouble("x"), 0.01);
        assertEquals(0.5, click.getDouble("y"), 0.01);
    }

    /**
     * Double tapping the centre zooms in, so an onPercentageInViewChanged for page 101 alone
     * should report less than all of the page visible.
     */
    @Test
    public void doubleTapZoomReportsLessOfThePageInView() throws Exception {
        loadAndWaitDrawn();
        host.clearEvents();
        doubleTapCentre();
        waitUntil("onPercentageInViewChanged below 1", () -> {
            for (ReactHost.Event e : host.events("onPercentageInViewChanged")) {
                ReadableArray parts = e.payload.getArray("visibleParts");
                // Only a payload with exactly one visible part counts; payloads with two parts are
                // skipped.
                ReadableMap part = parts.size() == 1 ? parts.getMap(0) : null;
                if (part != null && part.getDouble("publicationPageId") == 101.0 && part.getDouble("visibleAreaPercentage") < 1) {
                    return true;
                }
            }
            return false;
        });
        // The two taps form one double tap, so no click is sent.
        assertTrue(host.events("onClick").isEmpty());
    }

    /**
     * Zooming must produce a PDF_CACHE_INCREASE debug event whose message is exactly "[0, 50[".
     */
    @Test
    public void debugLogCarriesCacheLogs() throws Exception {
        loadAndWaitDrawn();
        doubleTapCentre();
        waitUntil("PDF_CACHE_INCREASE log", () -> {
            for (ReactHost.Event e : host.events("onDebugLog")) {
                if ("PDF_CACHE_INCREASE".equals(e.payload.getString("tag"))) {
                    // Asserted inside the poll, so a first matching log with another message fails
                    // at once instead of timing out.
                    assertEquals("[0, 50[", e.payload.getString("message"));
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void debugOutlinePropsDrawGridAndTileOutlines() throws Exception {
        // The grid comes with the publication, as JavaScript sends its first props.
        set("publication", publication(1, pdfs[0], pdfs[1]), "showNormalizedGridDebugOutlines", true);
        // Any magenta pixel counts: the grid is made of hairlines, so the centre pixel alone would
        // not do.
        waitUntil("magenta grid drawn", () -> any(draw(), ReplicaReaderTest::magenta));
        // The page's own blue is not pure Color.BLUE, so a pure blue pixel can only come from the
        // tile outlines, which are still off.
        assertFalse(any(draw(), c -> c == Color.BLUE));
        set("showDebugOutlines", true);
        waitUntil("blue outline of the page's tiles drawn", () -> any(draw(), c -> c == Color.BLUE));
    }

    @Test
    public void hostResumeLaysOutAgainAndDropResetsPublication() throws Exception {
        // React Native's own parent: it lays out no children and swallows their layout requests;
        // the view is measured and placed as UIManager's updateLayout does.
        ReactViewGroup root = new ReactViewGroup(activity);
        activity.setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        PdfViewer first = view;
        // Created outside newView, so it becomes a child of root rather than the activity's
        // content view.
        view = manager.createView(TAG + 1, new ThemedReactContext(host.context, activity), null, null, null);
        root.addView(view);
        // Dropping another view leaves this one's resume listener in place.
        manager.onDropViewInstance(first);
        // Sized and placed by hand at 320 by 470, since root lays out no children.
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 320, 470);
        set("publication", publication(1, pdfs[0], pdfs[1]));
        waitUntil("page 101 drawn", () -> centre(ReplicaReaderTest::pageBlue));
        // Lets pending work settle before a layout request is made by hand.
        idle(100);

        // The viewer's first child; its layout request climbs up towards root.
        View pager = view.getChildAt(0);
        pager.requestLayout();
        idle(100);
        // Still flagged after idling, because nothing laid the child out again.
        assertTrue("the request stops at React Native's parent", pager.isLayoutRequested());
        host.context.onHostResume(activity);
        idle(100);
        assertFalse("the host's resume lays the view out again", pager.isLayoutRequested());

        // A dropped view resets the manager's publication state: a new view gets the same one.
        manager.onDropViewInstance(view);
        host.clearEvents();
        // The new tag tells its events apart from those of the dropped view.
        view = newView(TAG + 2);
        set("publication", publication(1, pdfs[0], pdfs[1]));
        waitUntil("onActivePageChanged after the drop", () -> !host.events(PAGE).isEmpty());
        assertEquals(TAG + 2, host.events(PAGE).get(0).viewTag);
        assertEquals(Arrays.asList(101.0), pageIds(0));
    }

    // --- helpers ---

    private PdfViewer newView(int tag) {
        // Passes no initial props or state; each view gets its own themed context built on the
        // shared host context and the test activity.
        PdfViewer v = manager.createView(tag, new ThemedReactContext(host.context, activity), null, null, null);
        // Made the activity's whole content so it is laid out at screen size; this also removes
        // any earlier view.
        activity.setContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return v;
    }

    private void set(Object... keysAndValues) {
        // Alternating keys and values, such as set("initialPage", 1.0), become one diff map, so
        // several props passed in one call arrive in one update.
        manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of(keysAndValues)));
    }

    /** Pages with ids id*100+1, id*100+2 ..., as JavaScript sends them. */
    private static JavaOnlyMap publication(int id, String... pdfPaths) {
        // For id 1 and two paths this gives pages 101 and 102, each with an empty imagePath.
        JavaOnlyArray pages = new JavaOnlyArray();
        for (int i = 0; i < pdfPaths.length; i++) {
            // Computed as a double, for example 1 * 100.0 + 0 + 1 = 101.0, as JavaScript would
            // send it.
            pages.pushMap(JavaOnlyMap.of("publicationPageId", id * 100.0 + i + 1, "pdfPath", pdfPaths[i], "imagePath", ""));
        }
        return JavaOnlyMap.of("id", (double) id, "pages", pages);
    }

    private List<Object> pageIds(int index) {
        // The publicationPageIds of the index-th onActivePageChanged event, as a list of Doubles.
        return host.events(PAGE).get(index).payload.getArray("publicationPageIds").toArrayList();
    }

    private void loadAndWaitDrawn() throws InterruptedException {
        set("publication", publication(1, pdfs[0], pdfs[1]));
        waitUntil("page 101 drawn", () -> centre(ReplicaReaderTest::pageBlue));
    }

    private void assertPlaceholderStays() throws InterruptedException {
        // First waits for orange to appear, then after 300 ms checks that a shown ImageView still
        // holds a drawable and that orange is still drawn.
        waitUntil("orange placeholder drawn", () -> centre(ReplicaReaderTest::orange));
        idle(300);
        // Depth-first search for the first shown ImageView.
        ImageView logo = findImageView(view);
        assertNotNull("a page view shows its placeholder", logo);
        assertNotNull(logo.getDrawable());
        assertTrue("still the placeholder", centre(ReplicaReaderTest::orange));
    }

    private void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // Wall-clock limit of 15 s for the whole wait, checked between 20 ms idles; on timeout the
        // failure lists every recorded event.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; events: " + host.events());
            }
            idle(20);
        }
    }

    /** Runs the main looper while the viewer renders on its own threads. */
    private static void idle(long millis) throws InterruptedException {
        // Rounds up to 20 ms steps: idle(30) runs two steps and idle(300) runs fifteen. Each step
        // advances the main looper by 20 ms, then sleeps 20 ms of real time so the render threads
        // make progress.
        for (long slept = 0; slept < millis; slept += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    private void tap(float x, float y, long downTime) {
        // Down and up share the down time, are 30 ms apart at the same point and use meta state 0,
        // forming one tap.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 30, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void doubleTapCentre() {
        long now = SystemClock.uptimeMillis();
        tap(view.getWidth() / 2f, view.getHeight() / 2f, now);
        // The second tap starts 100 ms after the first, close enough for the gesture detector to
        // pair the two as a double tap.
        tap(view.getWidth() / 2f, view.getHeight() / 2f, now + 100);
    }

    private Bitmap draw() {
        // A view that is not laid out yet gives a blank 1 by 1 bitmap, so pixel checks fail
        // instead of throwing on a zero size.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the whole view tree into an ARGB_8888 bitmap of the view's size; the class-level
        // native graphics mode supplies real pixels.
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private boolean centre(IntPredicate colour) {
        Bitmap bitmap = draw();
        // The centre pixel, for example (160, 235) for a 320 by 470 view.
        return colour.test(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
    }

    private static boolean any(Bitmap bitmap, IntPredicate colour) {
        // Reads every pixel into one array, row by row, with a stride equal to the width.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return Arrays.stream(pixels).anyMatch(colour);
    }

    /** The pages' block, rgb(51, 102, 204). */
    private static boolean pageBlue(int c) {
        // Each channel may differ from the target by at most 19, so scaling and smoothing still
        // match.
        return Math.abs(Color.red(c) - 51) < 20 && Math.abs(Color.green(c) - 102) < 20 && Math.abs(Color.blue(c) - 204) < 20;
    }

    private static boolean magenta(int c) {
        // Loose range around Color.MAGENTA, the grid paint's colour, allowing for blended edges of
        // the hairlines.
        return Color.red(c) > 150 && Color.blue(c) > 150 && Color.green(c) < 100;
    }

    private static boolean orange(int c) {
        // High red, middle green and low blue: the orange of the test placeholder.
        return Color.red(c) > 200 && Color.green(c) > 60 && Color.green(c) < 200 && Color.blue(c) < 80;
    }

    private static ImageView findImageView(View v) {
        // Only a shown view counts, so a hidden placeholder is skipped.
        if (v instanceof ImageView && v.isShown()) {
            return (ImageView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ImageView found = findImageView(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Object field(Object target, String name) throws Exception {
        // Looks only at fields declared on the runtime class itself, not on its superclasses.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
