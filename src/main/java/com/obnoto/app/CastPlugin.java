/*
 * Exposes a Capacitor plugin that sends the page's media to a Google Cast receiver or a UPnP
 * renderer, or sends the user to the system mirroring settings. A cast request either loads
 * straight into an already connected Cast session or opens a picker. Choosing a Cast route parks
 * the call in pending, and the session listener registered in load later loads the media into the
 * started or resumed session and settles that call. A DLNA pick runs Stop, SetAVTransportURI and
 * Play over SOAP on a worker thread and remembers the renderer's control URL so stop can halt it.
 */
package com.obnoto.app;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// Cast. Chromecast sessions via the Cast framework; smart TVs via
// DLNA/UPnP MediaRenderers, which play the resolved direct URL.
//
// isAvailable → false on Android TV; cast → {mode:'cast'} when a Google Cast
// session exists, else opens its own picker listing screen mirroring,
// Chromecast routes and any discovered DLNA renderers on the Wi-Fi;
// stop → tears down either. 'ended' fires when a Cast session ends.
@CapacitorPlugin(name = "PanCast")
public class CastPlugin extends Plugin {
    /**
     * The single cast call waiting for a Cast session. loadPending and rejectPending clear it as
     * they settle it, so a later session event cannot settle the same call twice.
     */
    private PluginCall pending;
    /**
     * Written on the UI thread by showPicker and the picker teardown, read by the discovery
     * thread, hence volatile. Clearing it ends the SSDP loop within one receive timeout and
     * suppresses rows still being described.
     */
    private volatile boolean scanning;

