/*
 * Turns a failed sync-root delete request into an error on the delete's emitter. HTTP status codes
 * are mapped through SyncClient.handleError, naming the sync root being deleted.
 */
package c.e.a.sync;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class DeleteErrorListener implements Response.ErrorListener {

  final rx.Emitter<String> emitter;
  final SyncRootDelete delete;

  DeleteErrorListener(SyncRootDelete delete, rx.Emitter<String> emitter) {
    this.delete = delete;
    this.emitter = emitter;
  }

  @Override
  public void onErrorResponse(VolleyError exception) {
    SyncClient.handleError(exception, emitter, delete.syncRoot);
  }
}
