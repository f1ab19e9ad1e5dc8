/*
 * The start: runs the app under Robolectric as a device would. MainActivity comes from the
 * manifest's launcher entry and is created, started, resumed and shown; the main looper runs on
 * Robolectric's clock until the opening has left; then the activity's own WebViewClient is asked
 * for the page and the bridge for the cellar. Its output is no test report.
 */
package fr.belvino.cellarink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public final class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Device.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Device {
        @Test public void start() throws Exception {
            MainActivity activity = launch().get();
            playOpening(activity);
            WebView web = web(activity);
            System.out.println("loaded " + shadowOf(web).getLastLoadedUrl());
            WebResourceResponse page = request(web, "https://cellar.local/index.html", Map.of());
            // A response built without a status is sent by the WebView as 200.
            int status = page.getStatusCode() == 0 ? 200 : page.getStatusCode();
            System.out.println("index.html: " + status + " " + page.getMimeType()
                    + " " + page.getData().readAllBytes().length + " bytes");
            System.out.println("Cellar.read(): " + bridge(web).read());
        }
    }

    /** The launcher entry's activity, created, started, resumed and shown. */
    static ActivityController<MainActivity> launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("fr.belvino.cellarink");
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        @SuppressWarnings("unchecked")
        ActivityController<MainActivity> controller = (ActivityController<MainActivity>)
                Robolectric.buildActivity(type, intent).setup();
        // The window manager's part: the app's window is now visible.
        controller.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        return controller;
    }

    /** Runs the main looper until the opening has reached its end frame and left. */
    static void playOpening(Activity activity) {
        for (int step = 0; step < 600 && find(activity.getWindow().getDecorView(), LaunchIntro.class) != null; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        if (find(activity.getWindow().getDecorView(), LaunchIntro.class) != null) throw new IllegalStateException("opening still shown");
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static WebView web(Activity activity) {
        return find(activity.getWindow().getDecorView(), WebView.class);
    }

    static MainActivity.Bridge bridge(WebView web) {
        return (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("Cellar");
    }

    /** Asks the activity's WebViewClient for url as the WebView would. */
    static WebResourceResponse request(WebView web, String url, Map<String, String> headers) {
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request);
    }
}
