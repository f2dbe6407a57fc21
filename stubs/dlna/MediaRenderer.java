/*
 * Stand-in for a smart TV on the LAN: a small DLNA/UPnP MediaRenderer, not a real one. It answers
 * SSDP M-SEARCHes for MediaRenderers on UDP 127.0.0.1:1900, serves its device description over
 * HTTP on 127.0.0.1, and takes the AVTransport SOAP actions Stop, SetAVTransportURI and Play,
 * keeping what it received and its transport state for a caller to read. It plays nothing.
 * Run on its own: java stubs/dlna/MediaRenderer.java ["Friendly name"]
 */
package dlna;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MediaRenderer implements AutoCloseable {
    public static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";

    /** The device description served at {@link #location()}; a caller may replace it. */
    public volatile String description;
    /** The SOAP actions received, in order. */
    public final List<String> actions = new CopyOnWriteArrayList<>();
    public volatile String currentUri = "", currentUriMetaData = "";
    /** The transport state: NO_MEDIA_PRESENT, STOPPED or PLAYING. */
    public volatile String state = "NO_MEDIA_PRESENT";

    private final HttpServer http;
    private final DatagramSocket ssdp;

    public MediaRenderer(String friendlyName) throws IOException {
        // The served description has no SCPDURL or eventSubURL for its service, and no
        // manufacturer or modelName, all of which the UPnP device architecture requires of a real
        // device.
        description = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                + "<deviceType>" + MEDIA_RENDERER + "</deviceType>"
                + "<friendlyName>" + friendlyName + "</friendlyName><UDN>uuid:stand-in-tv</UDN>"
                + "<serviceList><service><serviceType>" + AV_TRANSPORT + "</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>"
                + "<controlURL>/control</controlURL></service></serviceList></device></root>";
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/dev/description.xml", x -> reply(x, 200, description));
        http.createContext("/control", this::control);
        http.start();
        ssdp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 1900));
        final Thread listener = new Thread(this::answerSearches, "ssdp");
        listener.setDaemon(true);
        listener.start();
    }

    /** http://127.0.0.1:port, the root of its HTTP server. */
    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String location() {
        return base() + "/dev/description.xml";
    }

    private void answerSearches() {
        final byte[] buf = new byte[2048];
        while (!ssdp.isClosed()) {
            try {
                final DatagramPacket p = new DatagramPacket(buf, buf.length);
                ssdp.receive(p);
                final String search = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII);
                if (!search.startsWith("M-SEARCH") || !(search.contains(MEDIA_RENDERER) || search.contains("ssdp:all"))) {
                    continue;
                }
                final byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                        + "LOCATION: " + location() + "\r\nST: " + MEDIA_RENDERER + "\r\n"
                        + "USN: uuid:stand-in-tv::" + MEDIA_RENDERER + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                // Answers at once, without the random delay of up to MX seconds that UPnP asks of
                // a device.
                ssdp.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
            } catch (IOException e) {
                // Closed, or one bad packet: the loop condition tells which.
            }
        }
    }

    private void control(HttpExchange x) throws IOException {
        if (!"POST".equals(x.getRequestMethod())) {
            reply(x, 405, "");
            return;
        }
        final Element action;
        try {
            final DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            final Document doc = f.newDocumentBuilder().parse(x.getRequestBody());
            action = (Element) first(doc.getDocumentElement(), "Body").getElementsByTagNameNS("*", "*").item(0);
        } catch (Exception e) {
            fault(x, 402, "Invalid Args");
            return;
        }
        final String name = action.getLocalName();
        actions.add(name);
        switch (name) {
            case "Stop":
                if (!currentUri.isEmpty()) state = "STOPPED";
                break;
            case "SetAVTransportURI":
                final String uri = text(action, "CurrentURI");
                if (uri.isEmpty()) {
                    fault(x, 716, "Resource not found");
                    return;
                }
                currentUri = uri;
                currentUriMetaData = text(action, "CurrentURIMetaData");
                state = "STOPPED";
                break;
            case "Play":
                if (currentUri.isEmpty()) {
                    fault(x, 701, "Transition not available");
                    return;
                }
                state = "PLAYING";
                break;
            default:
                fault(x, 401, "Invalid Action");
                return;
        }
        reply(x, 200, envelope("<u:" + name + "Response xmlns:u=\"" + AV_TRANSPORT + "\"/>"));
    }

    private static Element first(Element parent, String localName) {
        return (Element) parent.getElementsByTagNameNS("*", localName).item(0);
    }

    private static String text(Element parent, String localName) {
        final NodeList nl = parent.getElementsByTagNameNS("*", localName);
        return nl.getLength() > 0 ? nl.item(0).getTextContent() : "";
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    /** A UPnP error, which control requests carry as a SOAP fault with HTTP 500. */
    private static void fault(HttpExchange x, int code, String description) throws IOException {
        reply(x, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode>"
                + "<errorDescription>" + description + "</errorDescription></UPnPError></detail></s:Fault>"));
    }

    private static void reply(HttpExchange x, int status, String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        ssdp.close();
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        final MediaRenderer tv = new MediaRenderer(args.length > 0 ? args[0] : "Living Room TV");
        System.out.println("DLNA TV stand-in: SSDP on 127.0.0.1:1900, description at " + tv.location());
    }
}
