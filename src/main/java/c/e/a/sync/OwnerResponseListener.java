package c.e.a.sync;

import c.a.a.p;

import org.json.JSONObject;

class OwnerResponseListener implements p.b_2<JSONObject> {

  final f.b_2<String> emitter;

  OwnerResponseListener(OwnerFetch fetch, f.b_2<String> emitter) {
    this.emitter = emitter;
  }

  @Override
  public void a(final JSONObject response) {
    // Parsing is moved into an AsyncTask.
    new OwnerResponseTask(this, response).execute();
  }
}
