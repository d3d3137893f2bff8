/*
 * Wraps one stored feedback JSON object read back from the database.
 */
package com.drabefen.polli.storage;

import org.json.JSONObject;

public class FeedbackPayload {
    public JSONObject data;

    public FeedbackPayload(JSONObject data) {
        this.data = data;
    }
}
