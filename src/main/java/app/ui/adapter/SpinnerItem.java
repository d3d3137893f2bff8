/*
 * Pairs a display label with a value for spinners; ArrayAdapter shows each item through toString,
 * which returns the label.
 */
package app.ui.adapter;

import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.Objects;

public class SpinnerItem<T> {
  public String label;
  public T value;

  public SpinnerItem(String label, T value) {
    this.label = label;
    this.value = value;
  }

  @SuppressWarnings("unchecked")
  public static void selectItem(Spinner spinner, Object value) {
    SpinnerItem[] items = (SpinnerItem[]) spinner.getTag();
    for (SpinnerItem item : items) {
      if (Objects.equals(value, item.value)) {
        spinner.setSelection(((ArrayAdapter<SpinnerItem>)spinner.getAdapter()).getPosition(item));
        return;
      }
    }
  }

  @Override
  public String toString() {
    return label;
  }
}
