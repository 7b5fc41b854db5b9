// Part of the stand-in server for the app's backend (stubs/): the server itself. It listens on
// 127.0.0.1 at a free port and acts as the JVM's HTTP and HTTPS proxy: it reads each request
// itself (absolute-URI form for http, CONNECT + TLS for https, then origin form with Host) and
// dispatches on host and path through the Router. The app keeps its own host names.
//
//   StandInServer s = new StandInServer(Store.seeded());
//   int port = s.start();
//   StandInServer.installProxy(port);   // http(s).proxyHost/Port + trust of stubs/standin-truststore.p12
//   ... s.stop();
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public final class StandInServer {
    private static final char[] PASSWORD = "standin".toCharArray();

    public final Store store;
    private final Router router = new Router();
    private ServerSocket server;
    private SSLContext tls;
    private volatile boolean running;

    public StandInServer(Store store) {
        this.store = store;
        new AccountApi(store).register(router);
        new RegisterApi(store).register(router);
        new WalkboxApi(store).register(router);
        new SocialApi(store).register(router);
        new ContentApi(store).register(router);
        new WeiboApi(store).register(router);
        new FeedbackApi(store).register(router);
        new MediaApi(store).register(router);
        new TransferApi(store).register(router);
        new DiscoveryApi(store).register(router);
        new PeopleApi(store).register(router);
        new FolderApi(store).register(router);
    }

    /** Starts listening on 127.0.0.1 at a free port and returns the port. */
    public synchronized int start() throws IOException {
        tls = context(keyStore("standin-keystore.p12"), null);
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        running = true;
        Thread t = new Thread(this::acceptLoop, "standin-accept");
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    public synchronized void stop() {
        running = false;
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    /**
     * Points the JVM's http and https traffic at the stand-in and makes HTTPS trust its
     * certificate. Loopback stays direct (the app's own local servers on 127.0.0.1).
     */
    public static void installProxy(int port) {
        String p = Integer.toString(port);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", p);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", p);
        // Non-empty, so the JDK also keeps its own loopback defaults (localhost|127.*|[::1]|...).
        System.setProperty("http.nonProxyHosts", "localhost|127.*|[::1]");
        Path trust = Store.dir().resolve("standin-truststore.p12");
        System.setProperty("javax.net.ssl.trustStore", trust.toAbsolutePath().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        try {
            SSLContext ctx = context(null, keyStore("standin-truststore.p12"));
            SSLContext.setDefault(ctx);
            HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
        } catch (IOException e) {
            throw new IllegalStateException("stand-in trust store: " + e, e);
        }
    }

    private static KeyStore keyStore(String name) throws IOException {
        try (InputStream in = Files.newInputStream(Store.dir().resolve(name))) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, PASSWORD);
            return ks;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static SSLContext context(KeyStore keys, KeyStore trust) throws IOException {
        try {
            KeyManagerFactory kmf = null;
            if (keys != null) {
                kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, PASSWORD);
            }
            TrustManagerFactory tmf = null;
            if (trust != null) {
                tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(trust);
            }
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf == null ? null : kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null);
            return ctx;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "standin-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) {
                    System.err.println("standin: accept failed: " + e);
                }
            }
        }
    }

    private void serve(Socket s) {
        try (Socket sock = s) {
            sock.setSoTimeout(30000);
            Head head = readHead(sock.getInputStream());
            if (head == null) {
                return;
            }
            // Unlike a forwarding proxy, a CONNECT for any host is answered 200 and nothing is
            // relayed: the server ends TLS itself with the key from standin-keystore.p12, so a
            // client's certificate check passes only through the trust settings that installProxy
            // sets.
            if (head.method.equals("CONNECT")) {
                String host = head.target.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
                OutputStream out = sock.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(sock, host, sock.getPort(), true);
                ssl.setUseClientMode(false);
                ssl.startHandshake();
                Head inner = readHead(ssl.getInputStream());
                if (inner != null) {
                    // Only one request is read inside the tunnel, and then the TLS socket is
                    // closed, so an HTTP/1.1 client that expects to reuse the connection has to
                    // open a new one for each request.
                    answer(inner, host, ssl.getInputStream(), ssl.getOutputStream());
                }
                ssl.close();
            } else {
                // A plain http request is likewise answered once, and the socket is closed when
                // serve returns, whatever Connection header the client sent.
                answer(head, null, sock.getInputStream(), sock.getOutputStream());
            }
        } catch (IOException e) {
            // the client went away or spoke something else; nothing to answer
        }
    }

    private void answer(Head head, String tunnelHost, InputStream in, OutputStream out) throws IOException {
        String target = head.target;
        String host = tunnelHost;
        if (target.startsWith("http://") || target.startsWith("https://")) {
            int start = target.indexOf("//") + 2;
            int slash = target.indexOf('/', start);
            int q = target.indexOf('?', start);
            int end = slash < 0 ? (q < 0 ? target.length() : q) : (q >= 0 && q < slash ? q : slash);
            host = target.substring(start, end);
            target = end < target.length() && target.charAt(end) == '/' ? target.substring(end) : "/" + target.substring(end);
        } else if (host == null) {
            host = head.headers.getOrDefault("host", "");
        }
        host = host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        String query = q < 0 ? "" : target.substring(q + 1);
        byte[] body = readBody(head.headers, in);
        Request req = new Request(head.method, host, path, query, head.headers, body);
        Response resp;
        Router.Handler h = router.find(host, path);
        try {
            if (h == null) {
                // Nothing is forwarded to a real host: a host and path that no API registered get
                // this server's own not-found answer.
                resp = Response.notFound();
            } else {
                synchronized (store) {
                    resp = h.handle(req);
                }
                if (resp == null) {
                    resp = Response.notFound();
                }
            }
        } catch (Exception e) {
            System.err.println("standin: " + req + " failed: " + e);
            resp = new Response(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        if (Boolean.getBoolean("standin.log")) {
            System.err.println("standin: " + req + " -> " + resp.status);
        }
        resp.write(out);
    }

    private static final class Head {
        String method;
        String target;
        Map<String, String> headers = new HashMap<>();
    }

    /** Reads the request line and headers byte by byte, so nothing past them is consumed. */
    private static Head readHead(InputStream in) throws IOException {
        String line = readLine(in);
        while (line != null && line.isEmpty()) {
            line = readLine(in);
        }
        if (line == null) {
            return null;
        }
        // The target may hold raw blanks (the app does not encode every value): it runs from the
        // first blank to the last " HTTP/".
        int sp = line.indexOf(' ');
        int end = line.lastIndexOf(" HTTP/");
        if (sp < 0) {
            return null;
        }
        Head h = new Head();
        h.method = line.substring(0, sp).toUpperCase(Locale.ROOT);
        h.target = line.substring(sp + 1, end > sp ? end : line.length()).trim();
        for (String l; (l = readLine(in)) != null && !l.isEmpty();) {
            int c = l.indexOf(':');
            if (c > 0) {
                h.headers.put(l.substring(0, c).trim().toLowerCase(Locale.ROOT), l.substring(c + 1).trim());
            }
        }
        return h;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                b.write(c);
            }
        }
        if (c == -1 && b.size() == 0) {
            return null;
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    private static byte[] readBody(Map<String, String> headers, InputStream in) throws IOException {
        String len = headers.get("content-length");
        if (len != null) {
            return in.readNBytes(Integer.parseInt(len.trim()));
        }
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (String size; (size = readLine(in)) != null;) {
                int n = Integer.parseInt(size.split(";")[0].trim(), 16);
                if (n == 0) {
                    while (true) {
                        String trailer = readLine(in);
                        if (trailer == null || trailer.isEmpty()) {
                            break;
                        }
                    }
                    break;
                }
                b.write(in.readNBytes(n));
                readLine(in);
            }
            return b.toByteArray();
        }
        return new byte[0];
    }

    /** Runs the stand-in alone: prints its port and serves until killed. */
    public static void main(String[] args) throws Exception {
        StandInServer s = new StandInServer(Store.seeded());
        int port = s.start();
        System.out.println("standin listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
