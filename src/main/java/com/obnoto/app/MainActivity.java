package com.obnoto.app;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

public class MainActivity extends BridgeActivity {
    private boolean tv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Phones follow the user's rotation setting; tablets (≥600dp) stay
        // in landscape.
        final boolean phone = getResources().getConfiguration().smallestScreenWidthDp < 600;
        // The 600dp smallest-width rule also appears in ScreenPlugin.fullscreen; keep both alike.
        setRequestedOrientation(phone ? ActivityInfo.SCREEN_ORIENTATION_FULL_USER
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // Custom plugins must be registered before super() boots the bridge.
        registerPlugin(CastPlugin.class);
        registerPlugin(ScreenPlugin.class);
        super.onCreate(savedInstanceState);

        // Ignore the system font scale in the WebView.
        bridge.getWebView().getSettings().setTextZoom(100);

        // TV: the web layer renders the dedicated TV shell.
        final UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        tv = uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        if (tv) {
            // Mark the user agent as the TV app and use a wide viewport.
            WebSettings wvs = bridge.getWebView().getSettings();
            // Appended to the existing agent so the web layer can detect the TV app.
            wvs.setUserAgentString(wvs.getUserAgentString() + " ObnoToTV");
            wvs.setUseWideViewPort(true);
            wvs.setLoadWithOverviewMode(true);
            // Lets the TV shell close the app.
            bridge.getWebView().addJavascriptInterface(new Object() {
                // Exposed as window.ObnoToTV.exit(), on TV only. Bridge methods run off the UI
                // thread, hence runOnUiThread.
                @JavascriptInterface
                public void exit() { runOnUiThread(() -> finish()); }
            }, "ObnoToTV");
            // Replaces the page the bridge loaded at startup.
            bridge.getWebView().loadUrl(bridge.getLocalUrl() + "/tvshell/index.html");
        }

        // Blank 1x1 poster instead of the default video placeholder.
        bridge.getWebView().setWebChromeClient(new BridgeWebChromeClient(bridge) {
            @Override
            public Bitmap getDefaultVideoPoster() {
                // A fresh, transparent bitmap on every call.
                return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // On TV, Back is always consumed, including UP events and repeats.
        if (tv && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Only the first DOWN acts, so holding Back fires once.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                // Outside the local app pages, Back goes to the page as a
                // GoBack key; on them, it leaves the app.
                WebView wv = bridge.getWebView();
                String url = wv.getUrl();
                // A null URL counts as a local page and exits the app.
                if (url != null && !url.startsWith(bridge.getLocalUrl())) {
                    wv.evaluateJavascript("(document.activeElement||document.body)"
                            + ".dispatchEvent(new KeyboardEvent('keydown',{key:'GoBack',bubbles:true,cancelable:true}))", null);
                } else {
                    finish();
                }
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
