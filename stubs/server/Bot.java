// Stand-in for the app's server bot: an external component (XEP-0114) at server.example that keeps each
// user's points and distinction and stores support messages. Started by stubs/servers.
// Requests (chat messages): "nkats" balance; "nkatsaddnew" subject=points bought; "nkatsaddhdya" subject=day
// (daily gift, once a day); "settmyz" subject=cost of a distinction; "uploadesasf" subject=room (a boost);
// "tmez" subject=user (that user's distinction); subject "support" carries a support message.
// Replies: "your funds<points>" after any points request, "tmez<distinction>".
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

public class Bot {
    private static final String DOMAIN = "server.example";
    private static final int GIFT = 30000;
    private static final int BOOST = 1500;
    private static final Map<Integer, String> DISTINCTIONS = new HashMap<>();
    static {
        DISTINCTIONS.put(30000, "\u0641\u0636\u064a");
        DISTINCTIONS.put(50000, "\u0643\u0631\u0633\u062a\u0627\u0644\u064a");
        DISTINCTIONS.put(70000, "\u0630\u0647\u0628\u064a");
        DISTINCTIONS.put(100000, "\u0645\u0644\u0643\u064a");
    }

    private static File dir;
    private static final Properties state = new Properties();
    private static Writer out;

    // args: data dir, component port, secret
    public static void main(String[] args) throws Exception {
        dir = new File(args[0], "bot");
        dir.mkdirs();
        File saved = new File(dir, "state.properties");
        if (saved.isFile()) {
            try (InputStream in = new FileInputStream(saved)) {
                state.load(in);
            }
        }
        while (true) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1]))) {
                serve(socket, args[2]);
            } catch (Exception e) {
                System.out.println("connection lost: " + e);
            }
            Thread.sleep(1000);
        }
    }

    private static void serve(Socket socket, String secret) throws Exception {
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        send("<stream:stream xmlns='jabber:component:accept' xmlns:stream='http://etherx.jabber.org/streams' to='"
                + DOMAIN + "'>");
        XMLInputFactory f = XMLInputFactory.newInstance();
        f.setProperty(XMLInputFactory.IS_COALESCING, true);
        XMLStreamReader r = f.createXMLStreamReader(socket.getInputStream(), "UTF-8");
        while (r.next() != XMLStreamConstants.START_ELEMENT) {
        }
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        StringBuilder hex = new StringBuilder();
        for (byte b : sha1.digest((r.getAttributeValue(null, "id") + secret).getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        send("<handshake>" + hex + "</handshake>");
        while (r.hasNext()) {
            if (r.next() != XMLStreamConstants.START_ELEMENT) {
                continue;
            }
            String name = r.getLocalName();
            Map<String, String> stanza = new HashMap<>();
            for (int i = 0; i < r.getAttributeCount(); i++) {
                stanza.put(r.getAttributeLocalName(i), r.getAttributeValue(i));
            }
            int depth = 1;
            while (depth > 0) {
                int ev = r.next();
                if (ev == XMLStreamConstants.START_ELEMENT) {
                    depth++;
                    if (depth == 2) {
                        String child = r.getLocalName();
                        if (child.equals("body") || child.equals("subject")) {
                            stanza.put(child, r.getElementText());
                            depth--;
                        }
                    }
                } else if (ev == XMLStreamConstants.END_ELEMENT) {
                    depth--;
                }
            }
            if (name.equals("handshake")) {
                System.out.println("connected as " + DOMAIN);
            } else if (name.equals("error")) {
                throw new IOException("stream error");
            } else if (name.equals("message") && !"error".equals(stanza.get("type"))) {
                message(stanza);
            } else if (name.equals("iq") && ("get".equals(stanza.get("type")) || "set".equals(stanza.get("type")))) {
                send("<iq type='error' from='" + DOMAIN + "' to='" + esc(stanza.get("from")) + "' id='" + esc(stanza.get("id"))
                        + "'><error type='cancel'><service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
            }
        }
    }

    private static synchronized void message(Map<String, String> m) throws IOException {
        String from = m.get("from");
        String body = m.get("body");
        String subject = m.get("subject") == null ? "" : m.get("subject").trim();
        if (from == null || body == null) {
            return;
        }
        String user = from.contains("/") ? from.substring(0, from.indexOf('/')) : from;
        System.out.println(user + ": " + body + " [" + subject + "]");
        if (subject.equals("support")) {
            try (Writer w = new FileWriter(new File(dir, "support.txt"), StandardCharsets.UTF_8, true)) {
                w.write(user + "\t" + body.replace("\n", " ") + "\n");
            }
            return;
        }
        String key = "points." + user;
        int points = Integer.parseInt(state.getProperty(key, "0"));
        int n = number(subject);
        switch (body.trim()) {
            case "nkats":
                break;
            case "nkatsaddnew":
                if (n == 3000 || n == 6000 || n == 10000) {
                    points += n;
                }
                break;
            case "nkatsaddhdya":
                if (!subject.isEmpty() && !subject.equals(state.getProperty("gift." + user))) {
                    state.setProperty("gift." + user, subject);
                    points += GIFT;
                }
                break;
            case "settmyz":
                if (DISTINCTIONS.containsKey(n) && points >= n) {
                    points -= n;
                    state.setProperty("tmez." + user.split("@")[0], DISTINCTIONS.get(n));
                }
                break;
            case "uploadesasf":
                if (points >= BOOST) {
                    points -= BOOST;
                }
                break;
            case "tmez":
                send(reply(from, "tmez" + state.getProperty("tmez." + subject, "")));
                return;
            default:
                return;
        }
        state.setProperty(key, String.valueOf(points));
        try (OutputStream o = new FileOutputStream(new File(dir, "state.properties"))) {
            state.store(o, "server bot stand-in");
        }
        send(reply(from, "your funds" + points));
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String reply(String to, String body) {
        return "<message type='chat' from='" + DOMAIN + "' to='" + esc(to) + "' id='bot" + System.nanoTime()
                + "'><body>" + esc(body) + "</body></message>";
    }

    private static synchronized void send(String xml) throws IOException {
        out.write(xml);
        out.flush();
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
    }
}
