/*
 * Logs receipt of a large field and hands the JSON body to a LargeFieldParseTask. That task parses
 * it, emits the field and completes the fetch's emitter on a background thread.
 */
package c.e.a.sync;

import com.android.volley.Response;

import drabefen.core.log.SyncLogger;

import org.json.JSONObject;

class LargeFieldListener implements Response.Listener<JSONObject> {
  final rx.Emitter<Field> emitter;
  final LargeFieldFetch fetch;


  LargeFieldListener(LargeFieldFetch fetch, rx.Emitter<Field> emitter) {
    this.fetch = fetch;
    this.emitter = emitter;
  }

  @Override
  public void onResponse(JSONObject response) {
    SyncLogger.debug(fetch.log, fetch.syncClient.installationId, "Large field received: " + fetch.key);
    new LargeFieldParseTask(this, response).execute();
  }
}
