/*
 * Gives the Cast framework its options: the receiver is the default media receiver, and no session
 * providers are added beyond the framework's own.
 */
package com.obnoto.app;

import android.content.Context;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.List;

// Named in the manifest: the Cast framework loads it to start CastContext. The default media
// receiver plays the plain media URL that CastPlugin.loadPending sends.
public class CastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {
        // Only the receiver id is set; every other Cast option keeps the builder's default.
        return new CastOptions.Builder()
                .setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Null here means the app registers no extra session types.
        return null;
    }
}
