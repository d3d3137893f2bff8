/*
 * A filterable list of NumberedLabel items, drawn with the platform's single-line list layout,
 * that shows each item's label. The constructor keeps the given array as the unfiltered source and
 * copies it into the displayed list. Each filter run rebuilds the displayed list from that array,
 * so clearing the query brings back every item in its first order.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import app.analytics.BiReporter;
import app.medication.NumberedLabel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class SearchableListAdapter extends ArrayAdapter<NumberedLabel> {

	private final NumberedLabel[] items;

	public SearchableListAdapter(Context context, int resource, NumberedLabel[] items) {
		super(context, resource, new ArrayList<>(Arrays.asList(items)));
		this.items = items;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				long startTime = System.nanoTime();
				FilterResults results = new FilterResults();
				// An empty query keeps all items. Otherwise an item matches when its lower-cased
				// label contains the lower-cased query, so "ox" matches "Box" but not "Bin".
				if ("".equals(constraint.toString())) {
					results.values = new ArrayList<>(Arrays.asList(items));
					results.count = items.length;
				} else {
					ArrayList<NumberedLabel> predictions = new ArrayList<>();
					CharSequence lowerCaseConstraint = constraint.toString().toLowerCase();
					for(int i = 0; i < items.length; i++) {
						NumberedLabel medicine = items[i];
						if(medicine.getLabel().toLowerCase().contains(lowerCaseConstraint.toString())) {
							predictions.add(medicine);
						}
					}
					results.count = predictions.size();
					results.values = predictions;
					// The report carries the source size, the match count and the query length.
					HashMap<String, Object> params = new HashMap<>();
					params.put("items_count", items.length);
					params.put("filtered_items_count", results.count);
					params.put("filter_length", lowerCaseConstraint.length());
					// The timing starts with performFiltering, so it covers only the matching loop of a
					// non-empty query.
					BiReporter.sendTimingWithData("instruction_adapter_filter", "filtering_finished", startTime,
							                             params);
				}
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Swaps in the results and redraws; the cast holds because both branches store an
				// ArrayList.
				clear();
				//noinspection unchecked
				addAll((ArrayList<NumberedLabel>) results.values);
				notifyDataSetChanged();
			}
		};
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		NumberedLabel numberedLabel = getItem(position);

		ViewHolder viewHolder;

		if (view == null) {
			// The row holds a single TextView with the platform's text1 id, which is cached in the
			// ViewHolder.
			view = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.label = view.findViewById(android.R.id.text1);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		viewHolder.label.setText(numberedLabel.getLabel());

		return view;
	}

	private static class ViewHolder {
		TextView label;
	}
}
