/*
 * Shows one medicine as an editable form, used both to add a new record and to edit a stored one
 * in either the medicine table or the shopping list. onCreate reads the arguments to pick the kit,
 * the store and any pending barcode or recognised fields. onCreateView binds the views, builds the
 * autocomplete and storage adapters, fills the form through fillDetails and then hides rows.
 * Values that are not plain text live in view tags: the expiration date list, the prescription id
 * list and the picked dates. refresh is the save path: it validates, builds a Medicine from the
 * form, inserts or updates it, records the typed values in the kit's suggestion lists and then
 * tells the host activity.
 */
package app.instruction.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import drabefen.core.util.Callback;
import app.core.MedicineApp;
import app.ui.adapter.SpinnerItem;
import app.analytics.AppUtils;
import app.analytics.BiReporter;
import app.analytics.DialogUtils;
import app.analytics.EventLogger;
import app.medicine.dao.MedicineDao;
import app.medication.Dose;
import app.medication.DrugInfo;
import app.medication.Measurements;
import app.medication.Medication;
import app.medication.Medicine;
import app.medication.MedicineDatabase;
import app.medication.MedicineStorage;
import app.medication.Package;
import app.medication.Schedule;
import app.recognition.PatternVoter;
import app.tutorial.TutorialShower;
import rx.functions.Func1;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.snackbar.Snackbar;
import com.drabefen.medicinechest.R;
import com.drabefen.medicinechest.activities.InstructionListActivity;
import com.drabefen.medicinechest.activities.IntakeHistoryActivity;
import com.drabefen.medicinechest.activities.PrescriptionActivity;
import com.drabefen.medicinechest.activities.ReminderListActivity;

import java.text.Collator;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * A fragment representing a single medicine detail screen.
 */
public class MedicineFragment extends Fragment implements Refreshable, View.OnClickListener
{
	// 0 - adding a new medicine, 1 - editing an existing one
	private int					fragmentMode		= 0;
	/**
	 * Set in onAttach and cleared again in onDetach, so host callbacks only work while the fragment is
	 * attached.
	 */
	private MedicineFragmentContainer	host;
	private View					rootView;
	/**
	 * -1 means no stored medicine, so getMedicine returns null and the form works in add mode; it
	 * is set only from the medicine_id argument or after a clone.
	 */
	private int					medicineId			= -1;
	/**
	 * Carried unchanged from the loaded medicine into saveMedicine; createMedicine passes null
	 * instead.
	 */
	private Measurements			medicineMeta		= null;
	/**
	 * Remote id of the loaded medicine, passed back on update and cleared after a clone so the
	 * copy does not share it.
	 */
	private Integer				medicineServerId	= null;
	/**
	 * Package-private so StorageCreateCallback can add a storage to it; onCreate picks it from
	 * kit_id and falls back to the current kit.
	 */
	Medication					kit					= null;
	/**
	 * Either the medicines table or the shopping list, chosen in onCreate from source_id;
	 * onCreateView and onPrepareOptionsMenu compare against both by identity.
	 */
	private MedicineDao.Dao		medicineStore;
	private AutoCompleteTextView	nameField;
	private AutoCompleteTextView	categoryField;
	private TextView				expirationDatesView;
	private AutoCompleteTextView	dosageFormField;
	private EditText				openedBoxingField;
	/**
	 * Package-private for StorageCreateCallback. Positions 0 and 1 are the fixed none and create
	 * entries built in loadStorageOptions; real storages start at position 2.
	 */
	Spinner						storageSpinner;
	private EditText				boxingSizeField;
	private EditText				boxingCountField;
	private TextView				lastOpenDateView;
	private EditText				balanceField;
	private EditText				dosageField;
	private AutoCompleteTextView	doseFormField;
	private CheckBox				prescriptionRequiredBox;
	private CheckBox				shelfLifeNotifyBox;
	private EditText				daysBeforeNotifyField;
	private CheckBox				amountNotifyBox;
	private AutoCompleteTextView	activeSubstanceField;
	private EditText				storageTemperatureField;
	private TextView				acquireDateView;
	private EditText				acquirePriceField;
	private AutoCompleteTextView	acquirePlaceField;
	private EditText				manufacturerField;
	private TextView				notesView;
	/**
	 * Stays true unless a catalog entry fills the form; while true, saving a new medicine adds its
	 * name to the kit's name suggestions.
	 */
	private boolean					isCustomMedicine	= true;
	/**
	 * Set only for a scanned barcode with no catalog match; it survives recreation and is sent
	 * with the saved values after a successful save.
	 */
	private Barcode					barcodeResult;
	/**
	 * Barcode from the arguments, applied once by fillDetails and then cleared.
	 */
	private Barcode					pendingBarcode;
	private TextView				prescriptionTitleView;
	private Button					remindersButton;
	/**
	 * Recognised fields from the arguments, applied once like pendingBarcode, and only when no
	 * barcode was given.
	 */
	private PatternVoter[]				pendingItems;
	/**
	 * System date format taken in onAttach; every date shown by this class is formatted with it.
	 */
	private DateFormat				dateFormat;


	/**
	 * Builds a fragment that fills itself from recognised text fields; the array is stored as a
	 * Serializable under fields and read back in onCreate.
	 */
	public static MedicineFragment newInstanceForFields(int sourceId, PatternVoter[] fields)
	{
		final MedicineFragment fragment = new MedicineFragment();
		final Bundle args = new Bundle();
		args.putSerializable("fields", fields);
		args.putInt("source_id", sourceId);
		fragment.setArguments(args);
		return fragment;
	}

	private void moveMedicine()
	{
		// The name is read before the dialog opens so the snackbar in the result callback can show
		// it; onMedicineMoved on the host follows.
		final String name = medicineStore.getOne(kit, medicineId).getName();
		AppUtils.showMoveToBoxDialog(getContext(), kit, medicineId, result ->
		{
			Snackbar.make(rootView, getString(R.string.message_medicine_moved, name), Snackbar.LENGTH_LONG).show();
			host.onMedicineMoved();
		});
	}

	private void addPrescriptions()
	{
		// Offers only the kit's prescriptions that are not yet linked, so this dialog cannot add
		// the same id twice.
		final List candidates = new ArrayList<>();
		final List<Integer> selectedIds = getPrescriptionIds();
		for(final Package prescription : MedicineApp.getNoteTable().getAll(kit))
		{
			if(!selectedIds.contains(prescription.getId()))
			{
				candidates.add(prescription);
			}
		}
		DialogUtils.showMappedListDialog(getContext(), R.string.action_shared_select_title, candidates, item -> ((Package)item).getName(),
				item ->
				{
					// A fresh list is built because getPrescriptionIds may return a new empty list
					// that is not kept in the tag; setPrescriptionIds stores the result and
					// updates the count text.
					final ArrayList<Integer> ids = new ArrayList<>();
					ids.addAll(getPrescriptionIds());
					ids.add(((Package)item).getId());
					setPrescriptionIds(ids);
				});
	}

	private void showPrescriptionPicker()
	{
		final List ids = new ArrayList<>();
		ids.addAll(getPrescriptionIds());
		// With exactly one linked prescription it opens directly; with none or several the chooser
		// list is shown.
		if(ids.size() == 1)
		{
			openPrescription((Integer)ids.get(0));
			return;
		}
		DialogUtils.showMappedListDialog(getContext(), R.string.action_shared_select_title, ids,
				id -> MedicineApp.getNoteTable().getById(kit, (Integer)id).getName(), id -> openPrescription((Integer)id));
	}

	private void removePrescriptions()
	{
		final List ids = new ArrayList<>();
		ids.addAll(getPrescriptionIds());
		DialogUtils.showMappedListDialog(getContext(), R.string.action_shared_select_title, ids,
				id -> MedicineApp.getNoteTable().getById(kit, (Integer)id).getName(), id ->
				{
					final ArrayList<Integer> remaining = new ArrayList<>();
					remaining.addAll(getPrescriptionIds());
					// id is typed as Object here, so List.remove(Object) removes by value; casting
					// it to int would call remove(int) and remove by index instead.
					remaining.remove(id);
					setPrescriptionIds(remaining);
				});
	}

	/**
	 * Checks the form before create or save: the name must not be blank after trimming, and when a
	 * temperature is typed and the selected storage has a temperature, the typed value must not be
	 * below the storage's. For example with a storage temperature of 8, typing 5 fails while 8 or
	 * 12 passes. On failure it focuses the field, shows a snackbar and returns false.
	 */
	private boolean validateInput()
	{
		if(nameField.getText().toString().trim().equals(""))
		{
			nameField.requestFocus();
			Snackbar.make(rootView, R.string.message_medicine_name_is_empty, Snackbar.LENGTH_LONG).show();
			return false;
		}
		final String text = storageTemperatureField.getText().toString();
		// The none and create entries carry a null temperature, so the check below runs only for a
		// real storage with a temperature.
		final Integer temperatureLimit = ((MedicineStorage)((SpinnerItem<?>)storageSpinner.getSelectedItem()).value).getTemperature();
		if(!org.apache.commons.lang3.StringUtils.isEmpty(text) && temperatureLimit != null)
		{
			final int value = Integer.parseInt(text);
			if(value < temperatureLimit)
			{
				storageTemperatureField.requestFocus();
				Snackbar.make(rootView, R.string.message_medicine_storage_temperature_too_high, Snackbar.LENGTH_LONG).show();
				return false;
			}
		}
		return true;
	}

