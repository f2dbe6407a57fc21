package com.obnoto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import dlna.MediaRenderer;

/** Casting to a DLNA TV, the stand-in in stubs/, found by SSDP on 127.0.0.1 (ssdp.address). */
public class DlnaCastTest extends BridgeTest {
    private MediaRenderer tv;

    @Before
    public void startTv() throws Exception {
        tv = new MediaRenderer("Living Room TV");
        start();
    }

    @After
    public void stopTv() {
        // Frees UDP port 1900, which the next test's renderer binds again.
        tv.close();
    }

    /** Casts with these options, picks the row with this label and returns the call's answer. */
    private String castTo(String label, String options) {
        final String id = call("PanCast", "cast", options);
        final AlertDialog picker = picker();
        final int position = row(picker, label);
        // Row 0 is screen mirroring, so a TV row always comes after it.
        assertTrue(position > 0);
        rowsOf(picker).performItemClick(null, position, 0);
        return answer(id);
    }

    @Test
    public void playsTheDirectUrlOnThePickedTv() {
        // directUrl, not url, is what the TV gets; the actions show a Stop is sent before
        // SetAVTransportURI and Play, and the title is XML-escaped inside the metadata.
        final String answer = castTo("Living Room TV", "{\"url\":\"https://cdn.example/master.m3u8\","
                + "\"directUrl\":\"http://media.example/Movie.MP4?x=1&y=2\",\"title\":\"Tom & Jerry <1>\"}");
        assertTrue(answer, answer.contains("\"data\":{\"mode\":\"dlna\"}"));
        assertEquals(Arrays.asList("Stop", "SetAVTransportURI", "Play"), tv.actions);
        assertEquals("http://media.example/Movie.MP4?x=1&y=2", tv.currentUri);
        assertTrue(tv.currentUriMetaData, tv.currentUriMetaData.contains("<dc:title>Tom &amp; Jerry &lt;1&gt;</dc:title>"));
        // The MIME type in protocolInfo comes out as video/mp4 for the upper-case .MP4 path
        // despite the query string.
        assertTrue(tv.currentUriMetaData.contains("protocolInfo=\"http-get:*:video/mp4:*\""));
        assertEquals("PLAYING", tv.state);
    }

    @Test
    public void stopStopsTheTvOnce() {
        castTo("Living Room TV", "{\"directUrl\":\"http://media.example/a.ts\"}");
        assertTrue(callAndWait("PanCast", "stop", "{}").contains("\"success\":true"));
        // Stop reaches the TV as a fourth action on another thread, so the test waits for it; the
        // second stop still answers success, and the pause leaves time for any extra request to
        // show up.
        await("a second Stop", () -> tv.actions.size() == 4 ? true : null);
        assertEquals("STOPPED", tv.state);
        assertTrue(callAndWait("PanCast", "stop", "{}").contains("\"success\":true"));
        pause(500);
        assertEquals(Arrays.asList("Stop", "SetAVTransportURI", "Play", "Stop"), tv.actions);
    }

    @Test
    public void aRefusedUriRejectsTheCall() {
        // Without a URL the TV faults SetAVTransportURI with HTTP 500, the call is rejected with
        // that status, and Play is never sent.
        final String answer = castTo("Living Room TV", "{}");
        assertTrue(answer, answer.contains("\"success\":false")
                && answer.contains("dlna failed: SetAVTransportURI HTTP 500"));
        assertEquals(Arrays.asList("Stop", "SetAVTransportURI"), tv.actions);
        assertEquals("NO_MEDIA_PRESENT", tv.state);
    }

    @Test
    public void descriptionRules() {
        // A URLBase wins over LOCATION: resolved against LOCATION, "control" would miss the TV.
        tv.description = description("<URLBase>" + tv.base() + "/</URLBase>", "<friendlyName>Den</friendlyName>",
                MediaRenderer.AV_TRANSPORT, "control");
        assertTrue(castTo("Den", "{\"directUrl\":\"http://media.example/a.mkv\"}").contains("\"mode\":\"dlna\""));
        assertEquals("PLAYING", tv.state);

        // No friendlyName: the row is named after the LOCATION host.
        tv.description = description("", "", MediaRenderer.AV_TRANSPORT, "/control");
        castTo("127.0.0.1", "{\"directUrl\":\"http://media.example/a.mkv\"}");

        // No AVTransport service: no row once the scan is over.
        tv.description = description("", "<friendlyName>Radio</friendlyName>",
                "urn:schemas-upnp-org:service:RenderingControl:1", "/control");
        final String id = call("PanCast", "cast", "{}");
        final AlertDialog picker = picker();
        // Child 1 beside the list is the searching indicator, hidden when the scan ends; only the
        // mirroring row is left.
        final View searching = ((ViewGroup) rowsOf(picker).getParent()).getChildAt(1);
        await("the scan's end", () -> searching.getVisibility() == View.GONE ? true : null);
        assertEquals(1, rowsOf(picker).getAdapter().getCount());
        picker.cancel();
        // Reads the cancelled call's answer, so it is taken out of the page's script list.
        answer(id);
    }

    /**
     * Empty strings leave out URLBase or friendlyName; each part is pasted into the XML as given.
     */
    private static String description(String urlBase, String friendlyName, String serviceType, String controlUrl) {
        return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">" + urlBase
                + "<device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>" + friendlyName
                + "<serviceList><service><serviceType>" + serviceType + "</serviceType>"
                + "<controlURL>" + controlUrl + "</controlURL></service></serviceList></device></root>";
    }
}
