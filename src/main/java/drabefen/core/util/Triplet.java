/*
 * Bundles one string and two ints as immutable fields.
 */
package drabefen.core.util;

public class Triplet {
  public final String first;
  public final int second;
  public final int third;

  public Triplet(String first, int second, int third) {
    this.first = first;
    this.second = second;
    this.third = third;
  }
}
