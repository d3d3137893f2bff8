package drabefen.core;

import android.util.Log;

import com.android.volley.VolleyError;

public class RetryPolicy implements com.android.volley.RetryPolicy {
  private final int[] timeouts;
  private final int[] backoffDelays;
  private int retryCount = 0;
  private final String logTag;

  /**
   * @param timeouts timeout for each attempt, indexed by the current retry count
   * @param backoffDelays delays before each retry, its size limits the number of retries
   * @param logTag to be used for logging
   */
  public RetryPolicy(int[] timeouts, int[] backoffDelays, String logTag) {
    this.timeouts = timeouts;
    this.backoffDelays = backoffDelays;
    this.logTag = logTag;
  }

  @Override
  public void retry(VolleyError exception) throws VolleyError {
    Log.d(logTag, String.format("[DrabefenRetryPolicy] Retry #%d due to %s", retryCount, exception.getClass().getSimpleName()));

    // Once retryCount reaches backoffDelays.length the error is rethrown. For example, two delays
    // allow two retries, so three attempts in all.
    if (retryCount == backoffDelays.length)
      throw exception;

    try {
      Log.d(logTag, String.format("[DrabefenRetryPolicy] Next retry in %d ms", backoffDelays[retryCount]));
      // This sleep blocks the thread that called retry.
      Thread.sleep(backoffDelays[retryCount]);
    }
    catch (InterruptedException e) {
      e.printStackTrace();
      // An interrupt stops retrying and rethrows the original error.
      throw exception;
    }

    retryCount++;
  }

  @Override
  public int getCurrentTimeout() {
    // retryCount can reach backoffDelays.length, so timeouts needs at least one more entry than
    // backoffDelays.
    return timeouts[retryCount];
  }

  @Override
  public int getCurrentRetryCount() {
    return retryCount;
  }
}
