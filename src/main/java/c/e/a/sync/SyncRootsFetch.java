package c.e.a.sync;

import c.a.a.n;
import c.a.a.p;
import c.a.a.u;

import java.util.Collection;

import org.json.JSONObject;

class SyncRootsFetch implements f.k.b_2<f.b_2<Collection<String>>> {
  final boolean byOwner;
  final SyncClient syncClient;


  SyncRootsFetch(SyncClient syncClient, boolean byOwner) {
    this.syncClient = syncClient;
    this.byOwner = byOwner;
  }

  @Override
  public void f(final f.b_2<Collection<String>> emitter) {
    try {
      String url = String.format("%s/%s", "https://sync.backend.example/v1", syncClient.appId);

      JSONObject request = new JSONObject();
      // With byOwner, the user is sent as owner; otherwise as user. Request errors go to the
      // emitter unmapped, without handleError.
      if (byOwner) {
        request.put("owner", syncClient.user);
      } else {
        request.put("user", syncClient.user);
      }

      request.put("purchase_token", syncClient.purchaseToken);
      n<JSONObject> httpRequest = new SyncRootsRequest(this, 1, url, request,
          new SyncRootsListener(this, emitter),
          new p.a() {
            @Override
            public void a(u exception) {
              emitter.b(exception);
            }
          });

      httpRequest.j0(syncClient.retryPolicy());
      syncClient.requestQueue.a(httpRequest);
    } catch (Exception e) {
      emitter.b(e);
    }
  }
}
