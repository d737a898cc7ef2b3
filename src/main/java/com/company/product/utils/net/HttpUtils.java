/*
 * Sends form-encoded POST requests and changes the JVM-wide HTTPS defaults so that loopback
 * servers with self-signed certificates are accepted. configureGlobalTrustAllSslFactory wraps the
 * JDK's default trust manager in LoopbackTrustManager and the previous default host name verifier
 * in a loopback check, then installs both as HttpsURLConnection defaults, which apply to
 * connections opened afterwards, so it must run before the requests it should cover.
 * sendRequestGetResponse builds the body with formEncode, sends it and decodes the reply with read
 * in the charset found by responseCharset.
 */
package com.company.product.utils.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.StringJoiner;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

public final class HttpUtils {

    private HttpUtils() {
    }

    /**
     * Makes every HttpsURLConnection to a loopback address accept any certificate and host name,
     * as the installed product's server answers there with its own self-signed certificate. Any
     * other host is checked as the JDK checks it.
     */
    public static void configureGlobalTrustAllSslFactory() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null key store makes the factory use the JDK's default trust store, so servers that
        // are not on loopback are checked against the usual certificate authorities.
        factory.init((KeyStore) null);
        SSLContext context = SSLContext.getInstance("TLS");
        // The first trust manager is cast to X509ExtendedTrustManager so that the socket- and
        // engine-aware checks, which can see the peer, are there to delegate to.
        context.init(null, new TrustManager[]{new LoopbackTrustManager((X509ExtendedTrustManager) factory.getTrustManagers()[0])}, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        // The previous default is captured before it is replaced, so the new verifier delegates to
        // it rather than to itself.
        HostnameVerifier jdkVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> isLoopback(hostname) || jdkVerifier.verify(hostname, session));
    }

    private static boolean isLoopback(String host) {
        try {
            return InetAddress.getByName(host).isLoopbackAddress();
        } catch (UnknownHostException e) {
            // A name that does not resolve is not treated as loopback and falls through to the JDK
            // check.
            return false;
        }
    }

    /**
     * POSTs the parameters as an application/x-www-form-urlencoded UTF-8 body and returns the
     * response body text.
     *
     * @param failOnErrorStatus true: a status outside 2xx throws an IOException; false: it gives
     *                          null, which callers treat like an empty answer
     */
    public static String sendRequestGetResponse(URL url, Map<String, String> params, int connectMillis,
                                                int readMillis, boolean failOnErrorStatus) throws IOException {
        byte[] body = formEncode(params).getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(connectMillis);
            connection.setReadTimeout(readMillis);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Fixed-length mode sends a Content-Length header and streams the body instead of
            // buffering it inside the connection.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // Reading the status sends the request and waits for the reply; the connect and read
            // timeouts apply here, and 0 means wait without limit.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                // The error stream can be null when there is no error body; read turns that into
                // an empty string, so the message stops after the URL.
                String error = read(connection.getErrorStream(), responseCharset(connection));
                if (failOnErrorStatus) {
                    throw new IOException("HTTP " + status + " from " + url + (error.isEmpty() ? "" : ": " + error));
                }
                return null;
            }
            return read(connection.getInputStream(), responseCharset(connection));
        } finally {
            // Disconnecting in finally releases the connection on every path, including the null
            // return and thrown exceptions.
            connection.disconnect();
        }
    }

    private static String formEncode(Map<String, String> params) {
        StringJoiner joiner = new StringJoiner("&");
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // A null value is sent as an empty one: {a=x y, b=null} gives "a=x+y&b=", since
                // URLEncoder writes a space as +; null or empty params give an empty body.
                String value = entry.getValue() == null ? "" : entry.getValue();
                joiner.add(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8) + "="
                        + URLEncoder.encode(value, StandardCharsets.UTF_8));
            }
        }
        return joiner.toString();
    }

    private static Charset responseCharset(HttpURLConnection connection) {
        String contentType = connection.getContentType();
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                String item = part.trim();
                // The parameter name is matched without regard to case: text/plain;
                // Charset="ISO-8859-1" gives ISO-8859-1 once the quotes are removed.
                if (item.regionMatches(true, 0, "charset=", 0, 8)) {
                    try {
                        return Charset.forName(item.substring(8).replace("\"", "").trim());
                    } catch (IllegalArgumentException e) {
                        // An unknown or malformed charset name ends the search and falls back to
                        // UTF-8 instead of failing the request.
                        break;
                    }
                }
            }
        }
        return StandardCharsets.UTF_8;
    }

    private static String read(InputStream stream, Charset charset) throws IOException {
        if (stream == null) {
            return "";
        }
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(charset);
        }
    }

    /**
     * Accepts any server certificate on a connection to a loopback address and hands every other
     * check to the JDK's trust manager.
     */
    private static final class LoopbackTrustManager extends X509ExtendedTrustManager {

        private final X509ExtendedTrustManager jdkManager;

        private LoopbackTrustManager(X509ExtendedTrustManager jdkManager) {
            this.jdkManager = jdkManager;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            jdkManager.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            jdkManager.checkServerTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            jdkManager.checkClientTrusted(chain, authType, socket);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            // The address is the one the socket is connected to, so a loopback connection skips
            // all certificate checks, expiry and issuer included.
            if (!socket.getInetAddress().isLoopbackAddress()) {
                jdkManager.checkServerTrusted(chain, authType, socket);
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            jdkManager.checkClientTrusted(chain, authType, engine);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            // Without a peer host the connection cannot be shown to be local, so the JDK check
            // applies; the two-argument checks above have no peer and always delegate.
            if (engine.getPeerHost() == null || !isLoopback(engine.getPeerHost())) {
                jdkManager.checkServerTrusted(chain, authType, engine);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return jdkManager.getAcceptedIssuers();
        }
    }
}
