package com.drabefen.polli.network;

import c.a.a.j;
import c.a.a.p;
import c.a.a.w.e_2;
import c.a.a.w.h;

import org.json.JSONObject;

/**
 * e0 never parses the body; every response yields null in place of a result.
 */
class JsonPostRequest extends h {
    public JsonPostRequest(int method, String url, JSONObject jsonRequest, p.b_2<JSONObject> listener, p.a errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    protected p<JSONObject> e0(j response) {
        // The response body is ignored
        return p.c(null, e_2.a(response));
    }
}
