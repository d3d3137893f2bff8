/*
 * Adds paging to ContentClient: getPaged builds the query string from the offset and limit and
 * streams the response to the callback through getStream.
 */
package lib.shared.core;

import android.content.Context;
import android.util.JsonReader;

import app.core.content.ContentClient;

/**
 * ContentClient with a token in place of the app id, and paged requests ("?from=&limit=").
 */
public class ApiClient extends ContentClient {
    /**
     * Same contract as ResponseHandler, under the name this client's callers use.
     */
    public interface ResponseCallback<T> extends ResponseHandler<T> {
    }

    public ApiClient(Context context, String baseUrl, String token, String appVersion, int caCertResId, String logTag) {
        super(context, baseUrl, token, appVersion, caCertResId, logTag);
    }

    /**
     * Items from..from+limit-1 of relPath, as {"from","length","total_length","content"}.
     */
    public void getPaged(String relPath, int limit, int from, ResponseCallback<JsonReader> callback) {
        // relPath must carry no query string of its own, because '?' is appended here. For
        // example, from 20 and limit 10 give relPath?from=20&limit=10.
        getStream(relPath + "?from=" + from + "&limit=" + limit, callback);
    }
}
