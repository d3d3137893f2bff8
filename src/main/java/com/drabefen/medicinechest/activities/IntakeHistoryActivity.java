/*
 * Shows a newest-first list of medicine intakes and lets the user edit, delete, bulk-clear and
 * export them as CSV. Entries come from two sources. With no medicine chosen in the spinner, they
 * are dose records from the dosage table of the current kit, or of all kits, depending on a
 * preference. With a medicine chosen, they are that medicine's own measurements wrapped in
 * synthetic records with id -1. Edits and deletions are applied to dose records and to medicine
 * measurements, matched by name, date and almost-equal dose, and then refreshList rebuilds the
 * adapter. onCreate must set up the spinner and list view before onStart calls refreshList, which
 * reads both.
 */
package com.drabefen.medicinechest.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.core.MedicineApp;
import app.ui.adapter.IntakeHistoryAdapter;
import app.ui.adapter.SpinnerItem;
import app.analytics.AppUtils;
import app.analytics.BiReporter;
import app.analytics.CacheCleanupManager;
import app.analytics.DialogUtils;
import app.analytics.EventLogger;
import app.medication.DoseRecord;
import app.medication.KitItemId;
import app.medication.Measurements;
import app.medication.Medicine;
import app.medication.MedicineBuilder;
import app.medication.Medication;
import drabefen.core.util.Callback;

