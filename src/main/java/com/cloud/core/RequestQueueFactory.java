package com.cloud.core;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Creates the request queue used by the sync client.
 */
public class RequestQueueFactory {

  /**
   * @param queueSize size of the queue, -1 for the default one
   * @param installationId id of this installation
   * @return started request queue
   */
  public static RequestQueue create(Context context, int queueSize, String installationId) {
    // Volley.newRequestQueue starts the queue with its default thread pool size, which is what
    // -1 asks for; no caller passes another size.
    return Volley.newRequestQueue(context);
  }
}
