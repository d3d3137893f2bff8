/*
 * Displays the medicine list with a section header, name, storage, expiry and balance on each row,
 * and lets the screen search and reorder it. The full array given to the constructor is kept apart
 * from the adapter's displayed list: the filter rebuilds the displayed list from that array, while
 * the sort methods reorder only the displayed list. Expiry and balance colours depend on three
 * thresholds read from the app settings, which are reloaded when preferences change. A non-null
 * sectionKeyExtractor, set only by the key-based sorts, makes getView draw a header wherever the
 * key changes; the other sorts clear it.
 */
package app.ui.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import app.analytics.AppUtils;
import app.analytics.BiReporter;
import app.analytics.Converter;
import app.core.MedicineApp;
import app.core.ThemeColors;
import app.medication.Medication;
import app.medication.Medicine;
import app.medication.Schedule;

import com.drabefen.medicinechest.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

public class MedicineAdapter extends ArrayAdapter<Medicine> implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final Context context;
    /**
     * The unfiltered source for getFilter and getMedicines. Filtering never changes it, and a
     * search result lists its matches in this array's order rather than in the last sort order.
     */
    private final Medicine[] medicines;
    /**
     * Set by sortByKey and cleared by the other sorts; bindSectionHeader reads it to decide
     * whether headers appear.
     */
    private Converter<Medicine, String> sectionKeyExtractor;
    /**
     * The warning thresholds are expiryWarningDays for the expiry colour, and lowBalanceCount
     * doses and lowBalanceThreshold percent for the balance colour. They are loaded in the
     * constructor and again in onSharedPreferenceChanged.
     */
    private int expiryWarningDays;
    private int lowBalanceCount;
    private int lowBalanceThreshold;
    /**
     * Compares names and section keys by the rules of the device locale rather than by raw
     * character codes.
     */
    private Collator collator;

    public MedicineAdapter(Context context, int resource, Medicine[] medicines) {
        super(context, resource, new ArrayList<>(Arrays.asList(medicines)));
        this.context = context;
        this.medicines = medicines;
        expiryWarningDays = MedicineApp.getSettings().getExpiredWarningDays();
        lowBalanceCount = MedicineApp.getSettings().getEndedIntakesBefore();
        lowBalanceThreshold = MedicineApp.getSettings().getEndedPercentLeft();
        collator = Collator.getInstance(context.getResources().getConfiguration().locale);
    }

    /**
     * Upper-cases only the first character, using the default locale, so "vitamins" becomes
     * "Vitamins"; null or an empty string gives an empty string.
     */
    private String capitalize(String category) {
        if (category == null || category.length() == 0) {
            return "";
        }
        return category.substring(0, 1).toUpperCase() + category.substring(1);
    }

    /**
     * Writes the described expiry date and colours it: red when daysBetween returns zero or less,
     * the theme's primary colour when the result is below the warning window, and otherwise the
     * colour the view had when it was inflated. getView calls this only when
     * computeExpiryDate(true) is non-null.
     */
    private void bindExpiration(Medicine medicine, ViewHolder viewHolder) {
        Date expiryDate = medicine.computeExpiryDate(true);
        String expiryDateString = AppUtils.describeExpiration(expiryDate, context);
        viewHolder.expiration.setText(context.getString(R.string.item_medicine_expiration_date_title, expiryDateString));

        // When the medicine has a remaining count, that number replaces the expiryWarningDays
        // setting as the window. With a count of 10, a result of 7 days turns the text primary,
        // while 12 days keeps the default colour.
        int daysToWarn;
        if (medicine.getRemainingCount() == null) {
            daysToWarn = expiryWarningDays;
        } else {
            daysToWarn = medicine.getRemainingCount();
        }
        long daysUntilExpiry = AppUtils.daysBetween(expiryDate, new Date());
        if (daysUntilExpiry <= 0) {
            viewHolder.expiration.setTextColor(Color.RED);
        } else if (daysUntilExpiry < daysToWarn) {
            viewHolder.expiration.setTextColor(ThemeColors.PRIMARY_COLOR);
        } else {
            viewHolder.expiration.setTextColor(viewHolder.defaultExpiryColor);
        }
    }

    /**
     * Sorts by a string key and keeps the extractor so that headers follow the sort. Rows whose
     * key is null or empty go after all keyed rows, and keyed rows are compared through the
     * collator: the keys "b", "" and "a" end up as "a", "b", "".
     */
    private void sortByKey(final Converter<Medicine, String> sectionKeyExtractor) {
        this.sectionKeyExtractor = sectionKeyExtractor;
        sort((medicine1, medicine2) -> {
            String key1 = sectionKeyExtractor.convert(medicine1);
            String key2 = sectionKeyExtractor.convert(medicine2);
            if ((key1 == null || "".equals(key1)) && (key2 == null || "".equals(key2))) {
                return 0;
            }
            if (key1 == null || "".equals(key1)) {
                return 1;
            }
            if (key2 == null || "".equals(key2)) {
                return -1;
            }
            return compareNames(key1, key2);
        });
    }

    private int compareNames(String name1, String name2) {
        return collator.compare(name1, name2);
    }

    /**
     * A header shows on the first row and on each row whose key differs from the row above. Rows
     * are grouped correctly only while the list is sorted by the same key, as sortByKey leaves it.
     */
    private void bindSectionHeader(ViewHolder viewHolder, Medicine medicine, int position) {
	    if (sectionKeyExtractor == null) {
		    viewHolder.header.setVisibility(View.GONE);
		    return;
	    }

	    if (position == 0 || !Objects.equals(sectionKeyExtractor.convert(getItem(position - 1)), sectionKeyExtractor.convert(medicine))) {
		    String header = sectionKeyExtractor.convert(medicine);
		    viewHolder.header.setText(capitalize(header));
		    viewHolder.header.setVisibility(View.VISIBLE);
	    } else {
		    viewHolder.header.setVisibility(View.GONE);
	    }
    }

    public Medicine[] getMedicines() {
        return medicines;
    }

    @Override
    public Filter getFilter() {
        // Builds a new Filter on each call. An empty query restores every medicine. Otherwise a
        // medicine matches when the lower-cased query occurs in its name, description, location,
        // active substance or lot number, and null fields other than the name are skipped. The
        // else-if chain adds each medicine at most once.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Only non-empty queries are timed and reported; the report carries the source
                // size, the match count and the query length.
                long startTime = System.nanoTime();
                FilterResults results = new FilterResults();
                if ("".equals(constraint.toString())) {
                    results.values = new ArrayList<>(Arrays.asList(medicines));
                    results.count = medicines.length;
                } else {
                    ArrayList<Medicine> predictions = new ArrayList<>();
                    CharSequence lowerCaseConstraint = constraint.toString().toLowerCase();
                    for(int i = 0; i < medicines.length; i++) {
                        Medicine medicine = medicines[i];
                        if(medicine.getName().toLowerCase().contains(lowerCaseConstraint.toString())) {
                            predictions.add(medicine);
                        } else if (medicine.getDescription() != null &&
                                           medicine.getDescription().toLowerCase().contains(lowerCaseConstraint.toString())) {
                            predictions.add(medicine);
                        } else if (medicine.getLocation() != null &&
                                           medicine.getLocation().toLowerCase().contains(lowerCaseConstraint.toString())) {
                            predictions.add(medicine);
                        } else if (medicine.getActiveSubstance() != null &&
                                           medicine.getActiveSubstance().toLowerCase().contains(lowerCaseConstraint.toString())) {
                            predictions.add(medicine);
                        } else if (medicine.getLotNumber() != null &&
                                           medicine.getLotNumber().toLowerCase().contains(lowerCaseConstraint.toString())) {
                            predictions.add(medicine);
                        }
                    }
                    results.count = predictions.size();
                    results.values = predictions;
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("items_count", medicines.length);
                    params.put("filtered_items_count", results.count);
                    params.put("filter_length", lowerCaseConstraint.length());
                    BiReporter.sendTimingWithData("medicine_adapter_filter", "filtering_finished", startTime,
                                                         params);
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces the displayed list with the results and redraws it.
                clear();
                //noinspection unchecked
                addAll((ArrayList<Medicine>) results.values);
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Medicine medicine = getItem(position);

        ViewHolder viewHolder;

        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_medicine, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.header = (TextView) view.findViewById(R.id.item_medicine_group_header);
            viewHolder.name = (TextView) view.findViewById(R.id.item_medicine_name);
            viewHolder.storage = (TextView) view.findViewById(R.id.item_medicine_storage);
            viewHolder.expiration = (TextView) view.findViewById(R.id.item_medicine_expiration_date);
            viewHolder.balance = (TextView) view.findViewById(R.id.item_medicine_amount);
            // The theme's default colours are captured once for each inflated row, so a recycled
            // row can be reset after it was painted red or primary.
            viewHolder.defaultBalanceColor = viewHolder.balance.getTextColors().getDefaultColor();
            viewHolder.defaultExpiryColor = viewHolder.expiration.getTextColors().getDefaultColor();
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

	    bindSectionHeader(viewHolder, medicine, position);

        viewHolder.name.setText(medicine.getName());

        String remainderDescription = AppUtils.describeBalance(medicine, context);
        // A null or empty balance description hides the balance view.
        if (remainderDescription != null && !"".equals(remainderDescription)) {
            viewHolder.balance.setVisibility(View.VISIBLE);
            viewHolder.balance.setText(context.getString(R.string.item_medicine_balance_title, remainderDescription));
            // A depleted balance is recognised by an exact match with the localized ended text,
            // and it shows in red.
            if (remainderDescription.equals(context.getString(R.string.content_medicine_balance_ended))) {
                viewHolder.balance.setTextColor(Color.RED);
            } else {
                Integer dosesLeft = AppUtils.calculateDosagesLeft(medicine);
                Double percentLeft = AppUtils.usagePercent(medicine);
                // Otherwise the balance turns primary when either limit is crossed: with a 20
                // percent threshold, a medicine at 15 percent qualifies, as does one with fewer
                // doses left than lowBalanceCount. A null value never triggers its own test.
                if ((percentLeft != null && percentLeft < lowBalanceThreshold)
                            || (dosesLeft != null && dosesLeft < lowBalanceCount)) {
                    viewHolder.balance.setTextColor(ThemeColors.PRIMARY_COLOR);
                } else {
                    viewHolder.balance.setTextColor(viewHolder.defaultBalanceColor);
                }
            }
        } else {
            viewHolder.balance.setVisibility(View.GONE);
        }
        if (medicine.computeExpiryDate(true) != null) {
            viewHolder.expiration.setVisibility(View.VISIBLE);
            bindExpiration(medicine, viewHolder);
        } else {
            viewHolder.expiration.setVisibility(View.GONE);
        }
        if (medicine.getStorage() != null && !"".equals(medicine.getStorage())) {
            viewHolder.storage.setVisibility(View.VISIBLE);
            viewHolder.storage.setText(context.getString(R.string.item_medicine_storage_title, medicine.getStorage()));
        } else {
	        // INVISIBLE rather than GONE keeps the space the storage line takes in the layout; the
	        // text is also cleared for recycled rows.
	        viewHolder.storage.setVisibility(View.INVISIBLE);
	        viewHolder.storage.setText("");
        }

        return view;
    }

    /**
     * Orders medicines by how soon each one runs out, with no headers. Schedules are gathered per
     * kit before sorting, so the comparator makes no repository calls and every comparison uses
     * the same now.
     */
    public void sortByUrgency() {
        sectionKeyExtractor = null;
        final Date now = new Date();
        /* Load reminder dosage table rules. */
        final HashMap<Integer, Schedule[]> schedulesByKit = new HashMap<>();
        for (Medication medication : MedicineApp.getKitRepository().getAll()) {
	        schedulesByKit.put(medication.getId(), MedicineApp.getReminderTable().getAll(medication));
        }
        sort(new Comparator<Medicine>() {

          // Both helpers put null after any value and treat two nulls as equal.
          private int compareDoubles(Double d1, Double d2) {
            if (d1 == null && d2 == null) {
              return 0;
            }
            if (d1 == null) {
              return 1;
            }
            if (d2 == null) {
              return -1;
            }
            return d1.compareTo(d2);
          }

          private int compareIntegers(Integer i1, Integer i2) {
            if (i1 == null && i2 == null) {
              return 0;
            }
            if (i1 == null) {
              return 1;
            }
            if (i2 == null) {
              return -1;
            }
            return i1.compareTo(i2);
          }

          @Override
            public int compare(Medicine medicine1, Medicine medicine2) {
                // Ended should always be at top.
                boolean pillsEnded1 = AppUtils.isDepleted(medicine1);
                boolean pillsEnded2 = AppUtils.isDepleted(medicine2);
                if (pillsEnded1 && pillsEnded2) {
                    return 0;
                } else if (pillsEnded1) {
                    return -1;
                } else if (pillsEnded2) {
                    return 1;
                }

                // Schedules are looked up using the medicine's kit id as the key. A missing key
                // passes null to estimateDaysLeft.
                Double days1 = AppUtils.estimateDaysLeft(medicine1, schedulesByKit.get(medicine1.getKitId()), now);
                Double days2 = AppUtils.estimateDaysLeft(medicine2, schedulesByKit.get(medicine2.getKitId()), now);
                // The fallback runs only when neither estimate exists; if just one is null,
                // compareDoubles puts it after the known one.
                if (days1 == null && days2 == null) {
                    // Simplest case when we can't estimate how much time left, but we know how many pills/bottles left (if any)

                    Integer dosesRemaining1 = AppUtils.calculateDosagesLeft(medicine1);
                    Integer dosesRemaining2 = AppUtils.calculateDosagesLeft(medicine2);
                    if (dosesRemaining1 == null && dosesRemaining2 == null) {
                        Integer packageCount1 = medicine1.getPackageCount();
                        Integer packageCount2 = medicine2.getPackageCount();
                        // Without package counts on both sides, fall back to the usage percentage.
                        if (packageCount1 != null && packageCount2 != null) {
                            return compareIntegers(packageCount1, packageCount2);
                        } else if (packageCount1 != null && packageCount1 > 0) {
                            return 1;
                        } else if (packageCount2 != null && packageCount2 > 0) {
                            return -1;
                        }
                        // Reached when at most one package count is known and it is not positive;
                        // usage percentages are then compared, with unknown ones last.
                        return compareDoubles(AppUtils.usagePercent(medicine1), AppUtils.usagePercent(medicine2));
                    }
                    return compareIntegers(dosesRemaining1, dosesRemaining2);
                }
                return compareDoubles(days1, days2);
            }
        });
    }

    /**
     * Sorts and groups by the medicine's description, with a header for each distinct value.
     */
    public void sortByCategory() {
        sortByKey(Medicine::getDescription);
    }

    /**
     * Ascending id order, with no headers.
     */
    public void sortByPosition() {
        sectionKeyExtractor = null;
        sort(new Comparator<Medicine>() {
            @Override
            public int compare(Medicine medicine1, Medicine medicine2) {
                if (medicine1.getId() > medicine2.getId())
                    return 1;
                if (medicine1.getId() < medicine2.getId())
                    return -1;
                return 0;
            }
        });
    }

    /**
     * Earliest expiry first, and medicines with no expiry last; computeExpiryDate(true) runs again
     * on every comparison.
     */
    public void sortByExpiration() {
        sectionKeyExtractor = null;
        sort(new Comparator<Medicine>() {
            @Override
            public int compare(Medicine medicine1, Medicine medicine2) {
                if (medicine1.computeExpiryDate(true) == null && medicine2.computeExpiryDate(true) == null) {
                    return 0;
                }
                if (medicine1.computeExpiryDate(true) == null) {
                    return 1;
                }
                if (medicine2.computeExpiryDate(true) == null) {
                    return -1;
                }
                return medicine1.computeExpiryDate(true).compareTo(medicine2.computeExpiryDate(true));
            }
        });
    }

    /**
     * Names are lower-cased before the collator compares them, so letter case does not decide the
     * order.
     */
    public void sortByName() {
        sectionKeyExtractor = null;
        sort(new Comparator<Medicine>() {
            @Override
            public int compare(Medicine medicine1, Medicine medicine2) {
                return compareNames(medicine1.getName().toLowerCase(), medicine2.getName().toLowerCase());
            }
        });
    }

	public void sortByStorage() {
        // Medicines with no storage get an empty key and so sort last.
        sortByKey(medicine -> medicine.getStorage() == null ? "" : medicine.getStorage().getName());
	}

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        expiryWarningDays = MedicineApp.getSettings().getExpiredWarningDays();
        lowBalanceCount = MedicineApp.getSettings().getEndedIntakesBefore();
        lowBalanceThreshold = MedicineApp.getSettings().getEndedPercentLeft();
    }

    /**
     * Row cache, including the default text colours used to undo the warning colours.
     */
    private static class ViewHolder {
        TextView header;
        TextView name;
        TextView storage;
        TextView expiration;
        TextView balance;
        int defaultExpiryColor;
        int defaultBalanceColor;
    }
}
