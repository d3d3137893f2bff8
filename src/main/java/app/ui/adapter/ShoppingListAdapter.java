/*
 * Shows medicines for a shopping list: the name, package count, note and description on each row,
 * with each optional line hidden when its value is empty. Rows are recycled through a ViewHolder,
 * so each branch below sets both visibility and content to clear what an earlier medicine left
 * behind.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.medication.Medicine;

import com.drabefen.medicinechest.R;

import java.util.ArrayList;
import java.util.Arrays;

public class ShoppingListAdapter extends ArrayAdapter<Medicine> {
	private final Context context;

	public ShoppingListAdapter(Context context, int resource, Medicine[] items) {
		super(context, resource, new ArrayList<>(Arrays.asList(items)));
		this.context = context;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Medicine medicine = getItem(position);

		ViewHolder viewHolder;

		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(R.layout.item_shopping_list, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.name = (TextView) view.findViewById(R.id.item_shopping_list_name);
			// The name's theme colour is read before any red is applied, so that non-prescription
			// rows can get it back.
			viewHolder.defaultNameColor = viewHolder.name.getTextColors().getDefaultColor();
			viewHolder.category = (TextView) view.findViewById(R.id.item_shopping_list_category);
			viewHolder.dosageForm = (TextView) view.findViewById(R.id.item_shopping_list_dosage_form);
			viewHolder.amount = (TextView) view.findViewById(R.id.item_shopping_list_amount);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		viewHolder.name.setText(medicine.getName());
		// Prescription medicines are shown in red. The else branch restores the default, because rows
		// are recycled.
		if (medicine.isPrescriptionRequired()) {
			viewHolder.name.setTextColor(Color.RED);
		} else {
			viewHolder.name.setTextColor(viewHolder.defaultNameColor);
		}
		// The amount line shows the package count; a null count hides the line and frees its
		// space.
		if (medicine.getPackageCount() == null || "".equals(medicine.getPackageCount().toString())) {
			viewHolder.amount.setVisibility(View.GONE);
		} else {
			viewHolder.amount.setVisibility(View.VISIBLE);
			viewHolder.amount.setText(context.getString(R.string.item_shopping_list_amount_title, medicine.getPackageCount().toString()));
		}
		// The dosage-form view is filled with the medicine's note through its title resource, and
		// a missing note hides it.
		if (medicine.getNote() == null || "".equals(medicine.getNote())) {
			viewHolder.dosageForm.setVisibility(View.GONE);
		} else {
			viewHolder.dosageForm.setVisibility(View.VISIBLE);
			viewHolder.dosageForm.setText(context.getString(R.string.item_shopping_list_dosage_form_title, medicine.getNote()));
		}
		// The description line uses INVISIBLE instead of GONE, so its space stays in the layout,
		// and its text is cleared as well.
		if (medicine.getDescription() == null || "".equals(medicine.getDescription())) {
			viewHolder.category.setVisibility(View.INVISIBLE);
			viewHolder.category.setText("");
		} else {
			viewHolder.category.setVisibility(View.VISIBLE);
			viewHolder.category.setText(context.getString(R.string.item_shopping_list_category_title, medicine.getDescription()));
		}

		return view;
	}

	/**
	 * Row cache, plus the name's default colour.
	 */
	private static class ViewHolder {
		TextView name;
		TextView category;
		TextView amount;
		TextView dosageForm;
		int defaultNameColor;
	}
}