import com.google.android.material.snackbar.Snackbar;
import com.drabefen.medicinechest.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IntakeHistoryActivity extends AppCompatActivity {

    /**
     * Its first item stands for no medicine and carries a null value; every other item carries a
     * KitItemId, and the current selection decides which source getSortedEntries reads.
     */
    private Spinner medicineSpinner;

    /**
     * Last spinner item id seen by the selection listener. ArrayAdapter ids equal positions, so
     * the initial 0 matches the "not set" item and its first selection does not cause an extra
     * refresh.
     */
    private long selectedItemId;

    private ListView entriesList;

    /**
     * Scroll state captured in onPause and applied once by the next refreshList.
     */
    private Parcelable listState;

    /**
     * With a medicine selected, empties that medicine's measurements and deletes every dose record
     * in its kit with exactly the same name. With nothing selected, deletes each record
     * collectEntries returns and empties the measurements of each medicine findAll returns for
     * that record's kit and name. Ends with a refresh so the list shows the result.
     */
    private void clearHistory() {
        final SpinnerItem selectedItem = (SpinnerItem) medicineSpinner.getSelectedItem();
        final KitItemId itemId = (KitItemId) selectedItem.value;

        if (itemId != null) {
            final Medication kit = MedicineApp.getKitById(
                    itemId.kitId);

            final Medicine item = MedicineApp.getIntakeTable().medicines.getOne(kit, itemId.itemId);
            final MedicineBuilder builder = new MedicineBuilder(item);
            // A copy with an empty measurement list is built and saved, rather than clearing the
            // stored item's list in place.
            builder.setMeasurements(new Measurements(new ArrayList<>()));

            final Medicine updatedItem = builder.build();
            MedicineApp.getIntakeTable().medicines.update(kit, updatedItem);

            // Records are matched by name only, so every dose of this medicine in the kit is
            // removed, whatever its date or amount.
            final List<DoseRecord> intakes = MedicineApp.getDosageTable().getAll(kit);
            for (DoseRecord medicineIntake : intakes) {
                if (medicineIntake.getName().equals(updatedItem.getName())) {
                    MedicineApp.getDosageTable().delete(kit, medicineIntake);
                }
            }
        } else {
            final Collection<IntakeHistoryAdapter.IntakeEntry> entries = collectEntries();
            for (IntakeHistoryAdapter.IntakeEntry entry : entries) {
                MedicineApp.getDosageTable().delete(entry.kit, entry.intake);

                final List<Medicine> updatedItems = MedicineApp.getIntakeTable().medicines.findAll(entry.kit, entry.intake.getName());
                for (Medicine updatedItem : updatedItems) {
                    // Medicines that already have no measurements are skipped, so they are not
                    // written back again.
                    if (updatedItem.getMeasurements().getMeasurements().size() > 0) {
                        final MedicineBuilder builder = new MedicineBuilder(updatedItem);
                        builder.setMeasurements(new Measurements(new ArrayList<>()));

                        final Medicine newUpdatedItem = builder.build();
                        MedicineApp.getIntakeTable().medicines.update(entry.kit, newUpdatedItem);
                    }
                }
            }
        }

        refreshList();
    }

    /**
     * Removes one entry from both stores. For a dose record, the record is deleted and the first
     * same-named medicine holding a matching measurement loses it. For a measurement entry, the
     * dosage delete is still issued with the synthetic record before the measurement is taken from
     * entry.medicine.
     */
    private void removeEntry(IntakeHistoryAdapter.IntakeEntry entry) {
        // Entries built from a medicine's own measurements carry a negative id
        if (entry.intake.getId() >= 0) {
            MedicineApp.getDosageTable().delete(entry.kit, entry.intake);

            final List<Medicine> updatedItems = MedicineApp.getIntakeTable().medicines.findAll(entry.kit, entry.intake.getName());
            for (Medicine updatedItem : updatedItems) {
                // Only exact name matches are used, whatever else findAll returns.
                if (!entry.intake.getName().equals(updatedItem.getName())) {
                    continue;
                }

                // Stops at the first medicine that held a matching measurement, so one record
                // removes at most one measurement.
                if (removeEntryFromMedicine(updatedItem, entry)) {
                    break;
                }
            }
        } else {
            MedicineApp.getDosageTable().delete(entry.kit, entry.intake);

            final Medicine medicine = entry.medicine;
            // Without a medicine there is no measurement list to remove from; the failure is
            // reported, and the dosage delete issued above stays done.
            if (medicine == null) {
                BiReporter.sendError("intake_history", "delete_entry", "medicine is null");
                return;
            }

            removeEntryFromMedicine(medicine, entry);
        }
    }

    /**
     * Removes the first measurement findMatchingEntry returns from the medicine's own list,
     * changing that object in place, then writes the medicine back. Returns false, and writes
     * nothing, when no measurement matches.
     */
    private boolean removeEntryFromMedicine(final Medicine medicine, IntakeHistoryAdapter.IntakeEntry entry) {
        Measurements.Measurement dataEntry = findMatchingEntry(medicine, entry);
        if (dataEntry != null) {
            medicine.getMeasurements().getMeasurements().remove(dataEntry);

            MedicineApp.getIntakeTable().medicines.update(entry.kit, medicine);
            return true;
        }
        return false;
    }

    /**
     * Opens a dialog prefilled with the entry's name, dose and date/time. The date and time
     * pickers both write into one shared Calendar. OK writes the new date and dose to the matching
     * dose records and measurements; Cancel changes nothing.
     */
    private void editEntry(final IntakeHistoryAdapter.IntakeEntry entry) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // Both formats follow the device's locale and 12/24-hour setting, so the labels match what
        // the user sees elsewhere.
        final java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());
        final java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());

        final Calendar calendar = Calendar.getInstance();
        double dose;
        String name;

        // A record entry supplies its own values. A measurement entry (negative id) reads them
        // from the matching measurement of entry.medicine.
        if (entry.intake.getId() >= 0) {
            calendar.setTime(entry.intake.getDate());
            dose = entry.intake.getDose().getAmount();
            name = entry.intake.getName();
        } else {
            final Medicine medicine = entry.medicine;

            Measurements.Measurement dataEntry = findMatchingEntry(medicine, entry);
            // With no measurement matching the entry's date and dose there is nothing to edit, so
            // the dialog is never shown and an indefinite snackbar reports the failure.
            if (dataEntry == null) {
                BiReporter.sendError("intake_history", "edit_entry", "medicine is null");

                Snackbar.make(findViewById(R.id.content_intake_history_entries), R.string.shared_operation_failed, Snackbar.LENGTH_INDEFINITE).show();
                return;
            }

            calendar.setTime(dataEntry.getDate());
            dose = dataEntry.getDosage().getAmount();
            name = entry.medicine.getName();
        }

        final LayoutInflater li = LayoutInflater.from(this);
        final View dialogView = li.inflate(R.layout.dialog_edit_intake_history_entry, null, false);

        final EditText doseText = (EditText) dialogView.findViewById(R.id.dialog_edit_intake_history_entry_dose);
        final TextView dateText = (TextView) dialogView.findViewById(R.id.dialog_edit_intake_history_entry_date);
        final TextView timeText = (TextView) dialogView.findViewById(R.id.dialog_edit_intake_history_entry_time);

        alertDialogBuilder.setMessage(name);

        doseText.setText(String.valueOf(dose));
        dateText.setText(dateFormat.format(calendar.getTime()));
        timeText.setText(timeFormat.format(calendar.getTime()));

        // Whichever picker returns, its whole Date replaces the calendar's value and both labels
        // are reformatted, so OK later reads the latest choice from calendar.
        final Callback<Date> callback = new Callback<Date>() {
            @Override
            public void onResult(Date date) {
                calendar.setTime(date);

                dateText.setText(dateFormat.format(calendar.getTime()));
                timeText.setText(timeFormat.format(calendar.getTime()));
            }
        };

        dateText.setOnClickListener(view ->
                DialogUtils.showDatePicker(
                        calendar.getTime(), IntakeHistoryActivity.this, callback, false, true));

        timeText.setOnClickListener(view ->
                DialogUtils.showTimePicker(calendar.getTime(), IntakeHistoryActivity.this, callback));

        alertDialogBuilder.setView(dialogView);

        alertDialogBuilder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // When parsing yields null, the stored amount is kept below. For example,
                        // a field that parses to null on an entry of 2.5 saves 2.5 with the new
                        // date.
                        Double dose = AppUtils.parseDoubleField(doseText);

                        // Measurements to rewrite, keyed by the medicine that owns each, plus ids
                        // of dose records to rewrite. Both are filled starting from the entry's
                        // own store, and then the other store is searched for the counterpart.
                        Map<Medicine, Measurements.Measurement> dateEntries = new HashMap<>();
                        Collection<Integer> dataIds = new ArrayList<>();
                        // Record entry: its own id, plus measurements in same-named medicines that
                        // share its date and have an almost-equal dose.
                        if (entry.intake.getId() >= 0) {
                            dataIds.add(entry.intake.getId());

                            if (dose == null) {
                                dose = entry.intake.getDose().getAmount();
                            }

                            final List<Medicine> updatedItems = MedicineApp.getIntakeTable()
                                    .medicines.findAll(entry.kit, entry.intake.getName());

                            for (Medicine updatedItem : updatedItems) {
                                if (!entry.intake.getName().equals(updatedItem.getName())) {
                                    continue;
                                }

                                Measurements.Measurement dataEntry = findMatchingEntry(updatedItem, entry);
                                if (dataEntry != null) {
                                    dateEntries.put(updatedItem, dataEntry);
                                }
                            }
                        } else {
                            // Measurement entry: the measurement itself, plus the ids of whatever
                            // dose records findMatching returns for the synthetic record.
                            Measurements.Measurement dataEntry = findMatchingEntry(entry.medicine, entry);

                            dateEntries.put(entry.medicine, dataEntry);

                            if (dose == null) {
                                dose = dataEntry.getDosage().getAmount();
                            }

                            final List<DoseRecord> doseRecords = MedicineApp.getDosageTable().findMatching(entry.kit, entry.intake);
                            for (DoseRecord record : doseRecords) {
                                dataIds.add(record.getId());
                            }
                        }

                        // The dosage form is carried over from the entry unchanged; only the date
                        // and amount are edited.
                        for (Integer dataId : dataIds) {
                            MedicineApp
                                    .getDosageTable()
                                    .update(entry.kit,
                                            dataId,
                                            calendar.getTime(),
                                            dose,
                                            entry.intake.getDose().getForm());
                        }

                        for (Map.Entry<Medicine, Measurements.Measurement> dateEntry : dateEntries.entrySet()) {
                            // The measurement is changed in place, then its owning medicine is
                            // saved so the change persists.
                            dateEntry.getValue().update(calendar.getTime(), dose);

                            MedicineApp.getIntakeTable().medicines.update(entry.kit, dateEntry.getKey());
                        }

                        refreshList();
                    }
                });

        alertDialogBuilder.setNegativeButton(R.string.dialog_cancel, null);

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Export is available only after purchase; otherwise a purchase dialog is shown. The currently
     * shown entries are written to a CSV file, the file is registered with the cache cleanup
     * manager, and it is offered for sharing. Any exception is only reported with the timing; the
     * user gets no message.
     */
    private void exportCsv() {
        if (!MedicineApp.getBilling().isPurchased()) {
            DialogUtils.showPurchaseRequiredDialog(this);
            return;
        }

        final long startedAt = System.nanoTime();

        try {
            EventLogger.logEvent("intake_history", "export_csv");

            final File file = createExportFile();
            CacheCleanupManager.registerCachedPath(file.getAbsolutePath(), IntakeHistoryActivity.this);

            DialogUtils.shareCsvFile(IntakeHistoryActivity.this, file.getAbsolutePath());

            BiReporter.sendTiming("intake_history_export_as_csv", startedAt);
        } catch (Exception ex) {
            BiReporter.sendTimingWithError("intake_history_export_as_csv", "failure", startedAt, ex);
        }
    }

    /**
     * Returns the first measurement whose date equals the entry's exactly and whose amount passes
     * AppUtils.almostEquals, or null. A date differing by one millisecond misses. When two
     * measurements share date and dose, the earlier one in the list wins.
     */
    private Measurements.Measurement findMatchingEntry(Medicine medicine, IntakeHistoryAdapter.IntakeEntry entry) {
        for (final Measurements.Measurement dataEntry : medicine.getMeasurements().getMeasurements()) {
            if (AppUtils.almostEquals(entry.intake.getDose().getAmount(), dataEntry.getDosage().getAmount())
                    && entry.intake.getDate().equals(dataEntry.getDate())) {
                return dataEntry;
            }
        }

        return null;
    }

    /**
     * Entries are built with a null medicine and are left unsorted, kit by kit. The preference
     * picks either every kit in the repository or only the current kit.
     */
    private Collection<IntakeHistoryAdapter.IntakeEntry> collectEntries() {
        final Collection<IntakeHistoryAdapter.IntakeEntry> items = new ArrayList<>();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        if (preferences.getBoolean(getString(R.string.key_preferences_show_medicines_from_all_kits), false)) {
            final Medication[] kits = MedicineApp.getKitRepository().getAll();
            for (final Medication kit : kits) {
                final List<DoseRecord> records = MedicineApp.getDosageTable().getAll(kit);
                for (DoseRecord record : records) {
                    items.add(new IntakeHistoryAdapter.IntakeEntry(kit, record, null));
                }
            }
        } else {
            final Medication kit = MedicineApp.getCurrentKit();
            final List<DoseRecord> records = MedicineApp.getDosageTable().getAll(kit);
            for (DoseRecord record : records) {
                items.add(new IntakeHistoryAdapter.IntakeEntry(kit, record, null));
            }
        }

        return items;
    }

    /**
     * The cast holds because both sources return an ArrayList. The sort runs in place, newest
     * first: an entry with a later date comes before one with an earlier date.
     */
    private List<IntakeHistoryAdapter.IntakeEntry> getSortedEntries() {
        final SpinnerItem selectedItem = (SpinnerItem) medicineSpinner.getSelectedItem();
        final KitItemId itemId = (KitItemId) selectedItem.value;

        final List<IntakeHistoryAdapter.IntakeEntry> entries = (List<IntakeHistoryAdapter.IntakeEntry>)
                ((itemId != null) ? getEntriesForMedicine(itemId.kitId, itemId.itemId) : collectEntries());
        Collections.sort(entries, (a, b) -> b.intake.getDate().compareTo(a.intake.getDate()));

        return entries;
    }

    /**
     * Each measurement gets a synthetic DoseRecord with id -1, which marks it as a measurement
     * entry for removeEntry and editEntry. The entry also keeps the medicine, so those methods can
     * reach the measurement list.
     */
    private Collection<IntakeHistoryAdapter.IntakeEntry> getEntriesForMedicine(int kitId, int medicineId) {
        final ArrayList<IntakeHistoryAdapter.IntakeEntry> entries = new ArrayList<>();

        final Medication kit = MedicineApp.getKitById(kitId);
        final Medicine item = MedicineApp.getIntakeTable().medicines.getOne(kit, medicineId);
        final Measurements measurements = item.getMeasurements();
        for (Measurements.Measurement dataEntry : measurements.getMeasurements()) {
            entries.add(new IntakeHistoryAdapter.IntakeEntry(kit, new DoseRecord(item.getName(), dataEntry.getDate(),
                    dataEntry.getDosage(), -1), item));
        }

        return entries;
    }

    private void setupOptionalFeatures() {
    }

    /**
     * Builds a fresh adapter on every call and stores it on the list's tag, where
     * onContextItemSelected looks up the entry at a menu position. Reports the item count with the
     * timing.
     */
    private void refreshList() {
        final long startedAt = System.nanoTime();

        final List<IntakeHistoryAdapter.IntakeEntry> entries = getSortedEntries();

        final IntakeHistoryAdapter adapter = new IntakeHistoryAdapter(
                this, R.layout.item_intake_history_entry, entries);

        this.entriesList.setAdapter(adapter);
        this.entriesList.setTag(adapter);

        // Cleared after use, so only the first refresh after onPause restores the position; later
        // refreshes, such as after a filter change, do not jump back to it.
        if (this.listState != null) {
            this.entriesList.onRestoreInstanceState(listState);
            this.listState = null;
        }

        final HashMap<String, Object> reportData = new HashMap<>();
        reportData.put("items_count", entries.size());

        BiReporter.sendTimingWithData("activity_intake_history", "populate_list", startedAt, reportData);
    }

    /**
     * Must run before the first refreshList, which uses entriesList.
     */
    private void registerListContextMenu() {
        this.entriesList = findViewById(R.id.content_intake_history_entries);
        registerForContextMenu(this.entriesList);
    }

    /**
     * Loads medicines from the current kit or all kits and sorts them case-insensitively by name,
     * so "ibuprofen" precedes "Paracetamol". Slot 0 is the "not set" item with a null value. Each
     * later slot holds a KitItemId built as (medicine id, kit id).
     */
    private void populateMedicineSpinner() {
        final Medicine[] items = AppUtils.fetchMedicines(this.isShowingAllKits(), MedicineApp.getIntakeTable().medicines);
        Arrays.sort(items, new Comparator<Medicine>() {
            @Override
            public int compare(Medicine a, Medicine b) {
                return a.getName().toLowerCase().compareTo(b.getName().toLowerCase());
            }
        });

        final SpinnerItem[] spinnerItems = new SpinnerItem[items.length + 1];
        spinnerItems[0] = new SpinnerItem<>(getString(R.string.content_shared_spinner_item_not_set), null);

        for(int i = 0; i < items.length; ++i) {
            spinnerItems[i + 1] = new SpinnerItem<>(items[i].getName(), new KitItemId(items[i].getId(), items[i].getKitId()));
        }

        final ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<>(
                this, R.layout.item_spinner, spinnerItems);

        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);

        medicineSpinner.setTag(spinnerItems);
        medicineSpinner.setAdapter(adapter);

        medicineSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // This refreshes only when the selected position differs from the last one seen.
                if (selectedItemId != id) {
                    selectedItemId = id;

                    refreshList();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Reads the same preference key as collectEntries and onCreateOptionsMenu, defaulting to
     * false.
     */
    private boolean isShowingAllKits() {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.key_preferences_show_medicines_from_all_kits), false);
    }

    /**
     * Writes a header row of localized column titles (date, time, name, dose, form), then one row
     * per entry in the same order and filter as the screen. A null date leaves both the date and
     * time cells empty, and a null amount leaves the dose cell empty. Closing the CSVWriter also
     * closes the FileWriter. IOException propagates to exportCsv.
     */
    private File createExportFile()
            throws IOException {

        File exportFile = AppUtils.createExportFile(this, "intake_history", "exported_files");
        FileWriter writer = new FileWriter(exportFile);
        com.opencsv.CSVWriter csvWriter = new com.opencsv.CSVWriter(writer);

        final List<IntakeHistoryAdapter.IntakeEntry> entries = getSortedEntries();

        csvWriter.writeNext(new String[]{getString(R.string.dialog_edit_intake_history_date),
                getString(R.string.dialog_edit_intake_history_time),
                getString(R.string.content_medicine_name_hint),
                getString(R.string.dialog_edit_intake_history_dose),
                getString(R.string.content_medicine_dosage_form_title)});

        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);

        for (int i = 0; i < entries.size(); ++i) {
            IntakeHistoryAdapter.IntakeEntry entry = entries.get(i);

            csvWriter.writeNext(new String[]{
                    entry.intake.getDate() != null ? dateFormat.format(entry.intake.getDate()) : "",
                    entry.intake.getDate() != null ? timeFormat.format(entry.intake.getDate()) : "",
                    entry.intake.getName(),
                    entry.intake.getDose().getAmount() != null ? String.valueOf(entry.intake.getDose().getAmount()) : "",
                    entry.intake.getDose().getForm()
            });
        }

        csvWriter.close();

        return exportFile;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu ids 1 and 2 come from onCreateContextMenu, and the position indexes the adapter
        // that refreshList stored on the list's tag. Delete refreshes at once; edit refreshes only
        // when the dialog's OK runs. True is returned for any id.
        final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final IntakeHistoryAdapter adapter = (IntakeHistoryAdapter) entriesList.getTag();
        final IntakeHistoryAdapter.IntakeEntry entry = adapter.getItem(menuInfo.position);

        switch (item.getItemId()) {
            case 1:
                EventLogger.logEvent("intake_history", "remove_item");

                removeEntry(entry);
                refreshList();
                break;
            case 2:
                EventLogger.logEvent("intake_history", "edit_item");

                editEntry(entry);
                break;
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final long startedAt = System.nanoTime();

        // The app is initialised before any MedicineApp store is read below.
        MedicineApp.init(this);

        setContentView(R.layout.activity_intake_history);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final Intent intent = getIntent();

        medicineSpinner = (Spinner)findViewById(R.id.content_intake_history_medicine);
        // The spinner must be filled before the intent's preselection can find its item.
        populateMedicineSpinner();

        registerListContextMenu();

        int medicineId = intent.getIntExtra("medicine_id", -1);
        int kitId = intent.getIntExtra("kit_id", -1);
        // Both extras must be non-negative to preselect. KitItemId takes (medicine id, kit id),
        // the same order populateMedicineSpinner uses, so the lookup can match. The changed
        // selection later reaches the listener, which refreshes the list.
        if (medicineId >= 0 && kitId >= 0) {
            SpinnerItem.selectItem(medicineSpinner, new KitItemId(medicineId, kitId));
        }

        if (MedicineApp.getBilling().isDebug()) {
            setupOptionalFeatures();
        }

        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        BiReporter.sendTiming("activity_intake_history_activity_create", startedAt);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        if (view.getId() == R.id.content_intake_history_entries) {
            // Group and item ids are equal. Edit is added first, so it is listed above delete.
            menu.add(2, 2, 0, getString(R.string.dialog_edit));
            menu.add(1, 1, 0, getString(R.string.context_menu_intake_history_delete_entry));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_intake_history, menu);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        final MenuItem menuItem = menu.findItem(R.id.action_intake_history_from_all_kits);
        // The checkbox mirrors the stored preference each time the menu is built.
        menuItem.setChecked(preferences.getBoolean(getString(R.string.key_preferences_show_medicines_from_all_kits), false));

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_intake_history_clean_up) {
            // Clean-up runs only after confirmation; cancel does nothing.
            new AlertDialog.Builder(IntakeHistoryActivity.this)
                    .setMessage(R.string.message_history_intake_clean_up)
                    .setPositiveButton(R.string.dialog_continue, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            EventLogger.logEvent("intake_history", "delete_all");

                            clearHistory();
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    })
                    .create()
                    .show();

            return true;
        } else if (id == R.id.action_intake_history_from_all_kits) {
            // The check is flipped and then persisted. commit writes before returning, and the
            // spinner and list are then rebuilt from the new setting.
            item.setChecked(!item.isChecked());

            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                    .putBoolean(getString(R.string.key_preferences_show_medicines_from_all_kits), item.isChecked())
                    .commit();

            populateMedicineSpinner();
            refreshList();
            return true;
        } else if (id == R.id.action_intake_history_export) {
            exportCsv();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saved here and applied by the refreshList in onStart when the user returns.
        this.listState = this.entriesList.onSaveInstanceState();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so changes made while the screen was hidden show up, and the scroll
        // state saved in onPause is applied.
        this.refreshList();
    }
}
