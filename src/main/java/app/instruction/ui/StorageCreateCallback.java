/*
 * Receives the result of the new-storage dialog: null puts the spinner back on its first entry,
 * otherwise the storage joins the fragment's kit, the kit is saved, the spinner list rebuilt and
 * the new storage selected.
 */
package app.instruction.ui;

import drabefen.core.util.Callback;
import app.core.MedicineApp;
import app.medication.MedicineStorage;

class StorageCreateCallback implements Callback<MedicineStorage>
{
	final StorageSpinnerListener listener;

	StorageCreateCallback(final StorageSpinnerListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onResult(final MedicineStorage storage)
	{
		if(storage == null)
		{
			listener.fragment.storageSpinner.setSelection(0);
		}
		else
		{
			listener.fragment.kit.addComponent(storage);
			MedicineApp.getKitRepository().updateKit(listener.fragment.kit);
			// The list is rebuilt first so it already contains the new storage when it is
			// selected.
			listener.fragment.loadStorageOptions(listener.medicine);
			listener.fragment.selectStorage(storage);
		}
	}
}
