/*
 * Starts the real MainActivity through BridgeTest on a phone, a 600dp tablet and a TV, and checks
 * what each form gets: the page loaded, the screen orientation and text zoom, and on a TV the
 * shell page, the user agent suffix, the exit interface and back-key handling. Plugin calls go
 * through the JS bridge as the page would make them, and each check reads the answer script the
 * bridge evaluates. The PanCast picker tests click or cancel the dialog the plugin shows, then
 * read the call's answer.
 */
package com.obnoto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class AppTest extends BridgeTest {
    /**
     * Makes Robolectric's UiModeManager report a TV; it must run before start(), which builds the
     * activity.
     */
    private void television() {
        shadowOf((UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    }

    @Test
    public void startsOnAPhone() {
        start();
        assertTrue(webView.getUrl(), webView.getUrl().startsWith(activity.getBridge().getLocalUrl()));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, activity.getRequestedOrientation());
        assertEquals(100, webView.getSettings().getTextZoom());
        final Bitmap poster = shadowOf(webView).getWebChromeClient().getDefaultVideoPoster();
        assertEquals(1, poster.getWidth());
        assertEquals(1, poster.getHeight());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void startsInLandscapeOnATablet() {
        start();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void startsTheTvShellOnATv() throws Exception {
        television();
        start();
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" ObnoToTV"));
        assertEquals(activity.getBridge().getLocalUrl() + "/tvshell/index.html", webView.getUrl());
        final Object tv = shadowOf(webView).getJavascriptInterface("ObnoToTV");
        // The interface is reached by reflection, as only its JS name is known here; idle() then
        // runs anything exit() left on the main looper before finishing is checked.
        tv.getClass().getMethod("exit").invoke(tv);
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnATvLeavesLocalPagesAndGoesBackOnRemoteOnes() {
        television();
        start();
        webView.loadUrl("https://example.com/watch");
        // On a remote page Back is consumed and sent to the page as a GoBack key script rather
        // than ending the activity.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("key:'GoBack'"));
        assertFalse(activity.isFinishing());

        webView.loadUrl(activity.getBridge().getLocalUrl() + "/tvshell/index.html");
        // On a local page an ACTION_UP and a repeated down (repeat count 1) are both consumed
        // without finishing; only the fresh down at the end finishes the activity.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1)));
        assertFalse(activity.isFinishing());
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void castIsAvailableOnAPhoneOnly() {
        start();
        // callAndWait returns the whole answer script, so the check matches a fragment of its
        // JSON.
        assertTrue(callAndWait("PanCast", "isAvailable", "{}").contains("\"data\":{\"available\":true}"));
    }

    @Test
    public void castIsNotAvailableOnATv() {
        television();
        start();
        assertTrue(callAndWait("PanCast", "isAvailable", "{}").contains("\"data\":{\"available\":false}"));
    }

    @Test
    public void fullscreenTurnsToLandscapeAndBack() {
        start();
        // Fullscreen switches to sensor landscape; turning it off gives back full-user, the
        // phone's start orientation.
        assertTrue(callAndWait("PanScreen", "fullscreen", "{\"on\":true}").contains("\"success\":true"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(callAndWait("PanScreen", "fullscreen", "{\"on\":false}").contains("\"success\":true"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, activity.getRequestedOrientation());
    }

    @Test
    public void pickerOpensMirroringOrCancels() {
        start();
        final String id = call("PanCast", "cast", "{}");
        AlertDialog picker = picker();
        assertEquals("Cast to", shadowOf(picker).getTitle().toString());
        final ListView list = rowsOf(picker);
        // Row 0 is screen mirroring; picking it resolves the call in mirror mode and opens the
        // system cast settings.
        assertEquals("Screen mirroring", list.getAdapter().getItem(0).toString());
        list.performItemClick(null, 0, 0);
        assertTrue(answer(id).contains("\"data\":{\"mode\":\"mirror\"}"));
        assertEquals("android.settings.CAST_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

        // pickTitle and mirrorLabel replace the default title and mirroring label; cancelling the
        // dialog rejects the call with a message saying cancelled.
        final String cancelled = call("PanCast", "cast", "{\"pickTitle\":\"Play on\",\"mirrorLabel\":\"Mirror\"}");
        picker = picker();
        assertEquals("Play on", shadowOf(picker).getTitle().toString());
        assertEquals("Mirror", rowsOf(picker).getAdapter().getItem(0).toString());
        picker.cancel();
        final String answer = answer(cancelled);
        assertTrue(answer, answer.contains("\"success\":false") && answer.contains("cancelled"));
    }
}
