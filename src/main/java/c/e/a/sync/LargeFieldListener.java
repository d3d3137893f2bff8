package c.e.a.sync;

import c.a.a.p;

import drabefen.core.log.SyncLogger;

import org.json.JSONObject;

class LargeFieldListener implements p.b_2<JSONObject> {
  final f.b_2<Field2> emitter;
  final LargeFieldFetch fetch;


  LargeFieldListener(LargeFieldFetch fetch, f.b_2<Field2> emitter) {
    this.fetch = fetch;
    this.emitter = emitter;
  }

  @Override
  public void a(JSONObject response) {
    SyncLogger.debug(fetch.log, fetch.syncClient.installationId, "Large field received: " + fetch.key);
    // Only logs here. Parsing and storing happen in LargeFieldParseTask.
    new LargeFieldParseTask(this, response).execute();
  }
}
