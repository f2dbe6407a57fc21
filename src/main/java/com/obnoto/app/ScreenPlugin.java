/*
 * Lets the web layer switch fullscreen on or off, setting the activity's requested orientation and
 * the navigation bar's visibility on the UI thread, then resolving the call.
 */
package com.obnoto.app;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Fullscreen mode: landscape orientation and a hidden navigation bar.
@CapacitorPlugin(name = "PanScreen")
public class ScreenPlugin extends Plugin {
    @PluginMethod
    public void fullscreen(PluginCall call) {
        // A missing or null 'on' counts as false, which restores the normal layout.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        getActivity().runOnUiThread(() -> {
            Activity activity = getActivity();
            // Landscape while fullscreen and on tablets; phones otherwise
            // follow the user's rotation setting.
            final boolean phone = activity.getResources().getConfiguration()
                    .smallestScreenWidthDp < 600;
            // Example: a phone (smallest width under 600 dp) leaving fullscreen returns to the
            // user's rotation setting, while a tablet stays in sensor landscape either way.
            activity.setRequestedOrientation(on || !phone
                    ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
            // Only the navigation bar is hidden; the status bar stays.
            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
                    activity.getWindow(), activity.getWindow().getDecorView());
            if (on) {
                // With this behavior a swipe shows the navigation bar only temporarily, and it
                // hides again by itself.
                controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsetsCompat.Type.navigationBars());
            } else {
                controller.show(WindowInsetsCompat.Type.navigationBars());
            }
            // Resolves after the orientation and bar changes have been requested on the UI thread.
            call.resolve();
        });
    }
}
