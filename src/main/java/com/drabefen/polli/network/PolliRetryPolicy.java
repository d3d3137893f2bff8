package com.drabefen.polli.network;

import android.util.Log;

import c.a.a.r;
import c.a.a.u;

/**
 * Allows backoffDelays.length retries. timeouts needs at least one more entry than backoffDelays,
 * because attempt can reach that length.
 */
class PolliRetryPolicy implements r {
    private final int[] timeouts;
    private final int[] backoffDelays;
    private int attempt = 0;

    public PolliRetryPolicy(int[] timeouts, int[] backoffDelays) {
        this.timeouts = timeouts;
        this.backoffDelays = backoffDelays;
    }

    @Override
    public int b() {
        return timeouts[attempt];
    }

    @Override
    public int c() {
        return attempt;
    }

    @Override
    public void a(u e) throws u {
        Log.d("com.drabefen.polli", String.format("[PolliRetryPolicy] Retry #%d due to %s", attempt, e.getClass().getSimpleName()));

        if (attempt == backoffDelays.length) {
            // No attempts left
            throw e;
        }

        try {
            Log.d("com.drabefen.polli", String.format("[PolliRetryPolicy] Next retry in %d ms", backoffDelays[attempt]));
            // Sleeps on the calling thread. An interrupt ends retrying by rethrowing the original
            // error.
            Thread.sleep(backoffDelays[attempt]);
        } catch (InterruptedException interruptedException) {
            interruptedException.printStackTrace();
            throw e;
        }
        attempt++;
    }
}
