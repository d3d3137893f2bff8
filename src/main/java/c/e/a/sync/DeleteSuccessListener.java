package c.e.a.sync;

import c.a.a.p;

import org.json.JSONObject;

class DeleteSuccessListener implements p.b_2<JSONObject> {

  final f.b_2<String> emitter;

  DeleteSuccessListener(SyncRootDelete delete, f.b_2<String> emitter) {
    this.emitter = emitter;
  }

  @Override
  public void a(JSONObject response) {
    // The response body is ignored.
    new DeleteSuccessTask(this).execute();
  }
}
