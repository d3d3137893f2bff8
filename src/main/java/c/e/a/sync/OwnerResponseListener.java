/*
 * Hands a successful owner response to an OwnerResponseTask, which reads and emits it on a
 * background thread.
 */
package c.e.a.sync;

import com.android.volley.Response;

import org.json.JSONObject;

class OwnerResponseListener implements Response.Listener<JSONObject> {

  final rx.Emitter<String> emitter;

  OwnerResponseListener(rx.Emitter<String> emitter) {
    this.emitter = emitter;
  }

  @Override
  public void onResponse(final JSONObject response) {
    new OwnerResponseTask(this, response).execute();
  }
}
