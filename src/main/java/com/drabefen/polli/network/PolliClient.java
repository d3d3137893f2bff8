/*
 * Sends feedback, poll answers and chat sync requests to a remote service through one shared
 * Volley queue, and falls back to local storage when a send fails. Each public method builds a URL
 * from the static scheme and host plus the ids given to getInstance, adds the API key header and a
 * fresh jittered retry policy, and queues the request. Response listeners write results into
 * PollStore and FeedbackStore. FeedbackStore.getInstance must therefore have run before syncChat
 * is called, or before sendFeedback fails with saveOnFailure set. The queue trusts only the CA
 * loaded from caCertResId when that certificate loads.
 */
package com.drabefen.polli.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import com.drabefen.polli.Callback;
import com.drabefen.polli.storage.ChatEntry;
import com.drabefen.polli.storage.FeedbackStore;
import com.drabefen.polli.storage.PollStore;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PolliClient {
    /**
     * Process-wide singleton set by the first getInstance call; getExistingInstance returns null
     * until then.
     */
    private static PolliClient instance = null;

    private final String ownerId;
    private final String appId;
    private final String pollVersion;
    private final String deviceId;
    private final int caCertResId;
    private final PollStore pollStore;

    /**
     * These statics are read each time a URL or header map is built, not copied at construction,
     * so they apply to every instance.
     */
    private static String hostName = "api.feedback-service.example";
    private static String apiKey = "YOUR_API_KEY";
    private static String scheme = "https://";

    /**
     * Points every later request at another server, e.g. "http://" and "127.0.0.1:8080".
     */
    public static void setServer(String scheme, String hostName) {
        PolliClient.scheme = scheme;
        PolliClient.hostName = hostName;
    }

    /**
     * A fresh map is built on every call, and each request's getHeaders override returns it, so
     * feedback, poll and chat requests all carry the API key.
     */
    private HashMap<String, String> defaultHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Api-Key", apiKey);
        return headers;
    }

    private final Context appContext;

    private PolliClient(String ownerId, String appId, String pollVersion, String deviceId, String language, int caCertResId, Context context, PollStore pollStore) {
        this.ownerId = ownerId;
        this.appId = appId;
        this.pollVersion = pollVersion;
        this.deviceId = deviceId;
        this.caCertResId = caCertResId;
        // The application context is stored so that this long-lived singleton does not keep
        // whatever shorter-lived context was passed in.
        this.appContext = context.getApplicationContext();
        this.pollStore = pollStore;
    }

    /**
     * Later calls return the first instance and ignore all their arguments, so the first caller's
     * ids, certificate resource and store fix the URLs and storage for the whole process.
     */
    public static PolliClient getInstance(String ownerId, String appId, String pollVersion, String deviceId, String language, int caCertResId, Context context, PollStore pollStore) {
        if (instance != null) {
            return instance;
        }
        instance = new PolliClient(ownerId, appId, pollVersion, deviceId, language, caCertResId, context, pollStore);
        return instance;
    }

    public static PolliClient getExistingInstance() {
        return instance;
    }

    /**
     * A new policy is built per request because PolliRetryPolicy counts attempts in mutable state.
     * timeouts are used as they are; the jittered backoffDelays become the sleeps
     * between attempts. For example, 10000 with noise 0.75 gives 7500 ms.
     */
    private PolliRetryPolicy buildRetryPolicy() {
        // Writes into a new array instead of changing backoffDelays, so each request gets its own
        // jitter and the base values stay fixed.
        int[] delays = new int[backoffDelays.length];
        for (int i = 0; i < backoffDelays.length; i++) {
            // Random jitter between 50% and 150% of the base delay
            double noise = random.nextDouble() + 0.5d;
            // nextDouble lies in [0, 1), so noise lies in [0.5, 1.5). The cast truncates, e.g.
            // 30000 * 1.2345 gives 37035 ms.
            delays[i] = (int)(backoffDelays[i] * noise);
        }
        return new PolliRetryPolicy(timeouts, delays);
    }

    private SSLSocketFactory createSslSocketFactory(Context context) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // Load the CA from a raw resource
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // The raw resource must hold one certificate that CertificateFactory can read. Otherwise
        // generateCertificate throws, the finally still closes the stream, and createRequestQueue
        // falls back to the default stack.
        InputStream caInput = context.getApplicationContext().getResources().openRawResource(caCertResId);
        Certificate ca;
        try {
            ca = cf.generateCertificate(caInput);
            Log.d("com.drabefen.polli", "CA certificate loaded successfully for " + ((X509Certificate)ca).getSubjectDN());
        } finally {
            caInput.close();
        }

        // Create a KeyStore containing our trusted CAs
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // Loading with a null stream sets up an empty key store, which must happen before
        // setCertificateEntry can be called.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

        // Create a TrustManager that trusts the CAs in our KeyStore
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        // The trust managers accept only server chains leading to this one CA, not the platform's
        // default authorities.
        tmf.init(keyStore);

        // Create an SSLContext that uses our TrustManager
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // No key managers are given, so no client certificate is offered; a null SecureRandom uses
        // the default source.
        sslContext.init(null, tmf.getTrustManagers(), null);
        return sslContext.getSocketFactory();
    }

    private String describeError(VolleyError error) {
        String body = "";
        // A missing response, missing data or zero-length data all leave body empty, so errors
        // with no HTTP reply, such as timeouts, still format without a body.
        if (error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.data.length > 0) {
            // Bytes are decoded with the platform default charset.
            body = new String(error.networkResponse.data);
        }
        // For example, a server error yields text starting "(class
        // com.android.volley.ServerError)", then the message, then the response body.
        return String.format("(%s) %s: Body: %s", error.getClass().toString(), error.getMessage(), body);
    }

    private String pollUrl() {
        // Ids are inserted as given, without URL encoding; e.g. ownerId o, appId a, pollVersion 3
        // and deviceId d give scheme + host + "/v1/poll/o/a/3/d".
        return scheme + hostName + String.format("/v1/poll/%s/%s/%s/%s", ownerId, appId, pollVersion, deviceId);
    }

    private String feedbackUrlForId(String id) {
        // syncChat passes the stored chat tag here. When no chat is stored the tag is null, and
        // String.format writes the text "null" as the last segment.
        return scheme + hostName + String.format("/v2/feedback/%s/%s/%s/%s", ownerId, appId, deviceId, id);
    }

    private String feedbackUrl() {
        // Feedback is posted to this device's collection path, with no id segment.
        return scheme + hostName + String.format("/v2/feedback/%s/%s/%s", ownerId, appId, deviceId);
    }

    /**
     * Built lazily by createRequestQueue and shared by every request of this instance.
     */
    private RequestQueue requestQueue;

    /**
     * The queue is made on the first call and reused by later ones. If the CA cannot be loaded,
     * the failure is only logged and the queue is built without the custom socket factory.
     */
    private RequestQueue createRequestQueue(Context context) {
        if (requestQueue != null) {
            return requestQueue;
        }
        SSLSocketFactory socketFactory = null;
        try {
            socketFactory = createSslSocketFactory(context);
        } catch (Exception exception) {
            Log.e("com.drabefen.polli", "Failed to load CA certificate.", exception);
        }

        if (socketFactory != null) {
            // A HurlStack with a null URL rewriter applies the pinned socket factory to HTTPS
            // connections.
            requestQueue = Volley.newRequestQueue(context, new HurlStack(null, socketFactory));
        } else {
            // The default stack trusts the platform's usual certificate authorities.
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    public void sendFeedback(final JSONObject feedback, final boolean saveOnFailure, final Callback onSuccess, final Callback onFailure) {
        Log.i("com.drabefen.polli", "[PolliClient] Sending feedback");
        String url = feedbackUrl();
        Log.d("com.drabefen.polli", url);

        RequestQueue queue = createRequestQueue(this.appContext);

        // POST with the feedback JSON as the body. JsonObjectRequest parses the reply as JSON, so
        // a success status with an empty or non-JSON body is reported to the error listener
        // instead.
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, url, feedback, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("com.drabefen.polli", "[PolliClient] Feedback sent");
                // Both callbacks are optional; a null one is simply skipped.
                if (onSuccess != null) {
                    onSuccess.onDone();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.w("com.drabefen.polli", "[PolliClient] Can't send feedback: " + describeError(error));
                error.printStackTrace();
                // Feedback is stored locally only on this error path, which runs after the retry
                // policy has given up. It is then returned by getPendingFeedbacks.
                if (saveOnFailure) {
                    FeedbackStore.getExistingInstance().saveFeedback(feedback);
                }
                if (onFailure != null) {
                    onFailure.onDone();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return defaultHeaders();
            }
        };
        request.setRetryPolicy(this.buildRetryPolicy());
        queue.add(request);
    }

    public void sendPollResults(final JSONObject answers) {
        Log.i("com.drabefen.polli", "[PolliClient] Sending poll results");
        String url = pollUrl();
        Log.d("com.drabefen.polli", url);

        RequestQueue queue = createRequestQueue(this.appContext);

        // JsonPostRequest lets a PUT with an empty or non-JSON reply still count as success.
        Request<JSONObject> request = new JsonPostRequest(Request.Method.PUT, url, answers, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("com.drabefen.polli", "[PolliClient] Poll results sent");
                // Sets the Voted flag on the stored row for this poll version; PollStore only
                // updates a row that already exists.
                pollStore.markVoted(pollVersion);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.w("com.drabefen.polli", "[PolliClient] Can't send poll results: " + describeError(error));
                // Keeps the answers on the poll's stored row once retries are exhausted.
                pollStore.saveAnswers(pollVersion, answers);
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return defaultHeaders();
            }
        };
        request.setRetryPolicy(this.buildRetryPolicy());
        queue.add(request);
    }

    public void syncChat(final Callback callback) {
        Log.i("com.drabefen.polli", "[PolliClient] Syncing chat");
        // The tag saved by the last sync that returned entries becomes the last path segment.
        String url = feedbackUrlForId(FeedbackStore.getExistingInstance().getChatTag());
        Log.d("com.drabefen.polli", url);

        RequestQueue queue = createRequestQueue(this.appContext);

        Request<JSONObject> request = new NoContentJsonRequest(Request.Method.GET, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i("com.drabefen.polli", "[PolliClient] Response received");
                // A 204 No Content answer arrives as null: there is nothing new.
                if (response == null) {
                    return;
                }
                try {
                    // The reply must hold an Entries array, each entry with Text and FromUser,
                    // plus a Tag string when the array is non-empty. A missing field throws before
                    // saveChatEntries, so nothing from that reply is stored.
                    JSONArray entriesJson = response.getJSONArray("Entries");
                    // An empty Entries array leaves both the stored chat and its tag unchanged.
                    if (entriesJson.length() > 0) {
                        String tag = response.getString("Tag");
                        ChatEntry[] entries = new ChatEntry[entriesJson.length()];
                        boolean hasNewEntries = false;
                        for (int i = 0; i < entriesJson.length(); i++) {
                            entries[i] = new ChatEntry(entriesJson.getJSONObject(i).getString("Text"),
                                    entriesJson.getJSONObject(i).getBoolean("FromUser"));
                            // Only entries not from the user count as new; e.g. a reply holding
                            // only the user's own messages is stored but does not trigger the
                            // callback.
                            hasNewEntries |= (!entries[i].fromUser);
                        }

                        // Appends these entries to the stored chat and replaces the tag in a
                        // single call.
                        FeedbackStore.getExistingInstance().saveChatEntries(entries, tag);
                        if (callback != null && hasNewEntries) {
                            callback.onDone();
                        }
                    }
                } catch (JSONException exception) {
                    Log.w("com.drabefen.polli", "[PolliClient] Can't parse chat response: " + exception.getMessage());
                    exception.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.w("com.drabefen.polli", "[PolliClient] Can't receive chat: " + describeError(error));
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return defaultHeaders();
            }
        };
        request.setRetryPolicy(this.buildRetryPolicy());
        queue.add(request);
    }

    /**
     * Entry i is the timeout for attempt i. It needs one more entry than backoffDelays, because
     * PolliRetryPolicy indexes it after the last retry.
     */
    private final int[] timeouts = new int[] { 5000, 10000, 30000 };
    /**
     * Base delays before the first and second retry. Their count sets how many retries each
     * request gets: here 2, so 3 attempts in all.
     */
    private final int[] backoffDelays = new int[] { 10000, 30000 };
    /**
     * One generator supplies the jitter for all requests.
     */
    private final Random random = new Random();
}
