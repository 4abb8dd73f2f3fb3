package eu.pelnemex.conversations.xmpp;

import android.util.Base64;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.xml.Element;
import eu.pelnemex.conversations.xml.Tag;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The client connection of one account: a plain socket to the account's host (its domain unless a
 * hostname is set), stream, SASL PLAIN (localpart + password), stream restart, resource bind,
 * session, initial presence. Then stanzas are read into Elements: pings and other requests are
 * answered here, IQ results go to their callbacks, messages and presences to the listener. A lost
 * connection is retried with growing pauses until disconnect(). Uses no Android service, so it runs
 * in a plain JVM.
 */
public class XmppConnection {

    public interface Listener {
        /**
         * The account's status changed (see Account.getStatus()).
         */
        void onStatusChanged(XmppConnection connection);

        /**
         * A message or presence stanza arrived. Called on the connection's thread.
         */
        void onStanza(XmppConnection connection, Element stanza);
    }

    public interface OnIqResult {
        void onIqResult(Element iq);
    }

    public class Features {
        private boolean mam;

        /**
         * Whether the server keeps a message archive for this account.
         */
        public boolean mam() {
            return mam;
        }
    }

    private static final String NS_SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
    private static final String NS_BIND = "urn:ietf:params:xml:ns:xmpp-bind";
    private static final String NS_SESSION = "urn:ietf:params:xml:ns:xmpp-session";
    private static final int CONNECT_TIMEOUT = 15000;

