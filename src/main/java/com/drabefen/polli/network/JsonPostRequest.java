package com.drabefen.polli.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * parseNetworkResponse never parses the body; every response yields null in place of a result.
 */
class JsonPostRequest extends JsonObjectRequest {
    public JsonPostRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // The response body is ignored
        return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
    }
}
