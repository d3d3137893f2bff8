/*
 * Maps a failed field-push request through SyncClient.handleError onto the push's emitter; the
 * exceptions name the pushed sync root.
 */
package c.e.a.sync;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class PushErrorHandler implements Response.ErrorListener {

  final rx.Emitter<SyncClient.SyncDiff> emitter;
  final FieldsPush push;

  PushErrorHandler(FieldsPush push, rx.Emitter<SyncClient.SyncDiff> emitter) {
    this.push = push;
    this.emitter = emitter;
  }

  @Override
  public void onErrorResponse(VolleyError exception) {
    SyncClient.handleError(exception, emitter, push.syncRoot);
  }
}
