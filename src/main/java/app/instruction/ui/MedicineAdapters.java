/*
 * Holds the autocomplete adapters MedicineFragment builds in the background and then binds
 * together.
 */
package app.instruction.ui;

import android.widget.ArrayAdapter;

@SuppressWarnings("rawtypes")
class MedicineAdapters
{
	ArrayAdapter	dosageFormAdapter;
	ArrayAdapter	doseFormAdapter;
	ArrayAdapter	categoryAdapter;
	ArrayAdapter	nameAdapter;
	ArrayAdapter	activeSubstanceAdapter;
	ArrayAdapter	acquirePlaceAdapter;
}
