/*
 * Base class for each test: start() builds MainActivity with Robolectric, call() posts a plugin
 * call into the androidBridge interface, and answer() runs the main looper until the Page shadow
 * has recorded the script carrying that call's callback id. The Page shadow collects every
 * evaluated script in a shared list that answer() reads and trims. picker() and row() wait for
 * PanCast's dialog and its rows. Every wait goes through await(), which idles the main looper
 * between checks.
 */
package com.obnoto.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ServiceWorkerController;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.getcapacitor.MessageHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity in Robolectric, the Android host here, and calls its plugins as the web layer
 * does: through Capacitor's JS bridge, reading the answers that the bridge evaluates in the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BridgeTest.ServiceWorkers.class, BridgeTest.Page.class})
public abstract class BridgeTest {
    /** Robolectric has no WebView provider, so the service worker controller is a mock. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return Mockito.mock(ServiceWorkerController.class);
        }
    }

    /** Keeps every script that native code evaluates in the page, not only the last. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Copy-on-write, so answer() can stream and remove while new scripts are added.
         */
        final List<String> evaluated = new CopyOnWriteArrayList<>();

        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Recorded before delegating, so ShadowWebView still tracks the last evaluated script,
            // which AppTest reads.
            evaluated.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    protected MainActivity activity;
    protected WebView webView;
    // Ids count from 1 in each test instance, so the first call a test makes has id 1.
    private int lastCallbackId;
    // Kept so picker() skips a dialog it already returned and waits for a new one.
    private AlertDialog lastPicker;

    protected void start() {
        // A WebView package with a version name is registered before the activity is built, so
        // code asking for the current WebView package finds one.
        final PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        // Drains the work the activity posted while starting, so tests see its state once start()
        // returns.
        idle();
    }

    protected Page page() {
        return Shadow.extract(webView);
    }

    /** Posts a call as Capacitor's JS does and returns its callback id. */
    protected String call(String plugin, String method, String options) {
        // The options string is pasted in as raw JSON, so it must be a JSON object literal; for
        // example the first call of a test, call("PanCast", "stop", "{}"), posts callbackId "1"
        // with options {}.
        final String id = String.valueOf(++lastCallbackId);
        ((MessageHandler) page().getJavascriptInterface("androidBridge")).postMessage(
                "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
                        + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Runs the main looper until the bridge answers the call, and returns that answer's script. */
    protected String answer(String id) {
        final String script = await("an answer to call " + id, () -> page().evaluated.stream()
                .filter(s -> s.contains("\"callbackId\":\"" + id + "\"")).findFirst().orElse(null));
        // Removing the matched script lets a later answer with the same id, such as a listener
        // event after its registration, be found by the next answer() call.
        page().evaluated.remove(script);
        return script;
    }

    protected String callAndWait(String plugin, String method, String options) {
        return answer(call(plugin, method, options));
    }

    /** Waits for the next picker that PanCast shows. */
    protected AlertDialog picker() {
        return lastPicker = await("a picker", () -> {
            final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // Returns null, and so keeps waiting, until a showing dialog other than the last one
            // returned is found.
            return dialog != lastPicker && dialog != null && dialog.isShowing() ? dialog : null;
        });
    }

    /** The picker's list, whose adapter holds its rows. */
    protected static ListView rowsOf(AlertDialog picker) {
        // Assumes the dialog's view holds the list as its first child.
        return (ListView) ((ViewGroup) shadowOf(picker).getView()).getChildAt(0);
    }

    /** Waits until the picker has a row with this label, and returns its position. */
    protected static int row(AlertDialog picker, String label) {
        return await("a row " + label, () -> {
            final ListAdapter rows = rowsOf(picker).getAdapter();
            for (int i = 0; i < rows.getCount(); i++) {
                // Null until the row appears, as rows can be added while the dialog is open.
                if (label.equals(rows.getItem(i).toString())) return i;
            }
            return null;
        });
    }

    /** Runs the main looper until the value is there (not null), for up to 15 s, and returns it. */
    protected static <T> T await(String what, Supplier<T> value) {
        final long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            final T found = value.get();
            if (found != null) return found;
            // Other threads get time to post work between idles; after 15 s the wait fails with,
            // for example, "no a picker".
            pause(10);
        }
        throw new AssertionError("no " + what);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
