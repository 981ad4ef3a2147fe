/*
 * Runs a loopback HTTPS server for tests that answers each path from a route table the test fills
 * through serve, and records the headers of every request in arrival order. One TLS context is
 * built per JVM from a keystore that the JDK's keytool generates. That context is both the
 * server's key source and the default trust source for HttpsURLConnection. The constructor binds
 * and starts the server, so url and serve work right after construction, and close stops it.
 */
package com.eltevik.app;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * An HTTPS server on 127.0.0.1 with a certificate that keytool makes for the test run; this JVM's
 * HTTPS connections trust that certificate alone.
 */
final class LocalHttpsServer implements AutoCloseable {
    /**
     * Shared by all instances and created lazily under tls()'s lock, so the certificate is
     * generated only once per JVM.
     */
    private static SSLContext tls;

    private final HttpsServer server;
    /**
     * Maps a path to {status, body, extra headers, delay in ms, chunked flag}; it is concurrent
     * because the test thread writes routes while server threads read them.
     */
    private final Map<String, Object[]> routes = new ConcurrentHashMap<>();
    /**
     * Headers of each handled exchange, appended from server threads and read by the test, hence
     * copy-on-write.
     */
    final List<Headers> requests = new CopyOnWriteArrayList<>();

    LocalHttpsServer() throws Exception {
        // Port 0 lets the system pick a free port, and url reads the real one back.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestHeaders());
            // An unknown path gets 404 with no body, no extra headers, no delay and no chunking.
            Object[] route = routes.getOrDefault(exchange.getRequestURI().getPath(),
                    new Object[]{404, new byte[0], new Headers(), 0L, false});
            byte[] body = (byte[]) route[1];
            exchange.getResponseHeaders().putAll((Headers) route[2]);
            try {
                // The delay runs before the status line is sent, so the client sees nothing until
                // it ends; an interrupt ends it early and restores the flag.
                Thread.sleep((Long) route[3]);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // For the length argument, 0 means chunked, -1 means no body and anything else is a
            // Content-Length. So an unchunked 5-byte body sends Content-Length 5, an empty one
            // sends no body, and a chunked one streams.
            exchange.sendResponseHeaders((Integer) route[0], (Boolean) route[4] ? 0 : body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            } catch (IOException clientGone) {
                // the app may stop reading early
            }
        });
        server.start();
    }

    /** Serves body at path with the given status and header name/value pairs. */
    String serve(String path, int status, byte[] body, String... headers) {
        return serve(path, status, body, 0, false, headers);
    }

    /** As serve, answering after delayMillis, and without a Content-Length when chunked. */
    String serve(String path, int status, byte[] body, long delayMillis, boolean chunked, String... headers) {
        Headers extra = new Headers();
        // Headers come as name/value pairs; an odd count throws ArrayIndexOutOfBoundsException on
        // the last name.
        for (int i = 0; i < headers.length; i += 2) {
            extra.add(headers[i], headers[i + 1]);
        }
        // A later call for the same path replaces the earlier route.
        routes.put(path, new Object[]{status, body, extra, delayMillis, chunked});
        return url(path);
    }

    String url(String path) {
        return "https://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Stops at once without waiting for running exchanges.
        server.stop(0);
    }

    private static synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            File dir = Files.createTempDirectory("tls").toFile();
            File store = new File(dir, "server.p12");
            char[] password = "changeit".toCharArray();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "server",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
                    "-ext", "SAN=ip:127.0.0.1").inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Trust comes from the same keystore, so the generated self-signed certificate is the
            // only one trusted.
            trust.init(keys);
            tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        }
        // Runs on every call, not just the first, so each new server reinstates this factory as
        // the JVM-wide default for HttpsURLConnection.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        return tls;
    }
}
