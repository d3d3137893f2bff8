/*
 * Maps a failed owner request to an error on its emitter through SyncClient.handleError. The
 * exceptions name the requested userId in place of a sync root; for getOwner() that userId is
 * null.
 */
package c.e.a.sync;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class OwnerErrorListener implements Response.ErrorListener {
  final rx.Emitter<String> emitter;
  final OwnerFetch fetch;

  OwnerErrorListener(OwnerFetch fetch, rx.Emitter<String> emitter) {
    this.fetch = fetch;
    this.emitter = emitter;
  }

  @Override
  public void onErrorResponse(VolleyError exception) {
    SyncClient.handleError(exception, emitter, fetch.userId);
  }
}
