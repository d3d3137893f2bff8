/*
 * Keeps the activity, kit and re-read medicine for the Buy action that consumeMedicine attaches
 * when packages reach zero. A click asks for a package count, defaulting to 1, and passes the
 * answer to PackageCountCallback, which reads these fields.
 */
package com.drabefen.medicinechest.activities;

import android.view.View;

import app.analytics.DialogUtils;
import app.medication.Medication;
import app.medication.Medicine;

import com.drabefen.medicinechest.R;

class ShoppingListClickListener implements View.OnClickListener {
	final MainActivity activity;
	final Medication medication;
	final Medicine medicine;

	ShoppingListClickListener(MainActivity activity, Medication medication, Medicine medicine) {
		this.activity = activity;
		this.medication = medication;
		this.medicine = medicine;
	}

	@Override
	public void onClick(View view) {
		DialogUtils.showIntegerInput(
				activity,
				R.string.message_shopping_list_packages_count,
				1,
				new PackageCountCallback(this));
	}
}
