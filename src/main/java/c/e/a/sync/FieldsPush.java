/*
 * Pushes a batch of fields for one sync root to the server as a single PUT, and is the body of the
 * Observable returned by SyncClient.pushFields. Large fields are held back when the batch has more
 * than one field. Their list travels with PushResponseListener, whose task pushes each one
 * separately afterwards. The response goes to PushResponseListener and failures to
 * PushErrorHandler, both holding the same emitter, so the subscriber of this push receives the
 * SyncDiff or the error. An exception while building the request goes to the emitter instead of
 * being thrown.
 */
package c.e.a.sync;

import com.android.volley.Request;

import drabefen.core.log.OperationLog;
import drabefen.core.log.SyncLogger;
import drabefen.core.util.Callback;
import drabefen.core.util.Triplet;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

class FieldsPush implements rx.functions.Action1<rx.Emitter<SyncClient.SyncDiff>> {

  final OperationLog log;
  final Collection<Field> fields;
  final Callback<Triplet> callback;
  final String syncRoot;
  final SyncClient syncClient;

  FieldsPush(SyncClient syncClient, OperationLog log, Collection<Field> fields, Callback<Triplet> callback, String syncRoot) {
    this.syncClient = syncClient;
    this.log = log;
    this.fields = fields;
    this.callback = callback;
    this.syncRoot = syncRoot;
  }

  @Override
  public void call(rx.Emitter<SyncClient.SyncDiff> emitter) {
    try {
      SyncLogger.info(log, syncClient.installationId, String.format("Pushing %d fields", fields.size()));

      // Reports step 0 of 2 of this push; PushResponseTask reports step 1 once the response is
      // parsed.
      callback.onResult(new Triplet(null, 0, 2));

      String url = String.format("%s/%s/%s", SyncClient.baseUrl, syncClient.appId, syncRoot);
      ArrayList<LargeField> largeFields = new ArrayList<>();
      JSONObject request = new JSONObject();
      JSONArray fieldsJson = new JSONArray();

      //Filter large fields.
      for (Field field : fields) {
        // A large field alone in the batch is sent inline. PushResponseTask pushes each held-back
        // large field as a one-element batch, so this test lets that second push send it. Example:
        // with fields {a, big}, big is held back and only a is sent; with {big}, big is sent here.
        if (field instanceof LargeField && fields.size() > 1) {
          largeFields.add((LargeField) field);
          SyncLogger.debug(log, syncClient.installationId,
              String.format("Store large field %s with version %d for later push", field.key, field.version));
        } else {
          fieldsJson.put(field.toJson());
          SyncLogger.debug(log, syncClient.installationId,
              String.format("Pushing field %s with version %d, value: %s", field.key, field.version,
                  ((field instanceof LargeField) ? "<large field>" : field.getValue())));
        }
      }

      // The data array holds only the fields kept in this request, so its length can be smaller
      // than fields.size() when large fields were held back.
      request.put("data", fieldsJson);
      request.put("user", syncClient.user);
      request.put("purchase_token", syncClient.purchaseToken);
      SyncLogger.info(log, syncClient.installationId, "Pushing " + fieldsJson.length() + " fields");

      Request<JSONObject> httpRequest = new PushRequest(this, Request.Method.PUT, url, request,
          new PushResponseListener(this, largeFields, emitter),
          new PushErrorHandler(this, emitter));

      // Each request gets a fresh policy from SyncClient.retryPolicy, with its own randomized
      // intervals.
      httpRequest.setRetryPolicy(syncClient.retryPolicy());
      syncClient.requestQueue.add(httpRequest);
    } catch (Exception e) {
      emitter.onError(e);
    }
  }
}