	/**
	 * Puts the kit's own names ahead of the catalog: each tag becomes a DrugInfo with only the
	 * name set, then the catalog entries are copied after them. With 2 tags and 3 catalog entries
	 * the result has 5 items, tags at 0 and 1.
	 */
	private static DrugInfo[] concatOptions(final String[] tags, final DrugInfo[] items)
	{
		final DrugInfo[] res = new DrugInfo[tags.length + items.length];
		for(int i = 0; i < tags.length; i++)
		{
			res[i] = new DrugInfo(tags[i], "", "", false, "", "");
		}
		System.arraycopy(items, 0, res, tags.length, items.length);
		return res;
	}

	/**
	 * Update path for a stored record: reads every field, keeps the id, remote id and measurements
	 * of the loaded medicine, writes through medicineStore.update and then records the typed
	 * values as suggestions. Unlike createMedicine it never fills in an opened date by itself.
	 */
	private boolean saveMedicine()
	{
		if(!validateInput())
		{
			return false;
		}
		final Double weight = AppUtils.parseDoubleField(boxingSizeField);
		final Integer packageCount = AppUtils.parseIntField(boxingCountField);
		final Double volume = AppUtils.parseDoubleField(balanceField);
		final Dose dosage = buildDosage();
		final List<Integer> prescriptions = getPrescriptionIds();
		final Integer shelfLifeDays = AppUtils.parseIntField(openedBoxingField);
		final Date openedDate = (Date)lastOpenDateView.getTag();
		final Integer minTemperature = AppUtils.parseIntField(storageTemperatureField);
		final Double price = AppUtils.parseDoubleField(acquirePriceField);
		final Date purchaseDate = (Date)acquireDateView.getTag();
		// Missing or empty text gives null instead of a number.
		final Integer remainingCount = ((daysBeforeNotifyField.getText() == null) || "".equals(daysBeforeNotifyField.getText().toString()) ? null :Integer.valueOf(daysBeforeNotifyField.getText().toString()));
		// Positions 0 and 1 are the none and create entries, so only position 2 and above yield a
		// storage; the others save as no storage.
		final MedicineStorage storage = storageSpinner.getSelectedItemPosition() > 1 ? (MedicineStorage)((SpinnerItem<?>)storageSpinner.getSelectedItem()).value : null;
		final Medicine medicine = new Medicine(medicineId, kit.getId(), medicineServerId, nameField.getText().toString(), categoryField.getText().toString(), getExpirationDates(), dosageFormField.getText().toString(), storage, weight, packageCount, volume, dosage, prescriptionRequiredBox.isChecked(), prescriptions, notesView.getText().toString(),
				activeSubstanceField.getText().toString(), minTemperature, manufacturerField.getText().toString(), purchaseDate, price, acquirePlaceField.getText().toString(),
				shelfLifeNotifyBox.isChecked(), remainingCount, shelfLifeDays, amountNotifyBox.isChecked(), medicineMeta, openedDate);
		medicineStore.update(kit, medicine);
		saveUserCache();
		return true;
	}

	/**
	 * Called after loadStorageOptions has bound the adapter: from fillDetails, restoreState and
	 * StorageCreateCallback.
	 */
	@SuppressWarnings("unchecked")
	final void selectStorage(final MedicineStorage storage)
	{
		SpinnerItem.selectItem(storageSpinner, storage);
	}

	/**
	 * Adds to the list held in the expiration view's tag in place, so no setTag is needed and only
	 * the text is redrawn; the same date can be added twice.
	 */
	private void addExpirationDate(final Date date)
	{
		final ArrayList<Date> dates = getExpirationDates();
		dates.add(date);
		showExpirationDates(dates);
	}

	/**
	 * The id list lives in the title view's tag and the text shows its size, so three ids give the
	 * title formatted with 3.
	 */
	private void setPrescriptionIds(final List<Integer> ids)
	{
		prescriptionTitleView.setTag(ids);
		prescriptionTitleView.setText(getString(R.string.content_medicine_prescription_title, ids.size()));
	}

	/**
	 * Insert path, used both for new medicines and for cloning, so it reads only the form and
	 * never medicineId. Returns -1 when validation fails, otherwise the id from
	 * medicineStore.insert narrowed to int.
	 */
	private int createMedicine()
	{
		if(!validateInput())
		{
			return -1;
		}
		final Double boxingSize = AppUtils.parseDoubleField(boxingSizeField);
		final Integer boxingCount = AppUtils.parseIntField(boxingCountField);
		final Double balance = AppUtils.parseDoubleField(balanceField);
		final Integer storageTemperature = AppUtils.parseIntField(storageTemperatureField);
		final Double acquirePrice = AppUtils.parseDoubleField(acquirePriceField);
		final Dose dosage = buildDosage();
		final List<Integer> prescriptions = getPrescriptionIds();
		final Integer shelfLifeDays = AppUtils.parseIntField(openedBoxingField);
		Date lastOpenDate = (Date)lastOpenDateView.getTag();
		// With no opened date set, a balance that differs from the package size marks the package
		// opened today: size 20 with balance 12 sets today, while 20 with 20 or an empty balance
		// leaves it unset. A balance with an empty size also counts as different.
		if(lastOpenDate == null && balance != null && !balance.equals(boxingSize))
		{
			lastOpenDate = new Date();
		}
		final Date purchaseDate = (Date)acquireDateView.getTag();
		final Integer remainingCount = ((daysBeforeNotifyField.getText() == null) || "".equals(daysBeforeNotifyField.getText().toString()) ? null : Integer.valueOf(daysBeforeNotifyField.getText().toString()));
		final MedicineStorage storage = storageSpinner.getSelectedItemPosition() > 1 ? (MedicineStorage)((SpinnerItem<?>)storageSpinner.getSelectedItem()).value : null;
		final Medicine medicine = new Medicine(nameField.getText().toString(), categoryField.getText().toString(), getExpirationDates(), dosageFormField.getText().toString(), storage, boxingSize, boxingCount, balance, dosage, prescriptionRequiredBox.isChecked(), prescriptions, notesView.getText().toString(),
				activeSubstanceField.getText().toString(), storageTemperature, manufacturerField.getText().toString(), purchaseDate, acquirePrice, acquirePlaceField.getText().toString(),
				shelfLifeNotifyBox.isChecked(), remainingCount, shelfLifeDays, amountNotifyBox.isChecked(), null, lastOpenDate);
		final int id = (int)medicineStore.insert(kit, medicine);
		// Reached only after validation passed, so rejected input never reaches the suggestion
		// lists.
		saveUserCache();
		return id;
	}

