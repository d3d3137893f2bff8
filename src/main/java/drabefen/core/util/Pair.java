/*
 * Holds two values of any types together, read directly through the public fields.
 */
package drabefen.core.util;

/**
 * Immutable pair. Only the references are final.
 */
public class Pair<X, Y> {
  public final X first;
  public final Y second;

  public Pair(X first, Y second) {
    this.first = first;
    this.second = second;
  }
}
