package com.drabefen.medicinechest.clients.backoff;

public class ExponentialBackoff {
  private int maxAttempts;

  public ExponentialBackoff(int maxAttempts) {
    this.maxAttempts = maxAttempts;
  }

  /**
   * Computes the delay before the next retry, doubling with each attempt.
   * @return delay in milliseconds.
   */
  public long delayMillis(RetryState state) {
    // Attempt 0 waits 1000 ms and attempt 3 waits 8000 ms. Very high attempts saturate at
    // Long.MAX_VALUE.
    return (long)(Math.pow(2, state.getAttempt()) * 1000);
  }

  public int getMaxAttempts() {
    return maxAttempts;
  }
}
