/*
 * Holds a retry count and the last error; withError records the error on this state and returns a
 * new state whose attempt count is one higher.
 */
package com.drabefen.medicinechest.clients.backoff;

public class RetryState {
  private int attempt;
  private Throwable error;

  public RetryState() {
  }

  private RetryState(int attempt) {
    this.attempt = attempt;
  }

  public int getAttempt() {
    return attempt;
  }

  public Throwable getError() {
    return error;
  }

  public RetryState withError(Throwable error) {
    this.error = error;
    return new RetryState(attempt + 1);
  }
}