	/**
	 * Builds the autocomplete adapters off the main thread and binds them afterwards, while the
	 * storage spinner is built right away. Each list puts the kit's remembered values ahead of the
	 * catalog's: dosage forms from getConflicts plus getForms, dose units from getInteractions
	 * plus getUnits, categories from getAllergies plus getGroups, names from getTags plus the
	 * whole catalog; active substances and places come only from the kit. saveUserCache writes to
	 * the same kit lists, so typed values return as suggestions.
	 */
	private void initAutofillAdapters(final Medicine medicine)
	{
		final long startTime = System.nanoTime();
		// Loaded on the calling thread and captured by the task.
		final MedicineDatabase database = MedicineDatabase.loadCurrent(getActivity());
		new AsyncTask<Void, Void, MedicineAdapters>()
		{
			@Override
			protected MedicineAdapters doInBackground(final Void ... params)
			{
				final Context context = getContext();
				// The fragment may be detached by the time the task runs; returning null skips
				// binding in onPostExecute.
				if(context == null)
				{
					return null;
				}
				final MedicineAdapters adapters = new MedicineAdapters();
				final String[] dosageItems = concatStrings(kit.getConflicts().toArray(new String[kit.getConflicts().size()]), database.getForms());
				adapters.dosageFormAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, dosageItems);
				final String[] doseFormItems = concatStrings(kit.getInteractions().toArray(new String[kit.getInteractions().size()]), database.getUnits());
				adapters.doseFormAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, doseFormItems);
				final String[] categoryItems = concatStrings(kit.getAllergies().toArray(new String[kit.getAllergies().size()]), database.getGroups());
				adapters.categoryAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, categoryItems);
				final DrugInfo[] nameItems = concatOptions(kit.getTags().toArray(new String[kit.getTags().size()]), database.getAll());
				adapters.nameAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, nameItems);
				adapters.activeSubstanceAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, kit.getCategories().toArray());
				adapters.acquirePlaceAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, kit.getRoutes().toArray());
				return adapters;
			}

			@Override
			protected void onPostExecute(final MedicineAdapters adapters)
			{
				// Without a context nothing is bound and only an error is reported.
				if(adapters == null)
				{
					BiReporter.sendError("fragments", "removed_from_activity", "autofill_controls_not_filled");
					return;
				}
				nameField.setAdapter(adapters.nameAdapter);
				nameField.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
					{
						// A catalog pick marks the medicine as not custom, so saveUserCache will
						// not add its name to the kit's tags, and copies category, dosage form,
						// notes and prescription flag from the entry.
						isCustomMedicine = false;
						final DrugInfo item = (DrugInfo)parent.getItemAtPosition(position);
						categoryField.setText(item.getCategory());
						dosageFormField.setText(item.getDosageForm());
						notesView.setText(item.getNotes());
						prescriptionRequiredBox.setChecked(item.isPrescriptionRequired());
					}
				});
				activeSubstanceField.setAdapter(adapters.activeSubstanceAdapter);
				acquirePlaceField.setAdapter(adapters.acquirePlaceAdapter);
				dosageFormField.setAdapter(adapters.dosageFormAdapter);
				doseFormField.setAdapter(adapters.doseFormAdapter);
				categoryField.setAdapter(adapters.categoryAdapter);
				// The list sizes are reported with the time since startTime, which also covers any
				// wait before the task ran.
				final HashMap<String, Object> data = new HashMap<>();
				data.put("dosage_forms_items_count", adapters.dosageFormAdapter.getCount());
				data.put("dose_forms_items_count", adapters.doseFormAdapter.getCount());
				data.put("categories_items_count", adapters.categoryAdapter.getCount());
				data.put("medicine_names_items_count", adapters.nameAdapter.getCount());
				BiReporter.sendTimingWithData("fragment_medicine", "autofill_adapters_init_async", startTime, data);
			}
		}.execute();
		// Runs before the task finishes, so the spinner has its entries when onCreateView calls
		// fillDetails and selectStorage right after.
		loadStorageOptions(medicine);
		BiReporter.sendTiming("fragment_medicine_autofill_adapters_init_sync", startTime);
	}

	/**
	 * Fills the form and returns the fragment mode: 1 when a medicine is given, 0 when not.
	 * RefreshMode.All writes every field and is used by onCreateView; RefreshMode.Reminders, used
	 * on resume, only refreshes the reminder count for a stored medicine, while for a new one it
	 * still applies pending scans and the default storage. Number fields are left untouched when
	 * the stored value is null, so they keep whatever text they had.
	 */
	private int fillDetails(final Medicine medicine, final RefreshMode mode)
	{
		final long startTime = System.nanoTime();
		int resultMode = 1;
		if(medicine != null)
		{
			if(mode == RefreshMode.All)
			{
				medicineServerId = medicine.getRemoteId();
				medicineMeta = medicine.getMeasurements();
				nameField.setText(medicine.getName());
				nameField.dismissDropDown();
				// The model getters map onto the form as shown here: description fills category,
				// note fills dosage form, lot number fills place and location fills notes.
				categoryField.setText(medicine.getDescription());
				dosageFormField.setText(medicine.getNote());
				// The medicine's own date list becomes the tag, so later additions and removals
				// change that list in place.
				expirationDatesView.setTag(medicine.getDates());
				showExpirationDates(getExpirationDates());
				prescriptionRequiredBox.setChecked(medicine.isPrescriptionRequired());
				shelfLifeNotifyBox.setChecked(medicine.isNotifiable());
				amountNotifyBox.setChecked(medicine.isAmountNotification());
				selectStorage(medicine.getStorage());
				activeSubstanceField.setText(medicine.getActiveSubstance());
				if(medicine.getMinTemperature() != null)
				{
					storageTemperatureField.setText(String.valueOf(medicine.getMinTemperature()));
				}
				if(medicine.getPurchaseDate() != null)
				{
					acquireDateView.setTag(medicine.getPurchaseDate());
					acquireDateView.setText(dateFormat.format(medicine.getPurchaseDate()));
				}
				if(medicine.getPrice() != null)
				{
					acquirePriceField.setText(String.valueOf(medicine.getPrice()));
				}
				acquirePlaceField.setText(medicine.getLotNumber());
				manufacturerField.setText(medicine.getManufacturer());
				notesView.setText(medicine.getLocation());
				if(medicine.getWeight() != null)
				{
					boxingSizeField.setText(String.valueOf(medicine.getWeight()));
				}
				if(medicine.getPackageCount() != null)
				{
					boxingCountField.setText(String.valueOf(medicine.getPackageCount()));
				}
				if(medicine.getOpenedDate() != null)
				{
					lastOpenDateView.setTag(medicine.getOpenedDate());
					lastOpenDateView.setText(dateFormat.format(medicine.getOpenedDate()));
					// The opened date turns red once AppUtils.daysBetween of now and the opened
					// date reaches the shelf-life days, for example a result of 30 or more with a
					// shelf life of 30.
					if((medicine.getShelfLifeDays() != null) &&
							(AppUtils.daysBetween(new Date(), medicine.getOpenedDate()) >= medicine.getShelfLifeDays()))
					{
						lastOpenDateView.setTextColor(Color.RED);
					}
				}
				if(medicine.getVolume() != null)
				{
					balanceField.setText(String.valueOf(medicine.getVolume()));
				}
				if(medicine.getDosage().getAmount() != null)
				{
					dosageField.setText(String.valueOf(medicine.getDosage().getAmount()));
				}
				doseFormField.setText(medicine.getDosage().getForm());
				if(medicine.getRemainingCount() != null)
				{
					daysBeforeNotifyField.setText(String.valueOf(medicine.getRemainingCount()));
				}
				if(medicine.getShelfLifeDays() != null)
				{
					openedBoxingField.setText(String.valueOf(medicine.getShelfLifeDays()));
				}
				setPrescriptionIds(medicine.getPrescriptionIds());
			}
			// Reminders are counted in the kit the medicine belongs to, found through MedicineApp,
			// not in the fragment's kit.
			final Medication medicineKit = MedicineApp.getKitOf(medicine);
			final Schedule[] schedules = MedicineApp.getReminderTable().getForMedicine(medicineKit, medicine.getId());
			remindersButton.setText(getString(R.string.content_medicine_reminders, schedules.length));
		}
		else
		{
			remindersButton.setText(getString(R.string.content_medicine_reminders, 0));
			// Pending scan input is applied once and then cleared, so later calls from onResume do
			// not overwrite edits; a barcode takes precedence over recognised fields.
			if(pendingBarcode != null)
			{
				applyBarcode(pendingBarcode);
				pendingBarcode = null;
			}
			else if(pendingItems != null)
			{
				applyScannedItems(pendingItems);
				pendingItems = null;
			}
			// Notification defaults come from settings only on the full fill, so the user's
			// changes survive onResume.
			if(mode == RefreshMode.All)
			{
				shelfLifeNotifyBox.setChecked(MedicineApp.getSettings().isExpiredNotificationEnabled());
				amountNotifyBox.setChecked(MedicineApp.getSettings().isEndedNotificationEnabled());
			}
			// While the spinner still shows none or create, the default storage from settings is
			// selected; for a new medicine this runs on every call.
			if(storageSpinner.getSelectedItemPosition() < 2)
			{
				selectStorage(MedicineApp.getSettings().getDefaultMedicineStorage());
			}
			resultMode = 0;
		}
		final HashMap<String, Object> data = new HashMap<>();
		data.put("update_mode", mode);
		BiReporter.sendTimingWithData("fragment_medicine", "fill_details", startTime, data);
		return resultMode;
	}

	/**
	 * Builds the spinner list: fixed none and create entries at 0 and 1, then the kit's storages
	 * plus the medicine's current storage and the default storage when missing, sorted by the
	 * locale's collator on their display text. For example kit storages Fridge and Box with
	 * default Shelf give none, create, Box, Fridge, Shelf. Package-private because
	 * StorageCreateCallback rebuilds the list after adding a storage.
	 */
	final void loadStorageOptions(final Medicine medicine)
	{
		final ArrayList<MedicineStorage> storageOptions = new ArrayList<>();
		storageOptions.add(new MedicineStorage(getString(R.string.content_medicine_select_storage_none), null));
		storageOptions.add(new MedicineStorage(getString(R.string.content_medicine_select_storage_create), null));
		// A new list, so adding the extra entries and sorting leave the kit's own list unchanged.
		final ArrayList<MedicineStorage> components = new ArrayList<>(kit.getComponents());
		if((medicine != null) && (medicine.getStorage() != null) && !components.contains(medicine.getStorage()))
		{
			components.add(medicine.getStorage());
		}
		final MedicineStorage defaultStorage = MedicineApp.getSettings().getDefaultMedicineStorage();
		if((defaultStorage != null) && !components.contains(defaultStorage))
		{
			components.add(defaultStorage);
		}
		final Collator collator = Collator.getInstance(getResources().getConfiguration().locale);
		Collections.sort(components, new Comparator<MedicineStorage>()
		{
			@Override
			public int compare(final MedicineStorage o1, final MedicineStorage o2)
			{
				return collator.compare(o1.toString(), o2.toString());
			}
		});
		storageOptions.addAll(components);
		bindStorageSpinner(medicine, storageOptions);
	}

	/**
	 * Looks the code up and fills the form, with a toast when nothing matches; only an unmatched
	 * code is kept in barcodeResult, to be sent with the user's values after saving.
	 */
	private void applyBarcode(final Barcode barcodeResult)
	{
		final DrugInfo item = findCatalogItemByBarcode(barcodeResult);
		fillFromCatalogItem(item);
		if(item == null)
		{
			this.barcodeResult = barcodeResult;
		}
	}

	/**
	 * Wraps each storage with its display text and also keeps the array in the spinner's tag. The
	 * listener keeps the medicine so a rebuild after creating a storage still includes that
	 * medicine's storage.
	 */
	private void bindStorageSpinner(final Medicine medicine, final ArrayList<MedicineStorage> items)
	{
		final SpinnerItem<?>[] spinnerItems = new SpinnerItem<?>[items.size()];
		for(int i = 0; i < items.size(); i++)
		{
			spinnerItems[i] = new SpinnerItem<>(items.get(i).toString(), items.get(i));
		}
		final ArrayAdapter<?> adapter = new ArrayAdapter<>(getContext(), R.layout.item_spinner, spinnerItems);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		storageSpinner.setTag(spinnerItems);
		storageSpinner.setAdapter(adapter);
		storageSpinner.setOnItemSelectedListener(new StorageSpinnerListener(this, medicine));
	}

	/**
	 * Uses the consensus of the first recognised field as the medicine name, and only with the
	 * ukraine database; with any other database nothing happens, not even the not-found toast. A
	 * null consensus counts as no match.
	 */
	private void applyScannedItems(final PatternVoter[] items)
	{
		if(items == null)
		{
			return;
		}
		final MedicineDatabase database = MedicineDatabase.loadCurrent(getActivity());
		DrugInfo item = null;
		if(database == MedicineDatabase.ukraine)
		{
			final String name = items[0].consensus();
			item = name != null ? database.findByName(name) : null;
			fillFromCatalogItem(item);
		}
	}

	/**
	 * null shows the not-found toast and leaves the form as it is; a match fills name, category,
	 * dosage form, notes and prescription flag and marks the medicine as not custom.
	 */
	private void fillFromCatalogItem(final DrugInfo item)
	{
		if(item == null)
		{
			Toast.makeText(getActivity(), getString(R.string.scanner_medicine_not_found), Toast.LENGTH_LONG).show();
		}
		else
		{
			isCustomMedicine = false;
			nameField.setText(item.toString());
			nameField.clearFocus();
			categoryField.setText(item.getCategory());
			dosageFormField.setText(item.getDosageForm());
			notesView.setText(item.getNotes());
			prescriptionRequiredBox.setChecked(item.isPrescriptionRequired());
		}
	}

	/**
	 * Joins the formatted dates in list order with a comma and space, so two dates give "d1, d2";
	 * an empty list clears the text.
	 */
	private void showExpirationDates(final ArrayList<Date> dates)
	{
		String text = "";
		for(int i = 0; i < dates.size(); i++)
		{
			text = text + dateFormat.format(dates.get(i));
			if(i < dates.size() - 1)
			{
				text = text + ", ";
			}
		}
		expirationDatesView.setText(text);
	}

	/**
	 * With the russian database the displayed code is looked up as a name as it is. With the usa
	 * database leading digits are dropped, one for UPC-A and two for EAN-13, and the rest is tried
	 * as a dashed code in up to four layouts in turn. Any other database gives null.
	 */
	private DrugInfo findCatalogItemByBarcode(final Barcode result)
	{
		final MedicineDatabase database = MedicineDatabase.loadCurrent(getActivity());
		if(database == MedicineDatabase.russian)
		{
			return database.findByName(result.displayValue);
		}
		if(database == MedicineDatabase.usa)
		{
			String postfix = result.displayValue;
			if(result.format == Barcode.UPC_A)
			{
				postfix = postfix.substring(1);
			}
			if(result.format == Barcode.EAN_13)
			{
				postfix = result.displayValue.substring(2);
			}
			// try the known code layouts one after another, each only when the code is long enough
			if(postfix.length() < 5)
			{
				return null;
			}
			// For an EAN-13 display value of 0312345678906 the rest is 12345678906, tried as
			// 12345-678906, then 12345-678, then 1234-5678, then 12345-6789; a rest shorter than
			// 5, 8 or 9 characters stops at the matching length check.
			final DrugInfo ua55dd = database.findByName(postfix.substring(0, 5) + "-" + postfix.substring(5));
			if(ua55dd != null)
			{
				return ua55dd;
			}
			if(postfix.length() < 8)
			{
				return null;
			}
			final DrugInfo ua55ddd = database.findByName(postfix.substring(0, 5) + "-" + postfix.substring(5, 8));
			if(ua55ddd != null)
			{
				return ua55ddd;
			}
			final DrugInfo ua44dddd = database.findByName(postfix.substring(0, 4) + "-" + postfix.substring(4, 8));
			if(ua44dddd != null)
			{
				return ua44dddd;
			}
			if(postfix.length() < 9)
			{
				return null;
			}
			final DrugInfo ua55dddd = database.findByName(postfix.substring(0, 5) + "-" + postfix.substring(5, 9));
			if(ua55dddd != null)
			{
				return ua55dddd;
			}
		}
		return null;
	}

	/**
	 * Records the typed values in the kit's suggestion lists and saves the kit: the name only for
	 * a new medicine not taken from the catalog, and always active substance, place, category,
	 * dosage form and dose unit, the last three together with the catalog database. These are the
	 * lists initAutofillAdapters reads.
	 */
	private void saveUserCache()
	{
		final long startTime = System.nanoTime();
		if(fragmentMode == 0 && isCustomMedicine)
		{
			kit.addTag(nameField.getText().toString().trim());
		}
		final MedicineDatabase database = MedicineDatabase.loadCurrent(getActivity());
		kit.addCategory(activeSubstanceField.getText().toString().trim());
		kit.addRoute(acquirePlaceField.getText().toString().trim());
		kit.addAllergy(categoryField.getText().toString().trim(), database);
		kit.addConflict(dosageFormField.getText().toString().trim(), database);
		kit.addInteraction(doseFormField.getText().toString().trim(), database);
		MedicineApp.getKitRepository().updateKit(kit);
		BiReporter.sendTiming("fragment_medicine_user_cache_update", startTime);
	}

	/**
	 * Amount and unit both empty give a Dose of two nulls; otherwise both are kept as typed, so
	 * amount 5 with no unit gives a Dose of 5 and an empty unit.
	 */
	private Dose buildDosage()
	{
		final Double amount = AppUtils.parseDoubleField(dosageField);
		final String unit = doseFormField.getText().toString();
		if(amount == null && (unit == null || unit.isEmpty()))
		{
			return new Dose(null, null);
		}
		return new Dose(amount, unit);
	}

	/**
	 * Returns the live list from the tag, not a copy; onCreateView puts an empty list there first,
	 * and fillDetails and restoreState replace it.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<Date> getExpirationDates()
	{
		return (ArrayList<Date>)expirationDatesView.getTag();
	}

	private Medicine getMedicine()
	{
		if(medicineId < 0)
		{
			return null;
		}
		else
		{
			return medicineStore.getOne(kit, medicineId);
		}
	}

	/**
	 * A missing tag gives a new empty list that is not stored, so changes to it are lost unless
	 * passed to setPrescriptionIds.
	 */
	@SuppressWarnings("unchecked")
	private List<Integer> getPrescriptionIds()
	{
		return prescriptionTitleView.getTag() == null ? new ArrayList<Integer>() : (List<Integer>)prescriptionTitleView.getTag();
	}

	/**
	 * Cuts the text at the first parenthesis, trims and collapses double spaces: "Aspirin  Forte
	 * (tablets)" becomes "Aspirin Forte". With no parenthesis, or one at the start, it only trims
	 * and keeps inner double spaces.
	 */
	private String cleanSearchTerm(final String term)
	{
		final int edge = term.indexOf("(");
		if(edge <= 0)
		{
			return term.trim();
		}
		String result = term.substring(0, edge).trim();
		while(result.contains("  "))
		{
			result = result.replace("  ", " ");
		}
		return result;
	}

	/**
	 * Used for shopping-list entries to hide every row beyond the basic ones; unlike
	 * hideEmptyFields it does not show the show-controls button.
	 */
	private void hideOptionalFields()
	{
		rootView.findViewById(R.id.content_medicine_storage_container).setVisibility(View.GONE);
		rootView.findViewById(R.id.content_medicine_expiration_container).setVisibility(View.GONE);
		rootView.findViewById(R.id.content_medicine_boxing_size_container).setVisibility(View.GONE);
		rootView.findViewById(R.id.content_medicine_balance_container).setVisibility(View.GONE);
		rootView.findViewById(R.id.content_medicine_dosage_container).setVisibility(View.GONE);
		rootView.findViewById(R.id.content_medicine_notification_shelf_life).setVisibility(View.GONE);
		rootView.findViewById(R.id.content_medicine_notification_amount).setVisibility(View.GONE);
		rootView.findViewById(R.id.content_medicine_reminders).setVisibility(View.GONE);
		rootView.findViewById(R.id.content_medicine_expiration_opened_boxing_container).setVisibility(View.GONE);
		rootView.findViewById(R.id.content_medicine_boxing_last_open_date_container).setVisibility(View.GONE);
		rootView.findViewById(R.id.content_medicine_notification_shelf_life_days_before_notification).setVisibility(View.GONE);
		rootView.findViewById(R.id.content_medicine_storage_temperature_container).setVisibility(View.GONE);
		rootView.findViewById(R.id.content_medicine_acquire_date_container).setVisibility(View.GONE);
		rootView.findViewById(R.id.content_medicine_acquire_price_container).setVisibility(View.GONE);
		rootView.findViewById(R.id.content_medicine_acquire_place_container).setVisibility(View.GONE);
		rootView.findViewById(R.id.content_medicine_manufacturer_container).setVisibility(View.GONE);
	}

	/**
	 * Only for a stored medicine in edit mode: hides each row whose stored value is empty and,
	 * when any row was hidden, shows the button that brings them all back through
	 * showOptionalFields. The shelf-life box is hidden only when the notification is off and no
	 * count is set.
	 */
	private void hideEmptyFields()
	{
		if(fragmentMode == 0)
		{
			return;
		}
		final Medicine medicine = medicineId < 0 ? null : medicineStore.getOne(kit, medicineId);
		if(medicine == null)
		{
			return;
		}
		boolean hasMore = false;
		if(TextUtils.isEmpty(medicine.getDescription()))
		{
			rootView.findViewById(R.id.content_medicine_category_container).setVisibility(View.GONE);
			hasMore = true;
		}
		if(TextUtils.isEmpty(medicine.getNote()))
		{
			rootView.findViewById(R.id.content_medicine_dosage_form_container).setVisibility(View.GONE);
			hasMore = true;
		}
		if(medicine.getDates().isEmpty())
		{
			rootView.findViewById(R.id.content_medicine_expiration_container).setVisibility(View.GONE);
			hasMore = true;
		}
		if(medicine.getShelfLifeDays() == null)
		{
			rootView.findViewById(R.id.content_medicine_expiration_opened_boxing_container).setVisibility(View.GONE);
			hasMore = true;
		}
		if(!medicine.isPrescriptionRequired())
		{
			prescriptionRequiredBox.setVisibility(View.GONE);
			hasMore = true;
		}
		if(!medicine.isAmountNotification())
		{
			amountNotifyBox.setVisibility(View.GONE);
			hasMore = true;
		}
		if(medicine.getRemainingCount() == null)
		{
			rootView.findViewById(R.id.content_medicine_notification_shelf_life_days_before_notification).setVisibility(View.GONE);
			hasMore = true;
		}
		if(!medicine.isNotifiable() && (medicine.getRemainingCount() == null))
		{
			shelfLifeNotifyBox.setVisibility(View.GONE);
			hasMore = true;
		}
		if(medicine.getStorage() == null)
		{
			rootView.findViewById(R.id.content_medicine_storage_container).setVisibility(View.GONE);
			hasMore = true;
		}
		if(medicine.getWeight() == null)
		{
			rootView.findViewById(R.id.content_medicine_boxing_size_container).setVisibility(View.GONE);
			hasMore = true;
		}
		if(medicine.getPackageCount() == null)
		{
			rootView.findViewById(R.id.content_medicine_boxing_count_container).setVisibility(View.GONE);
			hasMore = true;
		}
		if(medicine.getVolume() == null)
		{
			rootView.findViewById(R.id.content_medicine_balance_container).setVisibility(View.GONE);
			hasMore = true;
		}
		if(medicine.getDosage() == null || medicine.getDosage().isEmpty())
		{
			rootView.findViewById(R.id.content_medicine_dosage_container).setVisibility(View.GONE);
			hasMore = true;
		}
		if(TextUtils.isEmpty(medicine.getLocation()))
		{
			rootView.findViewById(R.id.content_medicine_notes_container).setVisibility(View.GONE);
			hasMore = true;
		}
		if(medicine.getPrescriptionIds().isEmpty())
		{
			rootView.findViewById(R.id.content_medicine_prescription_container).setVisibility(View.GONE);
			hasMore = true;
		}
		if(medicine.getOpenedDate() == null)
		{
			rootView.findViewById(R.id.content_medicine_boxing_last_open_date_container).setVisibility(View.GONE);
			hasMore = true;
		}
		if(TextUtils.isEmpty(medicine.getActiveSubstance()))
		{
			rootView.findViewById(R.id.content_medicine_active_drug_substance_container).setVisibility(View.GONE);
			hasMore = true;
		}
		if(medicine.getMinTemperature() == null)
		{
			rootView.findViewById(R.id.content_medicine_storage_temperature_container).setVisibility(View.GONE);
			hasMore = true;
		}
		if(medicine.getPurchaseDate() == null)
		{
			rootView.findViewById(R.id.content_medicine_acquire_date_container).setVisibility(View.GONE);
			hasMore = true;
		}
		if(medicine.getPrice() == null)
		{
			rootView.findViewById(R.id.content_medicine_acquire_price_container).setVisibility(View.GONE);
			hasMore = true;
		}
		if(TextUtils.isEmpty(medicine.getLotNumber()))
		{
			rootView.findViewById(R.id.content_medicine_acquire_place_container).setVisibility(View.GONE);
			hasMore = true;
		}
		if(TextUtils.isEmpty(medicine.getManufacturer()))
		{
			rootView.findViewById(R.id.content_medicine_manufacturer_container).setVisibility(View.GONE);
			hasMore = true;
		}
		// The reminders button is hidden when the kit has no reminders for this medicine.
		final Schedule[] schedules = MedicineApp.getReminderTable().getForMedicine(kit, medicineId);
		if(schedules.length == 0)
		{
			rootView.findViewById(R.id.content_medicine_reminders).setVisibility(View.GONE);
			hasMore = true;
		}
		if(hasMore)
		{
			final Button showButton = (Button)rootView.findViewById(R.id.content_medicine_show_controls);
			showButton.setVisibility(View.VISIBLE);
			showButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View view)
				{
					showOptionalFields();
				}
			});
		}
	}

	/**
	 * Left items first, then right: [a] and [b, c] give [a, b, c].
	 */
	private String[] concatStrings(final String[] left, final String[] right)
	{
		final int leftLength = left.length;
		final int rightLength = right.length;
		final String[] result = new String[leftLength + rightLength];
		System.arraycopy(left, 0, result, 0, leftLength);
		System.arraycopy(right, 0, result, leftLength, rightLength);
		return result;
	}

	/**
	 * A fragment for adding a medicine with nothing prefilled; source_id 1 targets the shopping
	 * list, any other value the medicine table.
	 */
	public static MedicineFragment newInstanceForSource(final int sourceId)
	{
		final MedicineFragment fragment = new MedicineFragment();
		final Bundle args = new Bundle();
		args.putInt("source_id", sourceId);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Opens a stored medicine; onCreate reads medicine_id only when no barcode or fields argument
	 * is present.
	 */
	public static MedicineFragment newInstanceForMedicine(final int sourceId, final int medicineId, final int kitId)
	{
		final MedicineFragment fragment = new MedicineFragment();
		final Bundle args = new Bundle();
		args.putInt("medicine_id", medicineId);
		args.putInt("kit_id", kitId);
		args.putInt("source_id", sourceId);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The barcode is parceled into the arguments and applied by fillDetails once the view exists.
	 */
	public static MedicineFragment newInstanceForBarcode(final int sourceId, final Barcode result)
	{
		final MedicineFragment fragment = new MedicineFragment();
		final Bundle args = new Bundle();
		args.putParcelable("barcode", result);
		args.putInt("source_id", sourceId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onPrepareOptionsMenu(final Menu menu)
	{
		final MenuItem cloneItem = menu.findItem(R.id.action_medicine_clone);
		final MenuItem deleteItem = menu.findItem(R.id.action_medicine_delete);
		final MenuItem intakeHistoryItem = menu.findItem(R.id.action_medicine_intake_history);
		final MenuItem moveItem = menu.findItem(R.id.action_medicine_move);
		// Clone, delete and intake history show only in edit mode; move additionally needs the
		// medicine table, not the shopping list.
		if(fragmentMode == 1)
		{
			cloneItem.setVisible(true);
			deleteItem.setVisible(true);
			intakeHistoryItem.setVisible(true);
			moveItem.setVisible(medicineStore == MedicineApp.getIntakeTable().medicines);
		}
		else
		{
			cloneItem.setVisible(false);
			deleteItem.setVisible(false);
			intakeHistoryItem.setVisible(false);
			moveItem.setVisible(false);
		}
	}

	public void openInstructionSearch()
	{
		final Intent intent = new Intent(getActivity(), InstructionListActivity.class);
		// A parenthesised suffix is stripped from the name before it is passed as search_term.
		intent.putExtra("search_term", cleanSearchTerm(nameField.getText().toString()));
		getActivity().startActivity(intent);
	}

	public void openIntakeHistory()
	{
		final Intent intent = new Intent(getActivity(), IntakeHistoryActivity.class);
		// medicineId is -1 in add mode and is passed as it is.
		intent.putExtra("kit_id", kit.getId());
		intent.putExtra("medicine_id", medicineId);
		getActivity().startActivity(intent);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Only the reminders part is refilled, so returning from another screen updates the count
		// without touching the user's edits; the return value is ignored and fragmentMode keeps
		// its value.
		fillDetails(getMedicine(), RefreshMode.Reminders);
	}

	/**
	 * Saves the form's current contents, including values held in tags, under the keys
	 * restoreState reads. The barcode is split into raw value, display value and format; dates are
	 * stored as millisecond times, and unset dates and an empty date list are left out.
	 */
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		if(barcodeResult != null)
		{
			savedInstanceState.putString("barcode_raw", barcodeResult.rawValue);
			savedInstanceState.putString("barcode_display", barcodeResult.displayValue);
			savedInstanceState.putInt("barcode_format", barcodeResult.format);
		}
		savedInstanceState.putString("medicine_name", nameField.getText().toString());
		savedInstanceState.putString("medicine_category", categoryField.getText().toString());
		savedInstanceState.putString("medicine_dosage_form", dosageFormField.getText().toString());
		final SpinnerItem<MedicineStorage> item = (SpinnerItem<MedicineStorage>)storageSpinner.getSelectedItem();
		// The selected storage, including the none entry, is stored as JSON text.
		savedInstanceState.putString("medicine_storage", item.value.toJson().toString());
		savedInstanceState.putString("medicine_boxing_size", boxingSizeField.getText().toString());
		savedInstanceState.putString("medicine_boxing_count", boxingCountField.getText().toString());
		if(lastOpenDateView.getTag() != null)
		{
			savedInstanceState.putLong("medicine_boxing_last_open_date", ((Date)lastOpenDateView.getTag()).getTime());
		}
		savedInstanceState.putString("medicine_balance", balanceField.getText().toString());
		savedInstanceState.putString("medicine_dosage", dosageField.getText().toString());
		savedInstanceState.putString("medicine_dose_form", doseFormField.getText().toString());
		savedInstanceState.putString("medicine_notes", notesView.getText().toString());
		savedInstanceState.putString("active_drug_substance", activeSubstanceField.getText().toString());
		savedInstanceState.putString("storage_temperature", storageTemperatureField.getText().toString());
		if(acquireDateView.getTag() != null)
		{
			savedInstanceState.putLong("acquire_date", ((Date)acquireDateView.getTag()).getTime());
		}
		savedInstanceState.putString("acquire_price", acquirePriceField.getText().toString());
		savedInstanceState.putString("acquire_place", acquirePlaceField.getText().toString());
		savedInstanceState.putString("manufacturer", manufacturerField.getText().toString());
		savedInstanceState.putBoolean("medicine_prescription_required", prescriptionRequiredBox.isChecked());
		savedInstanceState.putBoolean("medicine_notification_shelf_life", shelfLifeNotifyBox.isChecked());
		savedInstanceState.putString("medicine_notification_shelf_life_days_before", daysBeforeNotifyField.getText().toString());
		savedInstanceState.putString("medicine_expiration_opened_boxing", openedBoxingField.getText().toString());
		savedInstanceState.putBoolean("medicine_notification_amount", amountNotifyBox.isChecked());
		savedInstanceState.putBoolean("medicine_custom_medicine", isCustomMedicine);
		final List<Integer> prescriptions = getPrescriptionIds();
		if(prescriptions != null)
		{
			savedInstanceState.putIntegerArrayList("medicine_prescription_ids", new ArrayList<>(prescriptions));
		}
		final ArrayList<Date> dates = getExpirationDates();
		if(!dates.isEmpty())
		{
			final long buffer[] = new long[dates.size()];
			for(int i = 0; i < dates.size(); i++)
			{
				buffer[i] = dates.get(i).getTime();
			}
			savedInstanceState.putLongArray("medicine_expiration_dates", buffer);
		}
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		TutorialShower.showMedicineTutorial(this);
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Requires a purchase, otherwise the purchase dialog is shown. Medicine and kit ids are passed
	 * only for a stored medicine, so a new one opens the screen without them.
	 */
	public void openReminders()
	{
		if(MedicineApp.getBilling().isPurchased())
		{
			final Intent intent = new Intent(getActivity(), ReminderListActivity.class);
			if(medicineId >= 0)
			{
				intent.putExtra("medicine_id", medicineId);
				intent.putExtra("kit_id", kit.getId());
			}
			startActivity(intent);
		}
		else
		{
			DialogUtils.showPurchaseRequiredDialog(getActivity());
		}
	}

	/**
	 * Lets the user tick dates from the live tag list; the chosen ones are removed from that same
	 * list with removeAll, which matches by Date equality, and the text is redrawn.
	 */
	public void deleteExpirationDates()
	{
		DialogUtils.showMultiChoiceDialog(getContext(), R.string.content_medicine_expiration_delete_expiry_date_question, (Collection<Object>)expirationDatesView.getTag(), new Func1<Object, String>()
		{
			@Override
			public String call(final Object date)
			{
				return dateFormat.format(date);
			}
		}, new Callback<Collection<Object>>()
		{
			@Override
			public void onResult(final Collection<Object> dates)
			{
				final ArrayList<Date> items = getExpirationDates();
				items.removeAll(dates);
				showExpirationDates(items);
			}
		});
	}

	/**
	 * Puts back the values written by onSaveInstanceState. onCreateView calls it after
	 * fillDetails, so saved values replace those loaded from the store. A barcode_format of -1,
	 * the default, means no barcode was saved. Missing date keys leave those views as they are,
	 * while the expiration list and prescription ids are always replaced, with empty lists when
	 * absent.
	 */
	@SuppressWarnings("unchecked")
	public void restoreState(final Bundle savedInstanceState)
	{
		final int barcodeFormat = savedInstanceState.getInt("barcode_format", -1);
		if(barcodeFormat >= 0)
		{
			barcodeResult = new Barcode();
			barcodeResult.rawValue = savedInstanceState.getString("barcode_raw");
			barcodeResult.displayValue = savedInstanceState.getString("barcode_display");
			barcodeResult.format = barcodeFormat;
		}

		nameField.setText(savedInstanceState.getString("medicine_name"));
		categoryField.setText(savedInstanceState.getString("medicine_category"));
		dosageFormField.setText(savedInstanceState.getString("medicine_dosage_form"));
		final MedicineStorage storage = MedicineStorage.fromJsonString(savedInstanceState.getString("medicine_storage"));
		// Relies on the spinner adapter bound earlier by initAutofillAdapters.
		selectStorage(storage);
		boxingSizeField.setText(savedInstanceState.getString("medicine_boxing_size"));
		boxingCountField.setText(savedInstanceState.getString("medicine_boxing_count"));
		if(savedInstanceState.containsKey("medicine_boxing_last_open_date"))
		{
			final Date lastOpenDate = new Date(savedInstanceState.getLong("medicine_boxing_last_open_date"));
			lastOpenDateView.setText(dateFormat.format(lastOpenDate));
			lastOpenDateView.setTag(lastOpenDate);
		}
		balanceField.setText(savedInstanceState.getString("medicine_balance"));
		dosageField.setText(savedInstanceState.getString("medicine_dosage"));
		doseFormField.setText(savedInstanceState.getString("medicine_dose_form"));
		notesView.setText(savedInstanceState.getString("medicine_notes"));
		activeSubstanceField.setText(savedInstanceState.getString("active_drug_substance"));
		storageTemperatureField.setText(savedInstanceState.getString("storage_temperature"));
		if(savedInstanceState.containsKey("acquire_date"))
		{
			final Date date = new Date(savedInstanceState.getLong("acquire_date"));
			acquireDateView.setText(dateFormat.format(date));
			acquireDateView.setTag(date);
		}
		acquirePriceField.setText(savedInstanceState.getString("acquire_price"));
		acquirePlaceField.setText(savedInstanceState.getString("acquire_place"));
		manufacturerField.setText(savedInstanceState.getString("manufacturer"));
		prescriptionRequiredBox.setChecked(savedInstanceState.getBoolean("medicine_prescription_required"));
		shelfLifeNotifyBox.setChecked(savedInstanceState.getBoolean("medicine_notification_shelf_life"));
		daysBeforeNotifyField.setText(savedInstanceState.getString("medicine_notification_shelf_life_days_before"));
		openedBoxingField.setText(savedInstanceState.getString("medicine_expiration_opened_boxing"));
		amountNotifyBox.setChecked(savedInstanceState.getBoolean("medicine_notification_amount"));
		isCustomMedicine = savedInstanceState.getBoolean("medicine_custom_medicine");
		final ArrayList<Date> expirationDates = new ArrayList<>();
		if(savedInstanceState.containsKey("medicine_expiration_dates"))
		{
			for(final long timestamp: savedInstanceState.getLongArray("medicine_expiration_dates"))
			{
				expirationDates.add(new Date(timestamp));
			}
		}
		expirationDatesView.setTag(expirationDates);
		showExpirationDates(expirationDates);
		final ArrayList<Integer> prescriptions = new ArrayList<>();
		setPrescriptionIds(savedInstanceState.containsKey("medicine_prescription_ids") ?
				savedInstanceState.getIntegerArrayList("medicine_prescription_ids") : prescriptions);
	}

	public void scanBarcode()
	{
		// When no scanner intent is available nothing happens; otherwise the result returns to
		// onActivityResult under this request code.
		final Intent intent = DialogUtils.createScannerIntent(getContext());
		if(intent != null)
		{
			startActivityForResult(intent, 13877);
		}
	}

	public void openPrescription(final int prescriptionId)
	{
		final Intent intent = new Intent(getActivity(), PrescriptionActivity.class);
		intent.putExtra("prescription_id", prescriptionId);
		intent.putExtra("kit_id", kit.getId());
		// onActivityResult here handles only the scanner code, so this result goes to the
		// superclass.
		startActivityForResult(intent, 13876);
	}

	/**
	 * Passes a new storage to the callback on OK with a non-empty name, and null for an empty name
	 * or cancel. An empty temperature gives a storage with no temperature. The local view names
	 * shadow the fragment's fields of the same name, so inside this method they mean the dialog's
	 * views.
	 */
	public void showCreateStorageDialog(final Context context, final Callback<MedicineStorage> callback)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final View contentView = getActivity().getLayoutInflater().inflate(R.layout.content_medicine_storage, null);
		final EditText storageNameField = (EditText)contentView.findViewById(R.id.content_medicine_storage_name);
		final EditText storageTemperatureField = (EditText)contentView.findViewById(R.id.content_medicine_storage_temperature);
		builder.setTitle(R.string.content_medicine_create_new_storage);
		builder.setView(contentView);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				boolean validated = false;
				if(!"".equals(storageNameField.getText().toString()))
				{
					validated = true;
				}
				Integer value = null;
				if(validated)
				{
					if(!org.apache.commons.lang3.StringUtils.isEmpty(storageTemperatureField.getText().toString()))
					{
						value = Integer.parseInt(storageTemperatureField.getText().toString());
					}
				}
				callback.onResult(validated ? new MedicineStorage(storageNameField.getText().toString(), value) : null);
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				callback.onResult(null);
			}
		});
		builder.show();
	}

	/**
	 * Shared by the opened date and acquire date rows, whose chosen date lives in the view's tag.
	 * A cleared picker empties tag and text, a date before now is stored, and a date not before
	 * now leaves the view unchanged.
	 */
	public void pickDate(final TextView view)
	{
		DialogUtils.showDatePicker((Date)view.getTag(), getActivity(), new Callback<Date>()
		{
			@Override
			public void onResult(final Date date)
			{
				if(date == null)
				{
					view.setTag(null);
					view.setText("");
				}
				else if(date.before(new Date()))
				{
					view.setTag(date);
					view.setText(dateFormat.format(date));
				}
			}
		}, true, true);
	}

	public void pickExpirationDate()
	{
		// The picker starts at today; each picked date is added and a null result adds nothing.
		DialogUtils.showDatePicker(new Date(), getActivity(), new Callback<Date>()
		{
			@Override
			public void onResult(final Date date)
			{
				if(date != null)
				{
					addExpirationDate(date);
				}
			}
		}, false, false);
	}

	/**
	 * Undoes hideEmptyFields and hideOptionalFields by showing every optional row and hiding the
	 * show-controls button.
	 */
	public void showOptionalFields()
	{
		rootView.findViewById(R.id.content_medicine_category_container).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.content_medicine_dosage_form_container).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.content_medicine_expiration_container).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.content_medicine_expiration_opened_boxing_container).setVisibility(View.VISIBLE);
		prescriptionRequiredBox.setVisibility(View.VISIBLE);
		amountNotifyBox.setVisibility(View.VISIBLE);
		shelfLifeNotifyBox.setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.content_medicine_notification_shelf_life_days_before_notification).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.content_medicine_storage_container).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.content_medicine_boxing_size_container).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.content_medicine_boxing_count_container).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.content_medicine_balance_container).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.content_medicine_dosage_container).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.content_medicine_notes_container).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.content_medicine_prescription_container).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.content_medicine_boxing_last_open_date_container).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.content_medicine_reminders).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.content_medicine_active_drug_substance_container).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.content_medicine_storage_temperature_container).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.content_medicine_acquire_date_container).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.content_medicine_acquire_price_container).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.content_medicine_acquire_place_container).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.content_medicine_manufacturer_container).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.content_medicine_show_controls).setVisibility(View.GONE);
	}

	/**
	 * Handles only the scanner request. Success with data applies a Barcode extra if present,
	 * otherwise the recognised Items array; success without data shows a parse error; any result
	 * other than success or cancel shows a read error and is reported. Cancel stays silent.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		if(requestCode == 13877)
		{
			if(resultCode == CommonStatusCodes.SUCCESS)
			{
				if(data != null)
				{
					final Barcode result = data.getParcelableExtra("Barcode");
					if(result == null)
					{
						applyScannedItems((PatternVoter[])data.getSerializableExtra("Items"));
					}
					else
					{
						applyBarcode(result);
					}
				}
				else
				{
					Toast.makeText(getActivity(), getString(R.string.scanner_cannot_parse_barcode), Toast.LENGTH_LONG).show();
				}
			}
			else if(resultCode != CommonStatusCodes.CANCELED)
			{
				Toast.makeText(getActivity(), getString(R.string.scanner_cannot_read_barcode), Toast.LENGTH_LONG).show();
				BiReporter.sendError("scanner", "failed_read_barcode", CommonStatusCodes.getStatusCodeString(resultCode));
			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Saves the form: insert in add mode, update in edit mode. After success it sends an unmatched
	 * barcode with the entered name, dosage form and category, then tells the host once the
	 * feedback prompt's callback runs. onMedicineSaved receives the new id when adding and null
	 * when editing.
	 */
	@Override
	public void refresh()
	{
		final long startTime = System.nanoTime();
		boolean isValid = true;
		Integer savedMedicineId = null;
		if(fragmentMode != 1)
		{
			EventLogger.logEvent("medicine", "create");
			final int result = createMedicine();
			isValid = result >= 0;
			savedMedicineId = result;
			BiReporter.sendTiming("fragment_medicine_add", startTime);
		}
		else
		{
			EventLogger.logEvent("medicine", "save");
			isValid = saveMedicine();
			BiReporter.sendTiming("fragment_medicine_update", startTime);
		}
		if(isValid)
		{
			// Copied into a final local so the callback can read it.
			final Integer savedId = savedMedicineId;
			if(barcodeResult != null)
			{
				final HashMap<String, Object> payload = new HashMap<>();
				payload.put("raw", barcodeResult.rawValue);
				payload.put("display", barcodeResult.displayValue);
				payload.put("format", barcodeResult.format);
				payload.put("medicine_name", nameField.getText().toString());
				payload.put("medicine_dosage_form", dosageFormField.getText().toString());
				payload.put("medicine_category", categoryField.getText().toString());
				BiReporter.sendContribution("barcode_mapping", payload);
			}
			DialogUtils.askForFeedback(getContext(), new Callback<Void>()
			{
				@Override
				public void onResult(final Void args)
				{
					host.onMedicineSaved(savedId, kit.getId());
				}
			});
		}
	}

	/**
	 * The host must implement MedicineFragmentContainer or attaching fails with a
	 * RuntimeException; the date format is taken from the context here, before any view is filled.
	 */
	@Override
	public void onAttach(final Context context)
	{
		super.onAttach(context);
		if(context instanceof MedicineFragmentContainer)
		{
			host = (MedicineFragmentContainer)context;
			dateFormat = android.text.format.DateFormat.getDateFormat(context);
		}
		else
		{
			throw new RuntimeException(context.toString() + " must implement MedicineFragmentContainer");
		}
	}

	/**
	 * Reads the arguments: a barcode takes priority over recognised fields, and medicine_id is
	 * read only when neither is present. The kit comes from kit_id, falling back to the current
	 * kit when none is found. source_id 1 selects the shopping list, any other value the medicine
	 * table; without arguments source_id stays -1 and the medicine table is used.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final long startTime = System.nanoTime();
		// Runs before any MedicineApp table, repository or setting is read below.
		MedicineApp.initializeFromContext(getContext());
		int sourceId = -1;
		if(getArguments() != null)
		{
			sourceId = getArguments().getInt("source_id");
			final int kitId = getArguments().getInt("kit_id", -1);
			final Barcode barcode = getArguments().getParcelable("barcode");
			final PatternVoter[] items = (PatternVoter[])getArguments().getSerializable("fields");
			if(barcode != null)
			{
				pendingBarcode = barcode;
			}
			else if(items != null)
			{
				pendingItems = items;
			}
			else
			{
				medicineId = getArguments().getInt("medicine_id", -1);
			}
			kit = MedicineApp.getKitRepository().getById(kitId);
			if(kit == null)
			{
				kit = MedicineApp.getCurrentKit();
			}
		}
		setHasOptionsMenu(true);
		if(sourceId != 1)
		{
			medicineStore = MedicineApp.getIntakeTable().medicines;
		}
		else
		{
			medicineStore = MedicineApp.getIntakeTable().shoppingList;
		}
		BiReporter.sendTiming("fragment_medicine_fragment_create", startTime);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
	{
		inflater.inflate(R.menu.menu_medicine, menu);
	}

	/**
	 * Order matters here: the expiration tag gets an empty list before anything reads it,
	 * initAutofillAdapters binds the storage spinner before fillDetails selects a storage,
	 * fragmentMode is set from fillDetails before hideEmptyFields checks it, and restoreState runs
	 * last so saved input wins over stored values.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final long startTime = System.nanoTime();
		rootView = inflater.inflate(R.layout.fragment_medicine, container, false);
		nameField = (AutoCompleteTextView)rootView.findViewById(R.id.content_medicine_name);
		categoryField = (AutoCompleteTextView)rootView.findViewById(R.id.content_medicine_category);
		dosageFormField = (AutoCompleteTextView)rootView.findViewById(R.id.content_medicine_dosage_form);
		expirationDatesView = (TextView)rootView.findViewById(R.id.content_medicine_expiration_dates);
		expirationDatesView.setTag(new ArrayList<>());
		openedBoxingField = (EditText)rootView.findViewById(R.id.content_medicine_expiration_opened_boxing);
		storageSpinner = (Spinner)rootView.findViewById(R.id.content_medicine_storage);
		boxingSizeField = (EditText)rootView.findViewById(R.id.content_medicine_boxing_size);
		boxingCountField = (EditText)rootView.findViewById(R.id.content_medicine_boxing_count);
		lastOpenDateView = (TextView)rootView.findViewById(R.id.content_medicine_boxing_last_open_date);
		balanceField = (EditText)rootView.findViewById(R.id.content_medicine_balance);
		dosageField = (EditText)rootView.findViewById(R.id.content_medicine_dosage);
		doseFormField = (AutoCompleteTextView)rootView.findViewById(R.id.content_medicine_dose_form);
		notesView = (TextView)rootView.findViewById(R.id.content_medicine_notes);
		prescriptionTitleView = (TextView)rootView.findViewById(R.id.content_medicine_prescription_title);
		remindersButton = (Button)rootView.findViewById(R.id.content_medicine_reminders);
		prescriptionRequiredBox = (CheckBox)rootView.findViewById(R.id.content_medicine_prescription_required);
		shelfLifeNotifyBox = (CheckBox)rootView.findViewById(R.id.content_medicine_notification_shelf_life);
		daysBeforeNotifyField = (EditText)rootView.findViewById(R.id.content_medicine_notification_shelf_life_days_before_notification_value);
		daysBeforeNotifyField.setHint(R.string.content_medicine_notification_shelf_life_days_before_notification_hint);
		amountNotifyBox = (CheckBox)rootView.findViewById(R.id.content_medicine_notification_amount);
		activeSubstanceField = (AutoCompleteTextView)rootView.findViewById(R.id.content_medicine_active_drug_substance);
		storageTemperatureField = (EditText)rootView.findViewById(R.id.content_medicine_storage_temperature);
		acquireDateView = (TextView)rootView.findViewById(R.id.content_medicine_acquire_date);
		acquirePriceField = (EditText)rootView.findViewById(R.id.content_medicine_acquire_price);
		acquirePlaceField = (AutoCompleteTextView)rootView.findViewById(R.id.content_medicine_acquire_place);
		manufacturerField = (EditText)rootView.findViewById(R.id.content_medicine_acquire_manufacturer);
		rootView.findViewById(R.id.content_medicine_scan_barcode).setOnClickListener(this);
		rootView.findViewById(R.id.content_medicine_reminders).setOnClickListener(this);
		rootView.findViewById(R.id.content_medicine_prescription_button).setOnClickListener(this);
		rootView.findViewById(R.id.content_medicine_prescriptions_add).setOnClickListener(this);
		rootView.findViewById(R.id.content_medicine_prescriptions_remove).setOnClickListener(this);
		rootView.findViewById(R.id.content_medicine_expiration_dates_add).setOnClickListener(this);
		rootView.findViewById(R.id.content_medicine_expiration_dates_remove).setOnClickListener(this);
		rootView.findViewById(R.id.content_medicine_boxing_last_open_date_container).setOnClickListener(this);
		rootView.findViewById(R.id.content_medicine_acquire_date_container).setOnClickListener(this);
		final Medicine medicine = getMedicine();
		initAutofillAdapters(medicine);
		fragmentMode = fillDetails(medicine, RefreshMode.All);
		// Shopping-list entries always hide the optional rows; medicine entries hide only empty
		// ones, and only in edit mode.
		if(medicineStore == MedicineApp.getIntakeTable().shoppingList)
		{
			hideOptionalFields();
		}
		else
		{
			hideEmptyFields();
		}
		BiReporter.sendTiming("fragment_medicine_fragment_create_view", startTime);
		if(savedInstanceState != null)
		{
			restoreState(savedInstanceState);
		}
		return rootView;
	}

	@Override
	public void onClick(final View view)
	{
		// Dispatches by comparing the clicked view with each registered view in turn.
		if(view == rootView.findViewById(R.id.content_medicine_scan_barcode))
		{
			scanBarcode();
		}
		else if(view == rootView.findViewById(R.id.content_medicine_reminders))
		{
			openReminders();
		}
		else if(view == rootView.findViewById(R.id.content_medicine_prescription_button))
		{
			showPrescriptionPicker();
		}
		else if(view == rootView.findViewById(R.id.content_medicine_prescriptions_add))
		{
			addPrescriptions();
		}
		else if(view == rootView.findViewById(R.id.content_medicine_prescriptions_remove))
		{
			removePrescriptions();
		}
		else if(view == rootView.findViewById(R.id.content_medicine_expiration_dates_add))
		{
			pickExpirationDate();
		}
		else if(view == rootView.findViewById(R.id.content_medicine_expiration_dates_remove))
		{
			deleteExpirationDates();
		}
		else if(view == rootView.findViewById(R.id.content_medicine_boxing_last_open_date_container))
		{
			pickDate(lastOpenDateView);
		}
		else if(view == rootView.findViewById(R.id.content_medicine_acquire_date_container))
		{
			pickDate(acquireDateView);
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Host callbacks are unavailable from here on.
		host = null;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		final long startTime = System.nanoTime();
		switch(item.getItemId())
		{
			case R.id.action_medicine_clone:
			{
				EventLogger.logEvent("medicine", "clone");
				// Clone inserts a new record from the current form values; on success the fragment
				// switches to the new id and drops the remote id, so later saves update the copy.
				// fragmentMode stays 1.
				final int id = createMedicine();
				if(id >= 0)
				{
					medicineId = id;
					medicineServerId = null;
					host.onMedicineCloned();
					Snackbar.make(rootView, R.string.message_medicine_cloned, Snackbar.LENGTH_LONG).show();
					BiReporter.sendTiming("fragment_medicine_clone", startTime);
				}
				return true;
			}
			case R.id.action_medicine_search_instruction:
			{
				EventLogger.logEvent("instruction", "search_medicine");
				openInstructionSearch();
				return true;
			}
			case R.id.action_medicine_intake_history:
			{
				openIntakeHistory();
				return true;
			}
			case R.id.action_medicine_move:
			{
				moveMedicine();
				return true;
			}
			case R.id.action_medicine_delete:
			{
				// The record is deleted only on yes and the host is told afterwards; no does
				// nothing.
				new AlertDialog.Builder(getActivity()).setMessage(R.string.message_medicine_delete_question).setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						final long startTime = System.nanoTime();
						medicineStore.deleteOne(kit, medicineId);
						BiReporter.sendTiming("fragment_medicine_delete", startTime);
						host.onMedicineDeleted();
					}
				}).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
					}
				}).create().show();
				return true;
			}
			default:
				break;
		}
		// Items not handled above go to the superclass.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * All fills every field; Reminders refreshes only the reminder count for a stored medicine.
	 */
	private enum RefreshMode
	{
		All, Reminders
	}
}
