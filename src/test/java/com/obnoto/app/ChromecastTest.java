/*
 * Drives the Chromecast paths of the PanCast plugin against mocked Cast framework classes. The
 * @Before hook stubs CastContext before start(), then captures the session listener the app
 * registers, so a test can fire session start, failure and end by hand. finishLoad() answers each
 * RemoteMediaClient load with a status code, and kitchen() publishes a Cast route in the real
 * MediaRouter so the picker lists it. Each test then posts PanCast calls and reads their answers
 * as BridgeTest does.
 */
package com.obnoto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.app.AlertDialog;
import android.content.Context;
import android.content.IntentFilter;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;

/**
 * The Chromecast paths. Google Play services and the Chromecast are the host and the device:
 * Mockito stands in for CastContext, its SessionManager, the CastSession and its RemoteMediaClient;
 * the route table is the real MediaRouter with a provider that publishes one Cast route.
 */
public class ChromecastTest extends BridgeTest {
    /**
     * The control category for the default receiver; both the merged selector and the Kitchen
     * route's filter use it, so the router counts that route as a Cast device.
     */
    private static final String CAST_CATEGORY =
            CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID);

    private MockedStatic<CastContext> castContexts;
    private final SessionManager sessions = mock(SessionManager.class);
    private final CastSession session = mock(CastSession.class);
    private final RemoteMediaClient client = mock(RemoteMediaClient.class);
    @SuppressWarnings("unchecked")
    private final PendingResult<RemoteMediaClient.MediaChannelResult> loading = mock(PendingResult.class);
    private SessionManagerListener<CastSession> listener;
    private int loadsAnswered;

    @Before
    @SuppressWarnings("unchecked")
    public void startWithCast() {
        final CastContext castContext = mock(CastContext.class);
        castContexts = mockStatic(CastContext.class);
        // All stubs are set before start(), since the app registers its session listener while
        // starting, as the verify below checks.
        castContexts.when(() -> CastContext.getSharedInstance(any(Context.class))).thenReturn(castContext);
        when(castContext.getSessionManager()).thenReturn(sessions);
        when(castContext.getMergedSelector()).thenReturn(
                new MediaRouteSelector.Builder().addControlCategory(CAST_CATEGORY).build());
        when(session.getRemoteMediaClient()).thenReturn(client);
        when(client.load(any(MediaLoadRequestData.class))).thenReturn(loading);
        start();
        final ArgumentCaptor<SessionManagerListener<CastSession>> registered =
                ArgumentCaptor.forClass(SessionManagerListener.class);
        // Exactly one registration for CastSession is expected; the captured listener stands for
        // the Cast framework's callbacks in the tests.
        verify(sessions).addSessionManagerListener(registered.capture(), eq(CastSession.class));
        listener = registered.getValue();
    }

    @After
    public void closeCast() {
        castContexts.close();
        // Clears the global router, so routes a test published do not carry into the next test.
        MediaRouter.resetGlobalRouter();
    }

    /** Waits for the next load, answers it with this status code and returns what it loads. */
    @SuppressWarnings("unchecked")
    private MediaInfo finishLoad(int status) {
        // Waits until the pending result has more invocations than loads already answered; after
        // one answered load, a second call on it means a new load was set up.
        await("a load", () -> mockingDetails(loading).getInvocations().size() > loadsAnswered ? true : null);
        loadsAnswered++;
        final ArgumentCaptor<MediaLoadRequestData> request = ArgumentCaptor.forClass(MediaLoadRequestData.class);
        // With atLeastOnce the captors hold every call, and getValue() gives the latest, which is
        // the load just waited for.
        verify(client, atLeastOnce()).load(request.capture());
        final ArgumentCaptor<ResultCallback<RemoteMediaClient.MediaChannelResult>> callback =
                ArgumentCaptor.forClass(ResultCallback.class);
        verify(loading, atLeastOnce()).setResultCallback(callback.capture());
        final RemoteMediaClient.MediaChannelResult result = mock(RemoteMediaClient.MediaChannelResult.class);
        // Running the callback on the test thread completes the load as the receiver would; code 0
        // is success in Play services.
        when(result.getStatus()).thenReturn(new Status(status));
        callback.getValue().onResult(result);
        return request.getValue().getMediaInfo();
    }

    /** Publishes one Chromecast route, named Kitchen, in the real MediaRouter. */
    private MediaRouter.RouteInfo kitchen() {
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(CAST_CATEGORY);
        // The route controller does nothing, so selecting the route changes only the router's
        // state.
        final MediaRouteProvider provider = new MediaRouteProvider(activity) {
            @Override
            public RouteController onCreateRouteController(String routeId) {
                return new RouteController() {};
            }
        };
        provider.setDescriptor(new MediaRouteProviderDescriptor.Builder()
                .addRoute(new MediaRouteDescriptor.Builder("kitchen", "Kitchen")
                        .addControlFilter(filter)
                        .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                        .build())
                .build());
        final MediaRouter router = MediaRouter.getInstance(activity);
        router.addProvider(provider);
        // idle() lets the router take in the provider's descriptor before its routes are read.
        idle();
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            if (route.getName().equals("Kitchen")) return route;
        }
        throw new AssertionError("no Kitchen route");
    }

    /** Casts with no session and picks the Chromecast row; the call then waits for its session. */
    private String castToKitchen() {
        // The session manager mock has no current session here, so the plugin shows its picker
        // instead of loading.
        final String id = call("PanCast", "cast", "{\"url\":\"https://cdn.example/live.m3u8\"}");
        final AlertDialog picker = picker();
        rowsOf(picker).performItemClick(null, row(picker, "Kitchen · Chromecast"), 0);
        idle();
        return id;
    }

    @Test
    public void loadsIntoAConnectedSession() {
        // A connected current session makes the plugin load straight away, with no picker.
        when(session.isConnected()).thenReturn(true);
        when(sessions.getCurrentCastSession()).thenReturn(session);
        final String id = call("PanCast", "cast", "{\"url\":\"https://cdn.example/live.m3u8\","
                + "\"directUrl\":\"http://media.example/a.mp4\",\"title\":\"News\",\"subtitle\":\"Channel 1\","
                + "\"image\":\"https://cdn.example/poster.jpg\",\"live\":true,\"contentType\":\"video/mp2t\"}");
        // The load is finished before the answer is read; the checks show that url, not directUrl,
        // becomes the content id, while title, subtitle, image, live and contentType fill the
        // media info.
        MediaInfo info = finishLoad(0);
        assertTrue(answer(id).contains("\"data\":{\"mode\":\"cast\"}"));
        assertEquals("https://cdn.example/live.m3u8", info.getContentId());
        assertEquals("video/mp2t", info.getContentType());
        assertEquals(MediaInfo.STREAM_TYPE_LIVE, info.getStreamType());
        assertEquals("News", info.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals("Channel 1", info.getMetadata().getString(MediaMetadata.KEY_SUBTITLE));
        assertEquals("https://cdn.example/poster.jpg", info.getMetadata().getImages().get(0).getUrl().toString());

        final String failing = call("PanCast", "cast", "{\"url\":\"https://cdn.example/vod.m3u8\"}");
        // A non-zero status rejects the call with the code in its message; with only url set, the
        // load is sent as application/x-mpegurl and buffered.
        info = finishLoad(2100);
        assertTrue(answer(failing).contains("load failed: 2100"));
        assertEquals("application/x-mpegurl", info.getContentType());
        assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, info.getStreamType());
    }

    @Test
    public void pickingAChromecastStartsItsSession() {
        final MediaRouter.RouteInfo kitchen = kitchen();
        // Picking the row selects the route, and the call waits until the captured listener
        // reports a started session before it loads.
        final String id = castToKitchen();
        assertTrue(kitchen.isSelected());
        listener.onSessionStarted(session, "session-1");
        finishLoad(0);
        assertTrue(answer(id).contains("\"data\":{\"mode\":\"cast\"}"));

        final String failing = castToKitchen();
        // No current session is stubbed, so the second cast shows the picker again; a failed
        // session start rejects that call.
        listener.onSessionStartFailed(session, 2000);
        final String answer = answer(failing);
        assertTrue(answer, answer.contains("\"success\":false") && answer.contains("start failed"));
    }

    @Test
    public void aNewCastReplacesOneWaitingForItsSession() {
        kitchen();
        final String first = castToKitchen();
        // A second cast while the first still waits for its session rejects the first with
        // "replaced"; the second one's picker is then cancelled so it does not linger.
        call("PanCast", "cast", "{}");
        final String answer = answer(first);
        assertTrue(answer, answer.contains("\"success\":false") && answer.contains("replaced"));
        picker().cancel();
    }

    @Test
    public void stopEndsTheSessionAndSendsEnded() {
        // The addListener call keeps its callback id, and the ended event comes back under it.
        final String ended = call("PanCast", "addListener", "{\"eventName\":\"ended\"}");
        assertTrue(callAndWait("PanCast", "stop", "{}").contains("\"success\":true"));
        // Stop resolves and ends the current session with true, which also stops the receiver's
        // app; the ended event is sent once the listener reports the session ended.
        verify(sessions).endCurrentSession(true);
        listener.onSessionEnded(session, 0);
        assertTrue(answer(ended).contains("\"success\":true"));
    }
}