    /**
     * Returns null instead of throwing when the shared Cast context can't be obtained, so callers
     * null-check it and mirroring and DLNA still work without Cast.
     */
    private CastContext ctx() {
        try {
            return CastContext.getSharedInstance(getContext());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void load() {
        // The Cast context and its session manager are used on the main thread. With no Cast
        // context the listener is never registered and no Cast session events arrive.
        getActivity().runOnUiThread(() -> {
            final CastContext c = ctx();
            if (c != null) {
                c.getSessionManager().addSessionManagerListener(listener, CastSession.class);
            }
        });
    }

    /**
     * A started or resumed session loads the pending media and a failed start or resume rejects
     * it. The 'ended' event is emitted whether or not a call is pending, and the other callbacks
     * do nothing.
     */
    private final SessionManagerListener<CastSession> listener = new SessionManagerListener<CastSession>() {
        @Override
        public void onSessionStarted(CastSession s, String sid) {
            loadPending(s);
        }
        @Override
        public void onSessionResumed(CastSession s, boolean wasSuspended) {
            loadPending(s);
        }
        @Override
        public void onSessionStartFailed(CastSession s, int error) {
            rejectPending("start failed");
        }
        @Override
        public void onSessionResumeFailed(CastSession s, int error) {
            rejectPending("resume failed");
        }
        @Override
        public void onSessionEnded(CastSession s, int error) {
            notifyListeners("ended", new JSObject());
        }
        @Override public void onSessionStarting(CastSession s) {}
        @Override public void onSessionEnding(CastSession s) {}
        @Override public void onSessionSuspended(CastSession s, int reason) {}
        @Override public void onSessionResuming(CastSession s, String sid) {}
    };

    @PluginMethod
    public void isAvailable(PluginCall call) {
        // Off on Android TV.
        boolean tv = false;
        // A missing UiModeManager counts as not TV, so the call then resolves available: true.
        final UiModeManager m = (UiModeManager) getContext().getSystemService(Context.UI_MODE_SERVICE);
        if (m != null && m.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) tv = true;
        JSObject r = new JSObject();
        r.put("available", !tv);
        call.resolve(r);
    }

    @PluginMethod
    public void cast(PluginCall call) {
        // Any call still waiting from an earlier cast is rejected with 'replaced' first, since
        // pending holds one call. With a connected session the media loads without a picker.
        // Otherwise c may be null, and then the picker offers only mirroring and DLNA rows.
        getActivity().runOnUiThread(() -> {
            rejectPending("replaced");
            final CastContext c = ctx();
            final CastSession s = c != null ? c.getSessionManager().getCurrentCastSession() : null;
            if (s != null && s.isConnected()) {
                this.pending = call;
                loadPending(s);
                return;
            }
            showPicker(call, c);
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // The control URL is cleared before the worker thread starts, so a second stop doesn't
        // resend Stop. soap blocks on the network, hence the thread, and its failure is ignored.
        // The call resolves after ending any Cast session, without waiting for the DLNA Stop.
        if (dlnaControl != null) {
            final String control = dlnaControl;
            final String service = dlnaService;
            dlnaControl = null;
            new Thread(() -> {
                try {
                    soap(control, service, "Stop", "");
                } catch (Exception ignored) {}
            }).start();
        }
        getActivity().runOnUiThread(() -> {
            final CastContext c = ctx();
            if (c != null) c.getSessionManager().endCurrentSession(true);
            call.resolve();
        });
    }

    // Local picker: screen mirroring first (opens the system settings),
    // then Chromecast routes, then whatever UPnP MediaRenderers answer the
    // M-SEARCH.
    //
    // The dialog only closes on cancel/pick, so the scan and the router
    // callback are torn down from whichever exit is taken.
    private MediaRouter.Callback routerCb;

    private void showPicker(PluginCall call, CastContext ctx) {
        final Context activity = getActivity();
        final ArrayAdapter<Target> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        adapter.add(new Target(MIRROR, call.getString("mirrorLabel", "Screen mirroring")));
        // Searching row below the list; hidden once discovery ends.
        final int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        final LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final ListView list = new ListView(activity);
        list.setAdapter(adapter);
        // Height 0 with weight 1 lets the list take the space the search row leaves, keeping that
        // row visible below the list.
        layout.addView(list, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        final LinearLayout searchRow = new LinearLayout(activity);
        searchRow.setPadding(pad, pad / 2, pad, pad);
        searchRow.addView(new android.widget.ProgressBar(activity, null,
                android.R.attr.progressBarStyleSmall));
        final TextView searchText = new TextView(activity);
        searchText.setText(call.getString("searchingLabel", "Searching for TVs…"));
        searchText.setPadding(pad / 2, 0, 0, 0);
        searchRow.addView(searchText);
        layout.addView(searchRow);
        // The dialog has no buttons, so it closes only through cancel or a row click.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(call.getString("pickTitle", "Cast to"))
                .setView(layout)
                .create();

        // Cast routes can appear (and vanish) after the picker opens, so the
        // list follows the router's route table, filtered by the Cast selector.
        final MediaRouter router = ctx != null ? MediaRouter.getInstance(activity) : null;
        // Both are null without a Cast context. That skips the Cast rows and the router callback,
        // and teardown then has nothing to remove.
        final MediaRouteSelector selector = ctx != null ? ctx.getMergedSelector() : null;
        if (router != null && selector != null) {
            // CAST rows are dropped and re-added from the enabled, non-default routes
            // that match. The loop counts down so that removals don't shift unvisited rows. After
            // a refresh, Chromecast rows sit below any DLNA rows already found.
            final Runnable refresh = () -> {
                // Example: rows [MIRROR, CAST, DLNA, CAST] lose index 3, then index 1, leaving
                // [MIRROR, DLNA] before the matching routes are appended again.
                for (int i = adapter.getCount() - 1; i >= 0; i--) {
                    if (adapter.getItem(i).type == CAST) adapter.remove(adapter.getItem(i));
                }
                for (MediaRouter.RouteInfo r : router.getRoutes()) {
                    // The default route is the device itself, so it never becomes a row.
                    if (!r.isDefault() && r.isEnabled()
                            && r.matchesSelector(selector)) {
                        final Target t = new Target(CAST, r.getName() + " · Chromecast");
                        t.route = r;
                        adapter.add(t);
                    }
                }
            };
            routerCb = new MediaRouter.Callback() {
                @Override public void onRouteAdded(MediaRouter r, MediaRouter.RouteInfo i) { refresh.run(); }
                @Override public void onRouteRemoved(MediaRouter r, MediaRouter.RouteInfo i) { refresh.run(); }
                @Override public void onRouteChanged(MediaRouter r, MediaRouter.RouteInfo i) { refresh.run(); }
            };
            // The active-scan flag asks the router to search for routes while the picker is open.
            // Removing the callback in teardown withdraws that request.
            router.addCallback(selector, routerCb, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
            // Runs once right away so that routes the router already knows appear without waiting
            // for a change event.
            refresh.run();
        }

        // DLNA scan runs while the picker is open, up to 5 s.
        scanning = true;
        // discoverDlna blocks for up to about 5 s, so it runs on its own thread. Each found Target
        // is added on the UI thread because the adapter drives the ListView. When discovery
        // returns (deadline, teardown or network error), the searching row is hidden.
        new Thread(() -> {
            discoverDlna(t -> getActivity().runOnUiThread(() -> adapter.add(t)));
            getActivity().runOnUiThread(() -> searchRow.setVisibility(View.GONE));
        }).start();

        // Shared by both exits. A second run finds routerCb already null and removes nothing.
        final Runnable teardown = () -> {
            scanning = false;
            if (router != null && routerCb != null) {
                router.removeCallback(routerCb);
                routerCb = null;
            }
        };
        // Back or a touch outside the dialog cancels it and rejects the call with 'cancelled'.
        dialog.setOnCancelListener(d -> {
            teardown.run();
            call.reject("cancelled");
        });
        // dismiss does not fire the cancel listener, so a picked row never also rejects with
        // 'cancelled'.
        list.setOnItemClickListener((parent, view, position, id) -> {
            final Target t = adapter.getItem(position);
            teardown.run();
            dialog.dismiss();
            pick(call, t, router);
        });
        dialog.show();
    }

    /**
     * router is non-null whenever a CAST row exists, because those rows are only added after the
     * router was obtained. A CAST pick is settled later by the session listener. MIRROR resolves
     * at once, even if no settings screen could be opened.
     */
    private void pick(PluginCall call, Target target, MediaRouter router) {
        if (target.type == MIRROR) {
            // Mirroring has no API; open the settings screen that hosts it.
            openMirrorSettings();
            JSObject o = new JSObject();
            o.put("mode", "mirror");
            call.resolve(o);
        } else if (target.type == CAST) {
            pending = call;
            router.selectRoute(target.route);
        } else {
            // Stop goes first and its failure is ignored, so a renderer that is idle or refuses
            // Stop still receives the new URI.
            new Thread(() -> {
                try {
                    soap(target.control, target.service, "Stop", "");
                } catch (Exception ignored) {}
                try {
                    // directUrl takes precedence over url. With neither, an empty URI is sent.
                    final String url = call.getString("directUrl", call.getString("url", ""));
                    final String didl = didl(call.getString("title", ""), url);
                    // soap inserts args verbatim, so both values are escaped here. The DIDL
                    // already holds an escaped URL and is escaped again as element text. For
                    // example, & becomes &amp; in the DIDL and &amp;amp; in the envelope, which
                    // the renderer's parser turns back into &amp;.
                    soap(target.control, target.service, "SetAVTransportURI",
                            "<CurrentURI>" + esc(url) + "</CurrentURI>"
                            + "<CurrentURIMetaData>" + esc(didl) + "</CurrentURIMetaData>");
                    soap(target.control, target.service, "Play", "<Speed>1</Speed>");
                    // The renderer is remembered only after Play succeeds, so stop targets only a
                    // renderer that accepted playback. A failure in any step rejects with the
                    // exception's message.
                    dlnaControl = target.control;
                    dlnaService = target.service;
                    JSObject o = new JSObject();
                    o.put("mode", "dlna");
                    call.resolve(o);
                } catch (Exception e) {
                    call.reject("dlna failed: " + e.getMessage());
                }
            }).start();
        }
    }

    // Settings actions tried in order until one opens.
    private void openMirrorSettings() {
        // Starting an action that no activity handles throws, so the loop moves on to the next
        // one. If all three throw, nothing opens.
        final String[] actions = {
                "android.settings.CAST_SETTINGS",
                "android.settings.WIFI_DISPLAY_SETTINGS",
                "android.settings.DISPLAY_SETTINGS",
        };
        for (final String a : actions) {
            try {
                getActivity().startActivity(new Intent(a).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            } catch (Exception ignored) {}
        }
    }

    /**
     * The renderer of the last successful DLNA playback, set by the pick worker thread. stop
     * clears dlnaControl, and it is null when no DLNA playback is tracked.
     */
    private String dlnaControl, dlnaService;

    /**
     * Called on the discovery thread once per new renderer. The picker's implementation hands each
     * Target to the UI thread.
     */
    interface Found { void on(Target t); }

    // UPnP SSDP M-SEARCH for MediaRenderers, resent every 1.5 s during the
    // scan, with the multicast lock held so the radio actually listens.
    private void discoverDlna(Found found) {
        // Without a WifiManager the scan still runs, only without a multicast lock.
        final WifiManager wm = (WifiManager) getContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        final WifiManager.MulticastLock lock = wm != null ? wm.createMulticastLock("pancast") : null;
        final Set<String> seen = new HashSet<>();
        // The socket binds an ephemeral port that the M-SEARCH replies come back to.
        // try-with-resources closes it on every exit.
        try (DatagramSocket s = new DatagramSocket()) {
            if (lock != null) lock.acquire();
            // The 800 ms receive timeout returns control often enough to resend bursts and notice
            // scanning turning false.
            s.setSoTimeout(800);
            final String msearch = "M-SEARCH * HTTP/1.1\r\n"
                    + "HOST: 239.255.255.250:1900\r\n"
                    + "MAN: \"ssdp:discover\"\r\nMX: 2\r\n"
                    + "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n";
            final byte[] m = msearch.getBytes(StandardCharsets.US_ASCII);
            // The ssdp.address system property can override the multicast target.
            final InetAddress mcast = InetAddress.getByName(System.getProperty("ssdp.address", "239.255.255.250"));
            final long end = System.currentTimeMillis() + 5000;
            // Starting at 0 makes the first pass send immediately. After that it resends once 1.5
            // s have passed, giving sends at roughly 0, 1.5, 3.0 and 4.5 s before the 5 s
            // deadline.
            long nextBurst = 0;
            // One buffer is reused for every reply. Datagrams longer than 2048 bytes are truncated
            // to it.
            final byte[] buf = new byte[2048];
            while (scanning && System.currentTimeMillis() < end) {
                if (System.currentTimeMillis() >= nextBurst) {
                    s.send(new DatagramPacket(m, m.length, mcast, 1900));
                    nextBurst = System.currentTimeMillis() + 1500;
                }
                final DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    // A timeout only means no reply arrived within 800 ms. The loop then rechecks
                    // the deadline, scanning and the next burst.
                    s.receive(p);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                final String resp = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                String loc = header(resp, "LOCATION");
                // Replies are deduplicated by LOCATION, so a renderer answering every burst is
                // fetched and listed once. Replies without LOCATION are skipped.
                if (loc == null || !seen.add(loc)) continue;
                try {
                    final Target t = describe(loc);
                    // scanning is checked again because describe can take up to its HTTP timeouts,
                    // and the picker may have closed in the meantime.
                    if (t != null && scanning) found.on(t);
                } catch (Exception ignored) {} // device gone/unparseable
            }
        } catch (Exception e) {
            // Network-less (or restricted): no DLNA targets this scan.
        } finally {
            // The isHeld check covers the case where acquire never ran because opening the socket
            // failed.
            if (lock != null && lock.isHeld()) lock.release();
        }
    }

    private static String header(String raw, String name) {
        for (String line : raw.split("\r\n")) {
            int i = line.indexOf(':');
            if (i > 0 && line.substring(0, i).trim().equalsIgnoreCase(name)) {
                return line.substring(i + 1).trim();
            }
        }
        return null;
    }

    // Reads the renderer's device description and returns a Target with its
    // absolute AVTransport control URL (or none if it has no AVTransport).
    private static Target describe(String location) throws Exception {
        final HttpURLConnection c = (HttpURLConnection) new URL(location).openConnection();
        // The 2 s connect and read timeouts bound how long one unresponsive device stalls the scan
        // loop.
        c.setConnectTimeout(2000);
        c.setReadTimeout(2000);
        final Document doc;
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // Rejecting DOCTYPE declarations stops the parser from processing entity definitions
            // in a device's description.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Exception ignored) {} // not every parser knows the feature
        try (InputStream in = c.getInputStream()) {
            doc = factory.newDocumentBuilder().parse(in);
        }
        final Element root = doc.getDocumentElement();
        // Both values are taken from the first matching element in document order.
        final String name = text(root, "friendlyName");
        final String urlBase = text(root, "URLBase");
        NodeList services = doc.getElementsByTagName("service");
        for (int i = 0; i < services.getLength(); i++) {
            Element svc = (Element) services.item(i);
            final String type = text(svc, "serviceType");
            // Only the first AVTransport service counts. If it lacks a controlURL the device gets
            // no row, even when a later AVTransport entry has one.
            if (type != null && type.contains(":AVTransport:")) {
                final String controlPath = text(svc, "controlURL");
                if (controlPath == null) return null;
                final Target t = new Target(DLNA, name != null ? name : new URL(location).getHost());
                t.control = new URL(new URL(urlBase != null && !urlBase.isEmpty() ? urlBase : location),
                        controlPath).toString();
                t.service = type;
                return t;
            }
        }
        return null;
    }

    private static String text(Element parent, String tag) {
        // Trimmed text of the first descendant with this tag.
        NodeList nl = parent.getElementsByTagName(tag);
        // Returns null when the tag is absent, and an empty string for an empty element.
        return nl.getLength() > 0 ? nl.item(0).getTextContent().trim() : null;
    }

    /**
     * InstanceID is always 0. args is raw XML inserted verbatim, so callers escape values. Any
     * status of 300 or above throws; the body is never read, and the connection is closed.
     */
    private static void soap(String control, String service, String action, String args) throws Exception {
        // action and service go unescaped into the element name and namespace. The same pair forms
        // the SOAPACTION header, e.g. "urn:schemas-upnp-org:service:AVTransport:1#Play".
        final String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:" + action + " xmlns:u=\"" + service + "\">"
                + "<InstanceID>0</InstanceID>" + args + "</u:" + action + "></s:Body></s:Envelope>";
        final HttpURLConnection c = (HttpURLConnection) new URL(control).openConnection();
        c.setConnectTimeout(4000);
        c.setReadTimeout(8000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        c.setRequestProperty("SOAPACTION", "\"" + service + "#" + action + "\"");
        try {
            try (OutputStream out = c.getOutputStream()) {
                out.write(envelope.getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode sends the request and reads the status. The exception names the
            // action, so pick's rejection shows which step failed.
            final int code = c.getResponseCode();
            if (code >= 300) throw new Exception(action + " HTTP " + code);
        } finally {
            c.disconnect();
        }
    }

    // DIDL-Lite metadata for SetAVTransportURI.
    private static String didl(String title, String url) {
        String protocol = "*";
        String u = url.toLowerCase().split("\\?")[0];
        if (u.endsWith(".ts")) protocol = "video/mp2t";
        else if (u.endsWith(".mp4")) protocol = "video/mp4";
        else if (u.endsWith(".mkv")) protocol = "video/x-matroska";
        else if (u.endsWith(".m3u8")) protocol = "application/vnd.apple.mpegurl";
        // The item is always classed as a video item, whatever protocol was chosen above.
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\""
                + " xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"0\" parentID=\"-1\" restricted=\"1\">"
                + "<dc:title>" + esc(title) + "</dc:title>"
                + "<upnp:class>object.item.videoItem</upnp:class>"
                + "<res protocolInfo=\"http-get:*:" + protocol + ":*\">" + esc(url) + "</res>"
                + "</item></DIDL-Lite>";
    }

    private static String esc(String s) {
        // & is replaced first so the entities produced for the other characters aren't escaped
        // again. For example, 'a<b&c' becomes 'a&lt;b&amp;c'. Apostrophes stay as they are.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private void loadPending(CastSession session) {
        final PluginCall call = pending;
        // Clearing pending before anything else means a second session event finds no call. With
        // no call waiting, a started or resumed session is left untouched.
        pending = null;
        if (call == null) return;
        final RemoteMediaClient mc = session.getRemoteMediaClient();
        if (mc == null) {
            call.reject("no media client");
            return;
        }
        final MediaMetadata md = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
        md.putString(MediaMetadata.KEY_TITLE, call.getString("title", ""));
        final String subtitle = call.getString("subtitle");
        // An absent subtitle is omitted, while an empty title is still set. The image is added
        // only when it is non-empty.
        if (subtitle != null) md.putString(MediaMetadata.KEY_SUBTITLE, subtitle);
        final String image = call.getString("image");
        if (image != null && !image.isEmpty()) md.addImage(new WebImage(Uri.parse(image)));

        // The Cast receiver gets 'url', never 'directUrl'. live picks the live stream type,
        // otherwise buffered, and contentType defaults to the HLS playlist type.
        final MediaInfo info = new MediaInfo.Builder(call.getString("url", ""))
                .setStreamType(Boolean.TRUE.equals(call.getBoolean("live", false))
                        ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(call.getString("contentType", "application/x-mpegurl"))
                .setMetadata(md)
                .build();
        mc.load(new MediaLoadRequestData.Builder()
                .setMediaInfo(info)
                .setAutoplay(true)
                .build())
          .setResultCallback(result -> {
              // The call settles asynchronously here, and a failed load reports the Cast status
              // code.
              if (result.getStatus().isSuccess()) {
                  JSObject o = new JSObject();
                  o.put("mode", "cast");
                  call.resolve(o);
              } else {
                  call.reject("load failed: " + result.getStatus().getStatusCode());
              }
          });
    }

    private void rejectPending(String reason) {
        // Does nothing when no call waits, so the failure callbacks can fire without a cast in
        // progress.
        if (pending != null) {
            pending.reject(reason);
            pending = null;
        }
    }

    /**
     * Row types.
     */
    private static final int MIRROR = 0, CAST = 1, DLNA = 2;

    // Picker rows: the toString is what the (bare) ArrayAdapter displays.
    private static class Target {
        final int type; // MIRROR, CAST or DLNA
        final String name;       // display label
        /**
         * Passed to selectRoute by pick.
         */
        MediaRouter.RouteInfo route; // CAST
        /**
         * Filled in by describe: the absolute control URL, and the AVTransport service type that
         * soap uses as namespace and SOAPACTION prefix.
         */
        String control, service; // DLNA
        Target(int type, String name) {
            this.type = type;
            this.name = name;
        }
        @Override public String toString() { return name; }
    }
}
