/*
 * Turns a large-field response into a LargeField emitted on the fetch's emitter, then records the
 * field in the temp table and completes the stream. Any parse or database failure ends the stream
 * with onError instead.
 */
package c.e.a.sync;

import android.os.AsyncTask;

import drabefen.core.log.SyncLogger;
import sync.model.ObservedCriterion;

import org.json.JSONObject;

class LargeFieldParseTask extends AsyncTask<Void, Void, Void> {

  final JSONObject response;
  final LargeFieldListener listener;

  LargeFieldParseTask(LargeFieldListener listener, JSONObject response) {
    this.listener = listener;
    this.response = response;
  }

  @Override
  protected Void doInBackground(Void... voids) {

    try {
      // isNull is checked first so that a JSON null value becomes a Java null instead of going
      // through getString.
      final String value = response.isNull("value") ? null : response.getString("value");
      SyncLogger.debug(listener.fetch.log, listener.fetch.syncClient.installationId, "Emitting large field: " + listener.fetch.key);
      // The emitted copy exposes the received value through a ValueSource captured from the final
      // local.
      this.listener.emitter.onNext(new LargeField(listener.fetch.key, response.getInt("version"), new ObservedCriterion.ValueSource() {
        @Override
        public String getValue() {
          return value;
        }
      }));

      // The staged copy is built from version and length rather than the value, so the temp table
      // records the field's size. A missing version or length throws into the catch after the
      // field was already emitted.
      listener.fetch.syncClient.insertTempField(listener.fetch.syncRoot,
          new LargeField(listener.fetch.key,
              response.getInt("version"),
              response.getLong("length")));

      SyncLogger.debug(listener.fetch.log, listener.fetch.syncClient.installationId, "Large field emitted: " + listener.fetch.key);
      listener.emitter.onCompleted();
    } catch (Exception e){
      listener.emitter.onError(e);
    }

    return null;
  }
}
