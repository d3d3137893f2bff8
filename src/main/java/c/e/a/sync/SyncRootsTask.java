/*
 * Reads the sync_roots array of the response into a list of strings, emits that list as the single
 * item and completes. A missing array ends the stream with onError instead.
 */
package c.e.a.sync;

import android.os.AsyncTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class SyncRootsTask extends AsyncTask<Void, Void, Void> {

  final JSONObject response;
  final SyncRootsListener listener;

  SyncRootsTask(SyncRootsListener listener, JSONObject response) {
    this.listener = listener;
    this.response = response;
  }

  @Override
  protected Void doInBackground(Void... voids) {
    try {
      JSONArray array = response.getJSONArray("sync_roots");
      ArrayList<String> result = new ArrayList<>(array.length());
      for (int i = 0; i < array.length(); i++) {
        result.add(array.getString(i));
      }
      listener.emitter.onNext(result);
      listener.emitter.onCompleted();
    } catch (Exception e) {
      listener.emitter.onError(e);
    }

    return null;
  }
}
