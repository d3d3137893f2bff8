/*
 * Runs GET requests that send the app id and version as headers and return JSON. getJson and
 * getStream each pick how the body is read. get then builds the URL from baseUrl and queues the
 * work on a shared thread pool. fetch opens the connection, sets headers and timeouts, rejects
 * non-2xx statuses and hands the stream to the reader. The result or the exception is then posted
 * to the main looper. When caCertResId is set, each https request gets a socket factory that
 * trusts only that CA.
 */
package app.core.content;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * GET requests against the content service. Each request runs on a background thread; its handler
 * is called on the main thread with either a body or the error (a non-2xx status is an error).
 */
public class ContentClient {
    /**
     * Base URL the app's clients are built with; settable so they can point at another server.
     */
    public static String defaultBaseUrl = "https://content.example";

    /**
     * Shared by every client instance. A cached pool starts threads as needed, so concurrent
     * requests do not wait for one another.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public interface ResponseHandler<T> {
        /**
         * body is null exactly when error is set.
         */
        void onResponse(T body, Exception error);
    }

    /**
     * Runs on the worker thread. fetch closes the stream as soon as read returns, so an
     * implementation must finish with the raw stream before returning.
     */
    private interface BodyReader<T> {
        T read(InputStream in) throws Exception;
    }

    private final Context context;
    private final String baseUrl;
    private final String appId;
    private final String appVersion;
    private final int caCertResId;
    private final String logTag;
    /**
     * Bound to the main looper, so handlers run on the UI thread whichever pool thread finished
     * the request.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * @param caCertResId raw resource of the only CA to trust, or -1 for the system's
     */
    public ContentClient(Context context, String baseUrl, String appId, String appVersion, int caCertResId, String logTag) {
        // Used for the cache directory and raw resources. Holding the application context keeps a
        // long-lived client from holding on to an activity.
        this.context = context.getApplicationContext();
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        this.appId = appId;
        this.appVersion = appVersion;
        this.caCertResId = caCertResId;
        this.logTag = logTag;
    }

    public void getJson(String relPath, ResponseHandler<JSONObject> handler) {
        get(relPath, handler, new BodyReader<JSONObject>() {
            @Override
            public JSONObject read(InputStream in) throws Exception {
                // The whole body is buffered in memory. A JSON array or malformed text makes the
                // JSONObject constructor throw, and the handler gets that as the error.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                copy(in, out);
                return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
        });
    }

    /**
     * The body is saved to a temporary file first, so the reader handed over stays readable (on
     * any thread) after the handler returns, and the whole body is never held in memory.
     */
    public void getStream(String relPath, ResponseHandler<JsonReader> handler) {
        get(relPath, handler, new BodyReader<JsonReader>() {
            @Override
            public JsonReader read(InputStream in) throws Exception {
                // Each call gets a unique name in the cache directory, so concurrent stream
                // requests never share a file.
                File file = File.createTempFile("content", ".json", context.getCacheDir());
                try {
                    OutputStream out = new FileOutputStream(file);
                    try {
                        copy(in, out);
                    } finally {
                        // Closed before the file is reopened for reading, so every copied byte is
                        // written out first.
                        out.close();
                    }
                    return new JsonReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
                } finally {
                    // The open stream keeps the data until the reader is closed or collected.
                    file.delete();
                }
            }
        });
    }

    private <T> void get(final String relPath, final ResponseHandler<T> handler, final BodyReader<T> bodyReader) {
        final String url = baseUrl + (relPath.startsWith("/") ? relPath.substring(1) : relPath);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                T body = null;
                Exception error = null;
                try {
                    body = fetch(url, bodyReader);
                } catch (Exception e) {
                    // Every exception is logged with the URL and handed on instead of thrown. This
                    // includes a non-2xx status, bad JSON and TLS or timeout failures.
                    Log.w(logTag, "[ContentClient] GET " + url + " failed: " + e.getMessage());
                    error = e;
                }
                final T result = body;
                final Exception failure = error;
                // Posted on failure too, so a request that ends in a body or an exception gets
                // exactly one callback.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onResponse(result, failure);
                    }
                });
            }
        });
    }

    private <T> T fetch(String url, BodyReader<T> bodyReader) throws Exception {
        Log.d(logTag, "[ContentClient] GET " + url);
        // A URL with any scheme other than http or https makes this cast throw, and that exception
        // reaches the handler.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // With -1, or for plain http, the connection keeps the platform's default trust.
            if (caCertResId != -1 && connection instanceof HttpsURLConnection)
                ((HttpsURLConnection) connection).setSSLSocketFactory(createSslSocketFactory());
            // Waits 15 s to connect and 60 s between reads. A timeout throws and ends up as the
            // handler's error.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-Api-Key", appId);
            connection.setRequestProperty("X-App-Version", appVersion);

            // This call sends the request, so every request property must be set above it.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                InputStream errorStream = connection.getErrorStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (errorStream != null)
                    copy(errorStream, out);
                throw new IOException("HTTP " + status + " for " + url + ": " + new String(out.toByteArray(), StandardCharsets.UTF_8));
            }

            InputStream in = connection.getInputStream();
            try {
                return bodyReader.read(in);
            } finally {
                in.close();
            }
        } finally {
            // Runs on every path, including the error paths above.
            connection.disconnect();
        }
    }

    /**
     * Builds a trust store holding only the one CA from the raw resource, so a server whose chain
     * does not lead to it fails the handshake. The resource is read again on every https request.
     */
    private SSLSocketFactory createSslSocketFactory() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null arguments creates an empty store to receive the single certificate.
        keyStore.load(null, null);
        InputStream caInput = context.getResources().openRawResource(caCertResId);
        try {
            keyStore.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(caInput));
        } finally {
            caInput.close();
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, tmf.getTrustManagers(), null);
        return sslContext.getSocketFactory();
    }

    /**
     * Copies to end of stream in 8 KB chunks. Neither stream is closed here, because the callers
     * own them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
    }
}
