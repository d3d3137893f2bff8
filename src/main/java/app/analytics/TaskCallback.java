/*
 * Exposes cancellation state through isCancelled and receives failures through onError.
 */
package app.analytics;

public interface TaskCallback
{
    boolean isCancelled();
    void onError(Throwable e);
}
