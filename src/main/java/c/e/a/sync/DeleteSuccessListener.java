/*
 * On a successful delete response, ignores the body and hands completion of the emitter to a
 * DeleteSuccessTask on a background thread.
 */
package c.e.a.sync;

import com.android.volley.Response;

import org.json.JSONObject;

class DeleteSuccessListener implements Response.Listener<JSONObject> {

  final rx.Emitter<String> emitter;

  DeleteSuccessListener(rx.Emitter<String> emitter) {
    this.emitter = emitter;
  }

  @Override
  public void onResponse(JSONObject response) {
    new DeleteSuccessTask(this).execute();
  }
}
