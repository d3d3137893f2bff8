/*
 * Hands a successful sync-roots response to a SyncRootsTask, which parses and emits it on a
 * background thread.
 */
package c.e.a.sync;

import com.android.volley.Response;

import java.util.Collection;

import org.json.JSONObject;

class SyncRootsListener implements Response.Listener<JSONObject> {
  final rx.Emitter<Collection<String>> emitter;

  SyncRootsListener(rx.Emitter<Collection<String>> emitter) {
    this.emitter = emitter;
  }

  @Override
  public void onResponse(JSONObject response) {
    new SyncRootsTask(this, response).execute();
  }
}
