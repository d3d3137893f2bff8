package c.e.a.sync;

import c.a.a.p;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Carries the held-back large fields to PushResponseTask, which pushes them after the main request
 * succeeds.
 */
class PushResponseListener implements p.b_2<JSONObject> {
  final ArrayList<LargeField> largeFields;
  final f.b_2<SyncClient.SyncDiff> emitter;
  final FieldsPush fetch;


  PushResponseListener(FieldsPush fetch,
                       ArrayList<LargeField> largeFields,
                       f.b_2<SyncClient.SyncDiff> emitter) {

    this.fetch = fetch;
    this.largeFields = largeFields;
    this.emitter = emitter;
  }

  @Override
  public void a(JSONObject response) {
    new PushResponseTask(this, response).execute();
  }
}
