/*
 * Volley JSON request for endpoints that may answer 204 No Content, which the plain JSON parser
 * would reject as an empty body. Such a reply reaches the listener as a null JSONObject.
 */
package com.drabefen.polli.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * Any status other than 204 goes through the parent's parseNetworkResponse unchanged.
 */
class NoContentJsonRequest extends JsonObjectRequest {
    public NoContentJsonRequest(int method, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // A null JSON payload is passed, so these requests never carry a body; the caller picks
        // the method, GET in syncChat.
        super(method, url, null, listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // 204 No Content: succeed with an empty body
        if (response.statusCode == 204) {
            return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
        }
        return super.parseNetworkResponse(response);
    }
}
