/*
 * Runs the app under Robolectric through the Start helpers, with the Page shadow recording every
 * script the activity hands the WebView. The tests cover four things: loading the page from assets
 * through the activity's WebViewClient, serving stored media with optional byte ranges, holding
 * page events until the bridge reports ready, and laying out the window insets. Each test launches
 * its own activity. Requests are made by calling shouldInterceptRequest directly, so no network is
 * involved.
 */
package fr.belvino.cellarink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start, the page and media serving, the event queue and the window. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class AppTest {
    /**
     * Sends a request with no headers and keeps only the status; the not-found checks below need
     * nothing more.
     */
    private static int status(WebView web, String url) {
        return Start.request(web, url, Map.of()).getStatusCode();
    }

    /**
     * The opening view must be present right after launch. playOpening then runs the looper in 50
     * ms steps, up to 600 times, and throws if the view is still there, so this test also proves
     * the opening leaves on its own.
     */
    @Test public void launcherEntryLoadsThePageAndTheOpeningLeavesOnceShown() throws Exception {
        MainActivity activity = Start.launch().get();
        WebView web = Start.web(activity);
        assertEquals("https://cellar.local/index.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(Start.find(activity.getWindow().getDecorView(), LaunchIntro.class));
        Start.playOpening(activity);

        WebResourceResponse page = Start.request(web, "https://cellar.local/index.html", Map.of());
        assertEquals("text/html", page.getMimeType());
        // The served page must match the asset byte for byte, not merely be some HTML.
        assertArrayEquals(activity.getAssets().open("index.html").readAllBytes(), page.getData().readAllBytes());
        // Another host, a name under media/ that is not a media file name, and an unknown but
        // well-formed media name all give 404.
        assertEquals(404, status(web, "https://elsewhere.example/index.html"));
        assertEquals(404, status(web, "https://cellar.local/media/index.html"));
        assertEquals(404, status(web, "https://cellar.local/media/" + UUID.randomUUID() + ".png"));
    }

    @Test public void mediaIsServedWholeOrFromAnOpenRangeStart() throws Exception {
        MainActivity activity = Start.launch().get();
        WebView web = Start.web(activity);
        String name = UUID.randomUUID() + ".m4a";
        // Writes 1000 zero bytes where the store keeps media, so the URL below has a real file
        // behind it; the UUID name keeps runs apart.
        Files.write(new CellarStore(activity).media(name).toPath(), new byte[1000]);
        String url = "https://cellar.local/media/" + name;

        // A range starting at 0 gets the whole file with 200, so all 1000 bytes come back even
        // though only 0-99 were asked for.
        WebResourceResponse whole = Start.request(web, url, Map.of("Range", "bytes=0-99"));
        assertEquals(200, whole.getStatusCode());
        assertEquals("audio/mp4", whole.getMimeType());
        assertEquals(1000, whole.getData().readAllBytes().length);
        // An open range from 400 gets 206 and the last 600 bytes: 1000 - 400 = 600, ending at byte
        // 999.
        WebResourceResponse rest = Start.request(web, url, Map.of("Range", "bytes=400-"));
        assertEquals(206, rest.getStatusCode());
        assertEquals("bytes 400-999/1000", rest.getResponseHeaders().get("Content-Range"));
        assertEquals(600, rest.getData().readAllBytes().length);
        // Start 1000 equals the length and is past the last byte, 999, so nothing is served.
        assertEquals(404, Start.request(web, url, Map.of("Range", "bytes=1000-")).getStatusCode());
    }

    /**
     * Both commands answer before the page is ready: the empty permission result gives a mic error
     * and the canceled camera gives a cancel. Neither may reach the page until ready is called.
     */
    @Test public void eventsBeforeReadyAreHeldThenDeliveredInOrder() throws Exception {
        MainActivity activity = Start.launch().get();
        WebView web = Start.web(activity);
        Page page = Page.of(web);
        MainActivity.Bridge bridge = Start.bridge(web);
        bridge.command("record", "");
        bridge.command("photo", "");
        // Commands are posted to the main looper, so it must run before the permission request and
        // the camera intent exist.
        shadowOf(Looper.getMainLooper()).idle();
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[0], new int[0]);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(page.events().isEmpty());

        // Ready flushes the held events in the order they arose, so the mic error comes before the
        // cancel.
        bridge.ready("fr");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("error mic", page.next());
        assertEquals("cancel ", page.next());
        // Once ready, an event goes straight to the page.
        bridge.command("photo", "");
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("cancel ", page.next());
    }

    /**
     * Before ready, back leaves the activity instead of going to the page.
     */
    @Test public void backBeforeReadyLeavesTheActivity() throws Exception {
        MainActivity activity = Start.launch().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Insets of 60 on top and 90 at the bottom pad the stage by the same amounts. The tray is the
     * stage's second child: it is 90 tall, bottom-aligned, and has a -90 bottom margin, so it
     * fills the padded band under the page behind the navigation bar, in the bottom bar color.
     */
    @Test public void stageIsPaddedByTheBarsAndTheTrayLiesBehindTheNavigationBar() throws Exception {
        MainActivity activity = Start.launch().get();
        ViewGroup stage = (ViewGroup) Start.web(activity).getParent();
        stage.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 60, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 90)).build());
        assertEquals(60, stage.getPaddingTop());
        assertEquals(90, stage.getPaddingBottom());
        View tray = stage.getChildAt(1);
        FrameLayout.LayoutParams geometry = (FrameLayout.LayoutParams) tray.getLayoutParams();
        assertEquals(Gravity.BOTTOM, geometry.gravity);
        assertEquals(90, geometry.height);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, geometry.width);
        assertEquals(-90, geometry.bottomMargin);
        assertEquals(activity.getColor(R.color.bottom_bar), ((android.graphics.drawable.ColorDrawable) tray.getBackground()).getColor());
    }
}
