package c.e.a.sync;

import c.a.a.p;

import java.util.Collection;

import org.json.JSONObject;

class SyncRootsListener implements p.b_2<JSONObject> {
  final f.b_2<Collection<String>> emitter;

  SyncRootsListener(SyncRootsFetch fetch, f.b_2<Collection<String>> emitter) {
    this.emitter = emitter;
  }

  @Override
  public void a(JSONObject response) {
    // Parsing is moved into an AsyncTask.
    new SyncRootsTask(this, response).execute();
  }
}
