/*
 * Watches the storage spinner built by MedicineFragment and opens the create-storage dialog when
 * its fixed second entry is chosen, keeping the medicine so a later rebuild still lists that
 * medicine's storage.
 */
package app.instruction.ui;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import app.medication.Medicine;

class StorageSpinnerListener implements AdapterView.OnItemSelectedListener
{
	final MedicineFragment fragment;
	final Medicine medicine;

	StorageSpinnerListener(final MedicineFragment fragment, final Medicine medicine)
	{
		this.fragment = fragment;
		this.medicine = medicine;
	}

	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id)
	{
		// the second spinner entry is "create new storage"
		if(id == 1)
		{
			// ArrayAdapter uses the position as the id, so id 1 means position 1.
			final Context context = fragment.getContext();
			fragment.showCreateStorageDialog(context, new StorageCreateCallback(this));
		}
	}

	@Override
	public void onNothingSelected(final AdapterView<?> parent)
	{
	}
}
