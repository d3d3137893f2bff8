/*
 * Maps a failed large-field request through SyncClient.handleError, naming the fetch's sync root,
 * onto the fetch's emitter.
 */
package c.e.a.sync;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class LargeFieldErrorListener implements Response.ErrorListener {

  final rx.Emitter<Field> emitter;
  final LargeFieldFetch fetch;

  LargeFieldErrorListener(LargeFieldFetch fetch, rx.Emitter<Field> emitter) {
    this.fetch = fetch;
    this.emitter = emitter;
  }

  @Override
  public void onErrorResponse(VolleyError exception) {
    SyncClient.handleError(exception, emitter, fetch.syncRoot);
  }
}
