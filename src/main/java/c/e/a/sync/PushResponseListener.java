/*
 * Holds what a push response needs: the push, the large fields it held back, and its emitter. Each
 * successful response goes to a PushResponseTask, which parses it on a background thread.
 */
package c.e.a.sync;

import com.android.volley.Response;

import java.util.ArrayList;

import org.json.JSONObject;

class PushResponseListener implements Response.Listener<JSONObject> {
  final ArrayList<LargeField> largeFields;
  final rx.Emitter<SyncClient.SyncDiff> emitter;
  final FieldsPush push;


  PushResponseListener(FieldsPush push,
                       ArrayList<LargeField> largeFields,
                       rx.Emitter<SyncClient.SyncDiff> emitter) {

    this.push = push;
    this.largeFields = largeFields;
    this.emitter = emitter;
  }

  @Override
  public void onResponse(JSONObject response) {
    new PushResponseTask(this, response).execute();
  }
}
