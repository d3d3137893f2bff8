package com.drabefen.polli.network;

import c.a.a.j;
import c.a.a.p;
import c.a.a.w.e_2;
import c.a.a.w.h;

import org.json.JSONObject;

/**
 * Any status other than 204 goes through the parent's e0 unchanged.
 */
class NoContentJsonRequest extends h {
    public NoContentJsonRequest(int method, String url, p.b_2<JSONObject> listener, p.a errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    protected p<JSONObject> e0(j response) {
        // 204 No Content: succeed with an empty body
        if (response.b == 204) {
            return p.c(null, e_2.a(response));
        }
        return super.e0(response);
    }
}
