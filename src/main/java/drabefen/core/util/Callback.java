/*
 * Receives one result of type T through onResult.
 */
package drabefen.core.util;

public interface Callback<T> {
  void onResult(T result);
}
