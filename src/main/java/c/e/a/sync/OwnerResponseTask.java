/*
 * Emits the sync_root string of an owner response and completes the owner stream.
 */
package c.e.a.sync;

import android.os.AsyncTask;

import org.json.JSONObject;

class OwnerResponseTask extends AsyncTask<Void, Void, Void> {
  final OwnerResponseListener listener;
  final JSONObject response;

  OwnerResponseTask(OwnerResponseListener listener, JSONObject response) {
    this.listener = listener;
    this.response = response;
  }

  @Override
  protected Void doInBackground(Void... voids) {
    try {
      // A missing sync_root key throws, and the stream ends with onError instead of emitting.
      listener.emitter.onNext(response.getString("sync_root"));
      listener.emitter.onCompleted();
    } catch (Exception e) {
      listener.emitter.onError(e);
    }
    return null;
  }
}
