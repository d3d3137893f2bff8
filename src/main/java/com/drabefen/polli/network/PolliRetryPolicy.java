/*
 * Volley retry policy that gives a request backoffDelays.length retries after its first attempt,
 * using timeouts[attempt] as the timeout for each attempt. attempt is its only changing state:
 * retry sleeps backoffDelays[attempt] and then increments it, and throws once attempt equals
 * backoffDelays.length.
 */
package com.drabefen.polli.network;

import android.util.Log;

import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

class PolliRetryPolicy implements RetryPolicy {
    private final int[] timeouts;
    private final int[] backoffDelays;
    private int attempt = 0;

    public PolliRetryPolicy(int[] timeouts, int[] backoffDelays) {
        this.timeouts = timeouts;
        this.backoffDelays = backoffDelays;
    }

    @Override
    public int getCurrentTimeout() {
        return timeouts[attempt];
    }

    @Override
    public int getCurrentRetryCount() {
        return attempt;
    }

    @Override
    public void retry(VolleyError e) throws VolleyError {
        Log.d("com.drabefen.polli", String.format("[PolliRetryPolicy] Retry #%d due to %s", attempt, e.getClass().getSimpleName()));

        if (attempt == backoffDelays.length) {
            // No attempts left
            throw e;
        }

        try {
            Log.d("com.drabefen.polli", String.format("[PolliRetryPolicy] Next retry in %d ms", backoffDelays[attempt]));
            // Blocks the thread that called retry for the whole delay; an interrupt rethrows the
            // triggering error instead.
            Thread.sleep(backoffDelays[attempt]);
        } catch (InterruptedException interruptedException) {
            interruptedException.printStackTrace();
            throw e;
        }
        attempt++;
    }
}
