package com.obnoto.app;

import static org.junit.Assert.fail;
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

import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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
        final List<String> evaluated = new CopyOnWriteArrayList<>();

        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            evaluated.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;
    private int lastCallbackId;
    private AlertDialog lastPicker;

    protected MainActivity start() {
        final PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        idle();
        return activity;
    }

    protected Page page() {
        return Shadow.extract(webView);
    }

    /** Posts a call as Capacitor's JS does and returns its callback id. */
    protected String call(String plugin, String method, String options) {
        final String id = String.valueOf(++lastCallbackId);
        ((MessageHandler) page().getJavascriptInterface("androidBridge")).postMessage(
                "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
                        + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Runs the main looper until the bridge answers the call, and returns that answer's script. */
    protected String answer(String id) {
        final long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            for (String script : page().evaluated) {
                if (script.contains("\"callbackId\":\"" + id + "\"")) {
                    page().evaluated.remove(script);
                    return script;
                }
            }
            pause(10);
        }
        fail("no answer to call " + id);
        return null;
    }

    protected String callAndWait(String plugin, String method, String options) {
        return answer(call(plugin, method, options));
    }

    /** Waits for the next picker that PanCast shows. */
    protected AlertDialog picker() {
        final long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            idle();
            final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog != lastPicker && dialog.isShowing()) return lastPicker = dialog;
            pause(10);
        }
        throw new AssertionError("no picker");
    }

    /** The picker's list, whose adapter holds its rows. */
    protected static ListView rowsOf(AlertDialog picker) {
        return (ListView) ((ViewGroup) shadowOf(picker).getView()).getChildAt(0);
    }

    /** Waits until the picker has a row with this label, and returns its position. */
    protected static int row(AlertDialog picker, String label) {
        final long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            final ListAdapter rows = rowsOf(picker).getAdapter();
            for (int i = 0; i < rows.getCount(); i++) {
                if (label.equals(rows.getItem(i).toString())) return i;
            }
            pause(10);
        }
        throw new AssertionError("no row " + label);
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
