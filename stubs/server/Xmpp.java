// Stand-in for the app's backend (the maker's server can't be had here): its side of the XMPP
// server. Accounts <id>@localhost get the user's current token as password through prosodyctl, and
// a system account tells users of friend requests and confirmations by a chat message with an
// out-of-band element (custom-type add_contact / confirm_contact), the shape the app's
// MessageOobReceived and OobElementUtil read. A few lines of client: stream, SASL PLAIN, bind, send.

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

class Xmpp {

    static final String DOMAIN = "localhost";
    static final String SYSTEM = "system";
    final String config;
    final String systemPassword = UUID.randomUUID().toString().replace("-", "");
    Socket socket;
    OutputStream out;

    /** config: prosody's configuration file, or null when no XMPP server is run. */
    Xmpp(String config) {
        this.config = config;
    }

    /** Creates the account, or sets its password when it exists. */
    boolean register(String user, String password) {
        if (config == null) {
            System.out.println("[xmpp] no prosody configured, account " + user + " not made");
            return true;
        }
        try {
            Process p = new ProcessBuilder("prosodyctl", "--config", config, "register", user, DOMAIN, password)
                    .redirectErrorStream(true).start();
            String output = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8).trim();
            int rc = p.waitFor();
            if (rc != 0) {
                System.out.println("[xmpp] prosodyctl register " + user + " failed (" + rc + "): " + output);
            }
            return rc == 0;
        } catch (Exception e) {
            System.out.println("[xmpp] prosodyctl register " + user + " failed: " + e);
            return false;
        }
    }

    static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            b.write(buf, 0, n);
        }
        return b.toByteArray();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;")
                .replace("\"", "&quot;");
    }

    /** Sends to <userId>@localhost a chat message carrying <x xmlns='jabber:x:oob' custom-type=type><url>json</url></x>. */
    synchronized void notify(String userId, String type, String body, String json) {
        if (config == null) {
            return;
        }
        String stanza = "<message type='chat' to='" + esc(userId) + "@" + DOMAIN + "' id='" + UUID.randomUUID()
                + "'><body>" + esc(body) + "</body><x xmlns='jabber:x:oob' custom-type='" + esc(type) + "'><url>"
                + esc(json) + "</url></x></message>";
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                if (socket == null) {
                    connect();
                }
                out.write(stanza.getBytes(StandardCharsets.UTF_8));
                out.flush();
                System.out.println("[xmpp] " + type + " sent to " + userId);
                return;
            } catch (Exception e) {
                System.out.println("[xmpp] send to " + userId + " failed: " + e);
                close();
            }
        }
    }

    void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            // already closed
        }
        socket = null;
    }

    void connect() throws Exception {
        if (!register(SYSTEM, systemPassword)) {
            throw new Exception("no system account");
        }
        Socket s = new Socket();
        s.connect(new InetSocketAddress("127.0.0.1", 5222), 10000);
        s.setSoTimeout(10000);
        out = s.getOutputStream();
        InputStream in = s.getInputStream();
        String open = "<?xml version='1.0'?><stream:stream to='" + DOMAIN
                + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>";
        send(open);
        expect(in, "</stream:features>");
        String plain = Base64.getEncoder().encodeToString(("\0" + SYSTEM + "\0" + systemPassword).getBytes(StandardCharsets.UTF_8));
        send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>" + plain + "</auth>");
        if (!expect(in, "success", "failure").equals("success")) {
            throw new Exception("system account refused");
        }
        send(open);
        expect(in, "</stream:features>");
        send("<iq type='set' id='bind'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>server</resource></bind></iq>");
        expect(in, "</iq>");
        s.setSoTimeout(0);
        socket = s;
        Thread reader = new Thread(() -> {
            try {
                byte[] buf = new byte[4096];
                while (in.read(buf) > 0) {
                    // pings and messages to the system account need no answer
                }
            } catch (Exception e) {
                // closed
            }
            synchronized (Xmpp.this) {
                if (socket == s) {
                    socket = null;
                }
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    void send(String xml) throws Exception {
        out.write(xml.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Reads until one of the words appears; returns it. */
    static String expect(InputStream in, String... words) throws Exception {
        StringBuilder sb = new StringBuilder();
        byte[] buf = new byte[4096];
        while (true) {
            for (String w : words) {
                if (sb.indexOf(w) >= 0) {
                    return w;
                }
            }
            int n = in.read(buf);
            if (n <= 0) {
                throw new Exception("stream closed: " + sb);
            }
            sb.append(new String(buf, 0, n, StandardCharsets.UTF_8));
        }
    }
}