    private final Account account;
    private final Listener listener;
    private final Features features = new Features();
    private final Map<String, OnIqResult> pendingIqs = new HashMap<>();
    private final ExecutorService writerExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread writerThread = new Thread(runnable, "xmpp-writer");
            writerThread.setDaemon(true);
            return writerThread;
        }
    });
    private final Object writeLock = new Object();
    private int generation;
    private Thread thread;
    private Socket socket;
    private Writer writer;
    private XmlPullParser parser;
    private String resource = "phone-" + UUID.randomUUID().toString().substring(0, 8);
    private Exception lastError;

    public XmppConnection(Account account, Listener listener) {
        this.account = account;
        this.listener = listener;
    }

    public Account getAccount() {
        return account;
    }

    public Features getFeatures() {
        return features;
    }

    public Exception getLastError() {
        return lastError;
    }

    /**
     * Connected, logged in and bound.
     */
    public synchronized boolean isConnected() {
        return socket != null && !socket.isClosed() && account.getStatus() == Account.State.ONLINE;
    }

    /**
     * Starts connecting on a thread of its own, unless a connection is already running.
     */
    public synchronized void connect() {
        if (thread != null) {
            return;
        }
        final int myGeneration = ++generation;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop(myGeneration);
            }
        }, "xmpp-" + account.getJid());
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Ends the connection and stops retrying; connect() starts it again. Unless force, the stream is
     * closed politely first.
     */
    public void disconnect(boolean force) {
        final Socket closing;
        synchronized (this) {
            generation++;
            thread = null;
            closing = socket;
            socket = null;
        }
        final Writer oldWriter;
        synchronized (writeLock) {
            oldWriter = writer;
            writer = null;
        }
        if (closing != null && oldWriter != null && !force) {
            // on the writer thread: Android forbids network writes on the main thread
            writerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        oldWriter.write("</stream:stream>");
                        oldWriter.flush();
                    } catch (IOException e) {
                        // closing anyway
                    }
                    close(closing);
                }
            });
        } else {
            close(closing);
        }
        account.setStatus(Account.State.OFFLINE);
        listener.onStatusChanged(this);
    }

    private synchronized boolean isCurrent(int myGeneration) {
        return myGeneration == generation;
    }

    private void setStatus(int myGeneration, Account.State status) {
        if (isCurrent(myGeneration) && account.getStatus() != status) {
            account.setStatus(status);
            listener.onStatusChanged(this);
        }
    }

    private void loop(int myGeneration) {
        long pause = 2000;
        while (isCurrent(myGeneration)) {
            try {
                setStatus(myGeneration, Account.State.CONNECTING);
                session(myGeneration);
                pause = 2000;
            } catch (AuthException e) {
                lastError = e;
                synchronized (this) {
                    if (myGeneration == generation) {
                        thread = null;
                    }
                }
                setStatus(myGeneration, Account.State.UNAUTHORIZED);
                closeCurrent(myGeneration);
                return;
            } catch (Exception e) {
                lastError = e;
            }
            closeCurrent(myGeneration);
            if (!isCurrent(myGeneration)) {
                return;
            }
            setStatus(myGeneration, lastError instanceof UnknownHostException
                    ? Account.State.SERVER_NOT_FOUND : Account.State.OFFLINE);
            try {
                Thread.sleep(pause);
            } catch (InterruptedException e) {
                return;
            }
            pause = Math.min(pause * 2, 60000);
        }
    }

    private void closeCurrent(int myGeneration) {
        Socket old = null;
        synchronized (this) {
            if (myGeneration == generation) {
                old = socket;
                socket = null;
            }
        }
        close(old);
        synchronized (pendingIqs) {
            pendingIqs.clear();
        }
    }

    private static void close(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private void session(int myGeneration) throws Exception {
        String host = account.getHostname() == null || account.getHostname().isEmpty()
                ? account.getJid().getDomainpart() : account.getHostname();
        Socket s = new Socket();
        s.connect(new InetSocketAddress(host, account.getPort()), CONNECT_TIMEOUT);
        s.setKeepAlive(true);
        synchronized (this) {
            if (myGeneration != generation) {
                close(s);
                return;
            }
            socket = s;
        }
        Writer out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"));
        InputStream in = s.getInputStream();

        Element streamFeatures = openStream(in, out);
        Element mechanisms = streamFeatures.findChild("mechanisms");
        if (mechanisms == null || !mechanisms.toString().contains(">PLAIN<")) {
            throw new IOException("server offers no PLAIN login");
        }
        String credentials = "\u0000" + account.getJid().getLocalpart() + "\u0000" + account.getPassword();
        write(out, new Element("auth").setAttribute("xmlns", NS_SASL).setAttribute("mechanism", "PLAIN")
                .setContent(Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP)).toString());
        Element answer = readElement();
        if (answer == null || "failure".equals(answer.getName())) {
            throw new AuthException("login refused: " + answer);
        } else if (!"success".equals(answer.getName())) {
            throw new IOException("unexpected " + answer);
        }

        streamFeatures = openStream(in, out);
        Element bind = new Element("iq").setAttribute("type", "set").setAttribute("id", "bind");
        bind.addChild("bind", NS_BIND).addChild("resource", null).setContent(resource);
        write(out, bind.toString());
        readResult("bind");
        if (streamFeatures.findChild("session", NS_SESSION) != null) {
            Element session = new Element("iq").setAttribute("type", "set").setAttribute("id", "session");
            session.addChild("session", NS_SESSION);
            write(out, session.toString());
            readResult("session");
        }
        write(out, "<presence/>");
        synchronized (writeLock) {
            if (!isCurrent(myGeneration)) {
                return;
            }
            writer = out;
        }
        Element disco = new Element("iq").setAttribute("type", "get")
                .setAttribute("to", account.getJid().toBareJid().toString());
        disco.addChild("query", "http://jabber.org/protocol/disco#info");
        sendIq(disco, new OnIqResult() {
            @Override
            public void onIqResult(Element iq) {
                Element query = iq.findChild("query");
                for (Element feature : query == null ? new ArrayList<Element>() : query.getChildren()) {
                    if ("urn:xmpp:mam:2".equals(feature.getAttribute("var"))) {
                        features.mam = true;
                    }
                }
            }
        });
        setStatus(myGeneration, Account.State.ONLINE);

        Element stanza;
        while ((stanza = readElement()) != null && isCurrent(myGeneration)) {
            route(stanza);
        }
        if (isCurrent(myGeneration)) {
            throw new EOFException("stream closed by server");
        }
    }

    /**
     * Sends the stream header, puts a new parser on the input and returns the stream features.
     */
    private Element openStream(InputStream in, Writer out) throws Exception {
        write(out, "<?xml version='1.0'?>" + Tag.start("stream:stream").setAttribute("to", account.getJid().getDomainpart())
                .setAttribute("version", "1.0").setAttribute("xmlns", "jabber:client")
                .setAttribute("xmlns:stream", "http://etherx.jabber.org/streams"));
        parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new InputStreamReader(in, "UTF-8"));
        int event;
        do {
            event = parser.next();
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new EOFException("no stream");
            }
        } while (event != XmlPullParser.START_TAG || !"stream:stream".equals(parser.getName()));
        Element streamFeatures = readElement();
        if (streamFeatures == null || !"stream:features".equals(streamFeatures.getName())) {
            throw new IOException("expected stream features, got " + streamFeatures);
        }
        return streamFeatures;
    }

    /**
     * Reads stanzas until the IQ with this id; others are routed. An error result fails.
     */
    private Element readResult(String id) throws Exception {
        while (true) {
            Element stanza = readElement();
            if (stanza == null) {
                throw new EOFException("stream closed");
            }
            if ("iq".equals(stanza.getName()) && id.equals(stanza.getAttribute("id"))) {
                if (!"result".equals(stanza.getAttribute("type"))) {
                    throw new IOException(id + " failed: " + stanza);
                }
                return stanza;
            }
            route(stanza);
        }
    }

    /**
     * The next top-level element, or null when the stream ends.
     */
    private Element readElement() throws Exception {
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                return readTree();
            } else if (event == XmlPullParser.END_TAG || event == XmlPullParser.END_DOCUMENT) {
                return null;
            }
        }
    }

    private Element readTree() throws Exception {
        Element element = new Element(parser.getName());
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            element.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        StringBuilder text = null;
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                element.addChild(readTree());
            } else if (event == XmlPullParser.TEXT) {
                if (text == null) {
                    text = new StringBuilder();
                }
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_TAG) {
                break;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new EOFException("stream ended inside " + element.getName());
            }
        }
        if (text != null && (element.getChildren().isEmpty() || text.toString().trim().length() > 0)) {
            element.setContent(text.toString());
        }
        return element;
    }

    private void route(Element stanza) {
        String name = stanza.getName();
        if ("iq".equals(name)) {
            String type = stanza.getAttribute("type");
            String id = stanza.getAttribute("id");
            if ("result".equals(type) || "error".equals(type)) {
                OnIqResult callback;
                synchronized (pendingIqs) {
                    callback = pendingIqs.remove(id);
                }
                if (callback != null) {
                    callback.onIqResult(stanza);
                }
            } else {
                Element reply = new Element("iq").setAttribute("id", id).setAttribute("to", stanza.getAttribute("from"));
                boolean ping = stanza.findChild("ping", "urn:xmpp:ping") != null;
                boolean rosterPush = "set".equals(type) && stanza.findChild("query", "jabber:iq:roster") != null;
                if (ping || rosterPush) {
                    reply.setAttribute("type", "result");
                } else {
                    reply.setAttribute("type", "error");
                    reply.addChild("error", null).setAttribute("type", "cancel")
                            .addChild("service-unavailable", "urn:ietf:params:xml:ns:xmpp-stanzas");
                }
                sendPacket(reply);
            }
        } else if ("message".equals(name) || "presence".equals(name)) {
            listener.onStanza(this, stanza);
        }
    }

    private void write(Writer out, String xml) throws IOException {
        synchronized (writeLock) {
            if (out == null) {
                throw new IOException("not connected");
            }
            out.write(xml);
            out.flush();
        }
    }

    /**
     * Queues the stanza for sending on the writer thread. Returns false when not connected; a write
     * that fails later closes the socket, which starts a reconnect.
     */
    public boolean sendPacket(final Element stanza) {
        final Socket current;
        synchronized (this) {
            current = socket;
        }
        if (current == null) {
            return false;
        }
        writerExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Writer out;
                    synchronized (writeLock) {
                        out = writer;
                    }
                    write(out, stanza.toString());
                } catch (IOException e) {
                    lastError = e;
                    close(current);
                }
            }
        });
        return true;
    }

    /**
     * Sends an IQ, giving it an id when it has none; the callback (may be null) gets the result or
     * error.
     */
    public boolean sendIq(Element iq, OnIqResult callback) {
        if (iq.getAttribute("id") == null) {
            iq.setAttribute("id", UUID.randomUUID().toString());
        }
        if (callback != null) {
            synchronized (pendingIqs) {
                pendingIqs.put(iq.getAttribute("id"), callback);
            }
        }
        return sendPacket(iq);
    }

    private static class AuthException extends IOException {
        AuthException(String message) {
            super(message);
        }
    }
}
