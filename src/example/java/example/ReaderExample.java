/*
 * Drives the Android code without a device, with a ReactHost standing in for the bridge. Three
 * ReactPackages are instantiated and their native modules and view managers listed, then a
 * Robolectric activity is resumed on the host context. run() then goes through three stages in
 * order. The reader view gets a publication, is tapped and is drawn to PNG files. The consent
 * module is driven through its message and its consent activity, and two mappers turn JSON into
 * ERSDK objects. Events sent back to JavaScript are captured by the host and printed, and system
 * properties can replace the sample publication, event and user.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.belrevik.ReplicaReaderPackage;
import com.misano.MisaNoModule;
import com.misano.MisaNoPackage;
import com.misano.SourcepointActivity;
import com.tortara.Exceptions.MappingException;
import com.tortara.helpers.EventDataMapper;
import com.tortara.helpers.UserDataMapper;
import com.twipemobile.lib.ersdk.elements.EventData;
import com.twipemobile.lib.ersdk.elements.bundle.Article;
import com.twipemobile.lib.ersdk.elements.bundle.Bundle;
import com.twipemobile.lib.ersdk.elements.bundle.Page;
import com.twipemobile.lib.ersdk.elements.userdata.UserData;

import fr.torralio.AtInternetPackage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import pdfviewer.view.PdfViewer;

/**
 * The README's example: plays React Native's part for this code on the JVM and prints what the code
 * sends back. Not a test (it asserts nothing); run it with
 * {@code mvn -B -q test -Dtest=ReaderExample [-Dpublication=pub.json] [-DdualPageMode=true]
 * [-DinitialPage=1] [-Devent=event.json] [-Duser=user.json]}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderExample {
    /**
     * React tag passed to createView for the reader view.
     */
    private static final int VIEW_TAG = 11;
    /**
     * Relative to the working directory; holds the generated PDFs and the PNG snapshots, and run()
     * creates it first.
     */
    private static final File OUT = new File("target/example");

    /**
     * Used when no event property is given: a bundle with one publication, one page and one
     * article, carrying the fields mapAnalytics prints.
     */
    private static final String SAMPLE_EVENT = "{\"bundleReference\": \"b-2024-03-01\", \"bundleName\": \"Morning\","
        + " \"editionName\": \"National\", \"productName\": \"Daily\", \"bundleDateTime\": \"2024-03-01T08:30:00\","
        + " \"publication\": {\"publicationReference\": \"p-1\", \"publicationName\": \"Daily\", \"type\": \"replica\","
        + " \"format\": \"tabloid\", \"pages\": [{\"pageReference\": \"page-1\", \"pagePosition\": 1, \"section\": \"News\","
        + " \"thumbnailURL\": \"https://example.com/1.jpg\", \"percentageInView\": 80, \"articles\": [{\"articleReference\":"
        + " \"a-1\", \"title\": \"Headline\", \"author\": \"A. Writer\", \"percentageInView\": 60, \"wordCount\": 450,"
        + " \"properties\": {\"surfaceAreaPercentage\": 35, \"numberOfImages\": 2}}]}]}}";
    /**
     * Used when no user property is given.
     */
    private static final String SAMPLE_USER = "{\"userReference\": \"u-42\", \"type\": \"subscriber\"}";

    private ReactHost host;
    private Activity activity;

    @Test
    public void run() throws Exception {
        OUT.mkdirs();
        host = new ReactHost(RuntimeEnvironment.getApplication());
        List<ReactPackage> packages = Arrays.asList(new AtInternetPackage(), new ReplicaReaderPackage(), new MisaNoPackage());
        ViewManager readerManager = null;
        MisaNoModule consent = null;
        for (ReactPackage reactPackage : packages) {
            System.out.println("== " + reactPackage.getClass().getName());
            for (NativeModule module : reactPackage.createNativeModules(host.context)) {
                System.out.println("   native module " + module.getName() + " (" + module.getClass().getName() + ")");
                if (module instanceof MisaNoModule) {
                    // The only native module used later, by runConsentFlow.
                    consent = (MisaNoModule) module;
                }
            }
            for (ViewManager manager : reactPackage.createViewManagers(host.context)) {
                System.out.println("   view manager " + manager.getName() + " (" + manager.getClass().getName() + ")");
                // Keeps the last view manager seen. With this package order that is
                // RCTReplicaReaderManager, because MisaNoPackage, listed after it, returns no view
                // managers; showPublication relies on this when it casts the created view to
                // PdfViewer.
                readerManager = manager;
            }
        }

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Gives the context its current activity before the reader and consent stages; the consent
        // stage reads its activity launch back from this activity's shadow.
        host.context.onHostResume(activity);

        showPublication(readerManager);
        runConsentFlow(consent);
        mapAnalytics();
    }

    private void showPublication(ViewManager manager) throws Exception {
        System.out.println("== RCTReplicaReader");
        // The ThemedReactContext wraps the host context, so the viewer's listeners can cast
        // getContext() to a ReactContext and reach the recording emitter.
        PdfViewer view = (PdfViewer) manager.createView(VIEW_TAG, new ThemedReactContext(host.context, activity), null, null, null);
        // Attached full size to the activity, the view gets a layout once the main looper runs,
        // which writePng needs because createBitmap throws on a zero width or height.
        activity.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        JavaOnlyMap props = new JavaOnlyMap();
        String publicationFile = System.getProperty("publication");
        // A given file is parsed as JSON and converted the way JavaScript would hand it over;
        // otherwise three generated one-page PDFs are used.
        props.putMap("publication", publicationFile != null
            ? (ReadableMap) toReact(new JSONObject(read(publicationFile)))
            : samplePublication());
        // Set only when the property is present, so without it the key is absent from the map
        // rather than false.
        if (System.getProperty("dualPageMode") != null) {
            props.putBoolean("dualPageMode", Boolean.parseBoolean(System.getProperty("dualPageMode")));
        }
        if (System.getProperty("initialPage") != null) {
            // Parsed as a double because JavaScript numbers reach native code as doubles; a value
            // of 1 becomes 1.0.
            props.putDouble("initialPage", Double.parseDouble(System.getProperty("initialPage")));
        }
        System.out.println("   props " + props);
        // All props are applied in one updateProperties call.
        manager.updateProperties(view, new ReactStylesDiffMap(props));

        // Gives the viewer three seconds of real time to load and render while the main looper
        // keeps being drained.
        settle(3000);
        // printEvents also clears the list, so each block of output shows only the events since
        // the previous print.
        printEvents();
        writePng(view, "reader-loaded.png");

        // Left of the middle, so that in dual page mode the tap falls on the left page.
        System.out.println("   tap at 40% of the width, half the height");
        tap(view, view.getWidth() * 0.4f, view.getHeight() / 2f);
        settle(500);
        printEvents();

        System.out.println("   double tap in the middle of the page");
        // Two taps at the same point, 50 ms apart, form the double tap; the PNG taken after
        // settling shows the view that results.
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
        SystemClock.sleep(50);
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
        settle(3000);
        printEvents();
        writePng(view, "reader-zoomed.png");
    }

    private void runConsentFlow(MisaNoModule consent) {
        System.out.println("== MisaNo consent flow");
        consent.initializeConsentManager(22, "example.com");
        consent.loadMessage(args -> System.out.println("   onError callback"), args -> System.out.println("   onSuccess callback"));
        // Robolectric records the launch made during loadMessage instead of performing it. It is
        // picked up here, and the activity is built by hand from the same intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println("   started " + started.getComponent().getClassName());
        SourcepointActivity consentActivity = Robolectric.buildActivity(SourcepointActivity.class, started).setup().get();
        // The button id comes from the consent library's R class.
        View accept = consentActivity.findViewById(com.example.cmplibrary.R.id.accept_all_btn);
        System.out.println("   click on \"Accept all\"");
        // Clicking runs the button's handler synchronously; whether the activity then finishes is
        // printed, not checked.
        accept.performClick();
        System.out.println("   consent activity finishing: " + consentActivity.isFinishing());
        System.out.println("   host resumes");
        // Resuming the host again stands for returning from the consent activity before the grants
        // are read.
        host.context.onHostResume(activity);
        // A Promise mock whose default answer prints every method called on it with its arguments,
        // so whichever of resolve or reject the module calls shows in the output.
        consent.getAllVendorGrants(Mockito.mock(Promise.class, invocation -> {
            System.out.println("   getAllVendorGrants: promise." + invocation.getMethod().getName()
                + Arrays.toString(invocation.getArguments()));
            return null;
        }));
    }

    private void mapAnalytics() throws Exception {
        System.out.println("== EventDataMapper");
        String eventFile = System.getProperty("event");
        // Each mapper has its own try, so a MappingException from the event still lets the user
        // mapping run; other exceptions, such as unparsable JSON, end run().
        try {
            EventData eventData = EventDataMapper.createEventData(
                (ReadableMap) toReact(new JSONObject(eventFile != null ? read(eventFile) : SAMPLE_EVENT)));
            Bundle bundle = eventData.getBundle();
            System.out.println("   bundle " + bundle.getReference() + " '" + bundle.getBundleName() + "' edition "
                + bundle.getEditionName() + ", product " + bundle.getProductName() + ", date " + bundle.getDate());
            System.out.println("   publication " + bundle.getPublication().getReference() + " '" + bundle.getPublication().getName()
                + "' format " + bundle.getPublication().getFormat() + ", type " + bundle.getPublication().getType());
            for (Page page : bundle.getPublication().getPages()) {
                System.out.println("   page " + page.getReference() + " at " + page.getPosition() + " in " + page.getSection()
                    + ", " + page.getPercentageInView() + "% in view, thumbnail " + page.getThumbnailURL());
                for (Article article : page.getArticles()) {
                    System.out.println("      article " + article.getReference() + " '" + article.getTitle() + "' by "
                        + article.getAuthor() + ", " + article.getWordCount() + " words, " + article.getPercentageInView()
                        + "% in view, " + article.getCustomProperties());
                }
            }
        } catch (MappingException e) {
            System.out.println("   MappingException: " + e.getMessage());
        }

        System.out.println("== UserDataMapper");
        String userFile = System.getProperty("user");
        try {
            UserData user = UserDataMapper.createUserData(
                (ReadableMap) toReact(new JSONObject(userFile != null ? read(userFile) : SAMPLE_USER)));
            System.out.println("   user " + user.getUserReference() + ", type " + user.getType());
        } catch (MappingException e) {
            System.out.println("   MappingException: " + e.getMessage());
        }
    }

    /** Three one-page PDFs, with ids 101 to 103 and no preview images. */
    private JavaOnlyMap samplePublication() throws Exception {
        JavaOnlyArray pages = new JavaOnlyArray();
        for (int i = 1; i <= 3; i++) {
            File pdf = SamplePdfs.create(new File(OUT, "page" + i + ".pdf"), "Page " + i);
            // Page ids are 100 plus the page number, as doubles: 101.0, 102.0, 103.0; the files
            // are target/example/page1.pdf to page3.pdf.
            pages.pushMap(JavaOnlyMap.of("publicationPageId", 100.0 + i, "pdfPath", pdf.getAbsolutePath(), "imagePath", ""));
        }
        // Publication id 1.0, with the pages in order 1 to 3.
        return JavaOnlyMap.of("id", 1.0, "pages", pages);
    }

    /** Runs the main looper while the viewer renders on its own threads. */
    private static void settle(long millis) throws InterruptedException {
        // The deadline is in real time: the loop ends after millis real milliseconds, whatever the
        // looper's clock says.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Each pass advances the main looper's clock by 50 ms and runs what became due, then
            // sleeps 25 ms of real time for the viewer's threads. So settle(3000) makes no more
            // than about 120 passes.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Both events share one down time and one point; the up is stamped 30 ms later, so the
        // pair reads as a short tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, x, y, 0));
        // Advancing the looper by the same 30 ms runs messages posted while handling the gesture
        // before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.MILLISECONDS);
    }

    private void printEvents() {
        for (ReactHost.Event event : host.events()) {
            System.out.println("   event " + event);
        }
        host.clearEvents();
    }

    private static void writePng(View view, String name) throws Exception {
        // Sized to the view's current layout; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(OUT, name);
        try (OutputStream out = new FileOutputStream(file)) {
            // The quality of 100 has no effect on PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   wrote " + file.getPath());
    }

    private static String read(String path) throws Exception {
        // Reads the whole file as UTF-8 text; a relative path resolves against the working
        // directory.
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /** A JSON value as JavaScript hands it over: maps, arrays, doubles, strings, booleans. */
    private static Object toReact(Object json) throws Exception {
        // Recurses through the tree; each JSON value comes back as a JavaOnlyMap, JavaOnlyArray,
        // Double, Boolean, String or null.
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            JavaOnlyMap map = new JavaOnlyMap();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = toReact(object.get(key));
                // The converted value picks the typed put: a JSON 80 arrives as an Integer, comes
                // back as 80.0 and goes through putDouble, while a nested object goes through
                // putMap.
                if (value instanceof JavaOnlyMap) {
                    map.putMap(key, (JavaOnlyMap) value);
                } else if (value instanceof JavaOnlyArray) {
                    map.putArray(key, (JavaOnlyArray) value);
                } else if (value instanceof Double) {
                    map.putDouble(key, (Double) value);
                } else if (value instanceof Boolean) {
                    map.putBoolean(key, (Boolean) value);
                } else if (value == null) {
                    // The last step of toReact turns JSONObject.NULL into null, so a JSON null
                    // becomes an explicit null entry.
                    map.putNull(key);
                } else {
                    // Strings land here, with any other type the steps below leave as is.
                    map.putString(key, value.toString());
                }
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            Object[] items = new Object[array.length()];
            for (int i = 0; i < items.length; i++) {
                items[i] = toReact(array.get(i));
            }
            // Items keep their array order.
            return JavaOnlyArray.of(items);
        }
        if (json instanceof Number) {
            // Every number, integer or not, becomes a double, as JavaScript numbers do.
            return ((Number) json).doubleValue();
        }
        return json == JSONObject.NULL ? null : json;
    }
}
