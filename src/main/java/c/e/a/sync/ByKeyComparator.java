/*
 * Orders criteria alphabetically by key, using String.compareTo, so sync results come back sorted.
 */
package c.e.a.sync;

import sync.model.Criterion;

import java.util.Comparator;

class ByKeyComparator implements Comparator<Criterion> {
  @Override
  public int compare(Criterion o1, Criterion o2) {
    return o1.key.compareTo(o2.key);
  }
}
