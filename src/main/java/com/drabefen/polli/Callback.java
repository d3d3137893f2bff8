/*
 * Single-method hook that the feedback code calls to report that a step has finished.
 */
package com.drabefen.polli;

public interface Callback {
    void onDone();
}
