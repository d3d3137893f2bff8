/*
 * Completes the Buy action. Once a package count is entered, it inserts a copy of the medicine
 * with that count into the listener's kit shopping list, refreshes the drawer counters and
 * confirms with a snackbar. All activity state is reached through the listener's package-private
 * fields.
 */
package com.drabefen.medicinechest.activities;

import drabefen.core.util.Callback;
import app.core.MedicineApp;
import app.medicine.dao.MedicineDao;

import com.google.android.material.snackbar.Snackbar;
import com.drabefen.medicinechest.R;

class PackageCountCallback
	implements Callback<Integer>
{
	final ShoppingListClickListener listener;

	PackageCountCallback(ShoppingListClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onResult(Integer packageCount) {
		MedicineDao.Dao shoppingDao = MedicineApp.getIntakeTable().shoppingList;
		shoppingDao.insert(listener.medication, listener.activity.copyMedicineWithCount(listener.medicine, packageCount));
		listener.activity.updateNavigationStats();
		Snackbar
				.make(
						listener.activity.medicinesList,
						listener.activity.getString(R.string.message_medicine_added_to_shopping_list,listener.medicine.getName()),
						Snackbar.LENGTH_LONG).show();
	}
}
