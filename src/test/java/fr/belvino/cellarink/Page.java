/*
 * Test helper: stands where the page stands. The shadow keeps every script MainActivity hands the
 * WebView, and events reads them back as the receiveNative calls the page would get.
 */
package fr.belvino.cellarink;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class Page extends ShadowWebView {
    private static final String CALL = "window.receiveNative(";
    final List<String> scripts = new ArrayList<>();
    private int taken;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    static Page of(WebView web) {
        return Shadow.extract(web);
    }

    /** The receiveNative calls so far, each as "method value". */
    List<String> events() throws Exception {
        List<String> events = new ArrayList<>();
        for (String script : scripts) {
            if (!script.startsWith(CALL)) continue;
            JSONArray call = new JSONArray("[" + script.substring(CALL.length(), script.length() - 1) + "]");
            events.add(call.getString(0) + " " + call.getString(1));
        }
        return events;
    }

    /** The next event not yet taken, running the main looper while the worker finishes. */
    String next() throws Exception {
        for (int i = 0; i < 3000 && events().size() == taken; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        List<String> events = events();
        return events.size() > taken ? events.get(taken++) : null;
    }
}
