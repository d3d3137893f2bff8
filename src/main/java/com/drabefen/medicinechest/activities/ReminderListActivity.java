/*
 * Shows the intake reminders and lets the user narrow them to one medicine chosen in a spinner,
 * open a reminder for editing, create a new one, and delete in bulk either disabled reminders or
 * reminders whose doses name no medicine. A shared-preferences flag decides whether reminders and
 * spinner medicines come from every kit or only from the current kit, and the options menu toggles
 * that flag. populateList rebuilds the adapter from storage each time it runs: on every onStart,
 * on a spinner change, after a bulk delete and after the flag changes. The list's scroll state is
 * captured in onPause and restored once, by the next rebuild.
 */
package com.drabefen.medicinechest.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.core.MedicineApp;
import app.ui.adapter.IntakeReminderAdapter;
import app.ui.adapter.SpinnerItem;
import app.medication.KitItemId;
import app.medication.Medication;
import app.medication.Medicine;
import app.medication.Schedule;
import app.tutorial.TutorialShower;
import app.analytics.AppUtils;
import app.analytics.BiReporter;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.drabefen.medicinechest.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class ReminderListActivity extends AppCompatActivity
{
    /**
     * Item 0 of this spinner carries a null KitItemId, which means no medicine filter; every later
     * item carries a medicine id and its kit id.
     */
    private Spinner medicineSpinner;
    private ListView reminderListView;
    /**
     * Set in onPause and used by the first populateList after it, which then clears it, so later
     * rebuilds in the same session do not jump back to the old position.
     */
    private Parcelable listState;
    /**
     * ArrayAdapter row ids equal positions, so this holds the last position handled. Its initial 0
     * matches the "not set" entry, so the first selection callback for position 0 does not rebuild
     * the list a second time after onStart.
     */
    private long selectedSpinnerId;

    /**
     * With the all-kits flag set, this joins the reminders of every kit in repository order;
     * otherwise it returns only the current kit's reminders. Both bulk deletes also use it, so
     * they act on that whole kit scope and ignore the spinner filter.
     */
    private Schedule[] getReminders()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean showMedicinesFromAllKits = sharedPref.getBoolean(getString(R.string.key_preferences_show_medicines_from_all_kits), false);

        // Example: three kits holding 2, 0 and 1 reminders give one array of 3 reminders.
        if (showMedicinesFromAllKits) {
            Medication[] kits = MedicineApp.getKitRepository().getAll();
            ArrayList<Schedule> result = new ArrayList<>();
            for (Medication kit : kits) {
                Schedule[] reminders = MedicineApp.getReminderTable().getAll(kit);
                for (Schedule reminder : reminders) {
                    result.add(reminder);
                }
            }
            return result.toArray(new Schedule[result.size()]);
        } else {
            return MedicineApp.getReminderTable().getAll(MedicineApp.getCurrentKit());
        }
    }

    /**
     * Returns null while the "not set" entry is selected.
     */
    private KitItemId getSelectedMedicine()
    {
        SpinnerItem spinnerItem = (SpinnerItem)medicineSpinner.getSelectedItem();
        return (KitItemId)spinnerItem.value;
    }

    private void showIntroTips()
    {

    }

    /**
     * A null reminder opens the editor with mode 0, plus the medicine and kit ids when a filter is
     * set. A non-null reminder opens it with mode 1 and the reminder's id, and the medicine
     * argument is then ignored.
     */
    private void openReminderEditor(Schedule reminder, KitItemId medicine)
    {
        Intent intent = new Intent(this, ReminderActivity.class);
        if (reminder == null) {
            intent.putExtra("mode", 0);
            // With no spinner filter, no medicine or kit extra is sent for a new reminder.
            if (medicine != null) {
                intent.putExtra("medicine_id", medicine.itemId);
                intent.putExtra("kit_id", medicine.kitId);
            }
        } else {
            intent.putExtra("mode", 1);
            intent.putExtra("reminder_id", reminder.getId());
            // The kit id sent to the editor comes from getKitId(), the same value the delete
            // handlers pass to getKitById.
            intent.putExtra("kit_id", reminder.getKitId());
        }
        startActivity(intent);
    }

    /**
     * With a medicine filter, this loads the medicine's kit by id and asks the reminder table for
     * that kit's reminders for the medicine's item id; without a filter it uses getReminders. The
     * medicine array given to the adapter always follows the all-kits flag, whatever the filter.
     * The rebuild time is reported together with the reminder count.
     */
    private void populateList()
    {
        long startTime = System.nanoTime();

        Schedule[] reminders;
        KitItemId selectedMedicine = (KitItemId)((SpinnerItem)medicineSpinner.getSelectedItem()).value;
        if (selectedMedicine != null)
        {
            Medication kit = MedicineApp.getKitRepository().getById(selectedMedicine.kitId);
            reminders = MedicineApp.getReminderTable().getForMedicine(kit, selectedMedicine.itemId);
        } else {
            reminders = getReminders();
        }
        Medicine[] medicines = AppUtils.fetchMedicines(isShowingFromAllKits(), MedicineApp.getIntakeTable().medicines);

        IntakeReminderAdapter reminderAdapter = new IntakeReminderAdapter(this, R.layout.item_intake_reminder, reminders, medicines);
        reminderListView.setAdapter(reminderAdapter);
        // The saved scroll state is applied only after the new adapter is set, so it positions the
        // freshly built rows.
        if (listState != null) {
            reminderListView.onRestoreInstanceState(listState);
            listState = null;
        }

        HashMap<String, Object> eventData = new HashMap<>();
        eventData.put("items_count", reminders.length);
        BiReporter.sendTimingWithData("activity_reminder_list", "populate_list", startTime, eventData);
    }

    /**
     * On "yes", every reminder in the getReminders scope whose isActive is false is deleted from
     * its own kit, found by the reminder's kit id, and the list is then rebuilt; "no" does
     * nothing.
     */
    private void confirmRemoveDisabled()
    {
        new AlertDialog.Builder(this)
                .setMessage(R.string.message_reminder_list_remove_disabled_question)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Schedule[] reminders = getReminders();
                        for (Schedule reminder : reminders) {
                            // Example: of 5 reminders in scope, 2 inactive ones lead to 2 deletes
                            // and 3 remain.
                            if (!reminder.isActive()) {
                                Medication kit = MedicineApp.getKitRepository().getById(reminder.getKitId());
                                MedicineApp.getReminderTable().delete(kit, reminder.getId());
                            }
                        }
                        populateList();
                    }
                })
                .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create().show();
    }

    private void confirmRemoveNotLinked()
    {
        new AlertDialog.Builder(this)
                .setMessage(R.string.message_reminder_list_remove_not_linked_question)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Schedule[] reminders = getReminders();
                        // Example: a reminder whose two rules hold doses with item ids null, null
                        // and null is deleted, while a single non-null item id in any dose keeps
                        // it. A reminder with no rules at all is also deleted, because the flag
                        // never turns true.
                        for (Schedule reminder : reminders) {
                            // A reminder is removed when none of its doses refers to a medicine
                            boolean hasLinkedMedicine = false;
                            Schedule.ScheduleRule[] rules = reminder.getRules();
                            for (Schedule.ScheduleRule rule : rules) {
                                for (Schedule.ScheduledDose dose : rule.getDoses()) {
                                    // The |= keeps the flag true once any dose matches, and the
                                    // loops always run to the end.
                                    hasLinkedMedicine |= dose.itemId != null;
                                }
                            }
                            if (!hasLinkedMedicine) {
                                Medication kit = MedicineApp.getKitRepository().getById(reminder.getKitId());
                                MedicineApp.getReminderTable().delete(kit, reminder.getId());
                            }
                        }
                        populateList();
                    }
                })
                .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create().show();
    }

    /**
     * Tapping a row always passes a non-null reminder, so openReminderEditor opens it in edit
     * mode.
     */
    private void setupListView()
    {
        reminderListView = findViewById(R.id.content_reminder_list);
        reminderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Schedule reminder = (Schedule)parent.getItemAtPosition(position);
                openReminderEditor(reminder, getSelectedMedicine());
            }
        });
    }

    /**
     * Builds the spinner from medicines in the all-kits scope: a "not set" entry first, then
     * medicines sorted by name, ignoring case. It runs in onCreate and again when the flag
     * changes, because the set of medicines depends on the flag.
     */
    private void setupSpinner()
    {
        Medicine[] medicines = AppUtils.fetchMedicines(isShowingFromAllKits(), MedicineApp.getIntakeTable().medicines);

        Arrays.sort(medicines, new Comparator<Medicine>() {
            @Override
            public int compare(Medicine m1, Medicine m2) {
                // Comparing lower-cased names puts "aspirin" before "Ibuprofen"; comparing the raw
                // names would put every upper-case initial first.
                return m1.getName().toLowerCase().compareTo(m2.getName().toLowerCase());
            }
        });

        // One extra slot is reserved for the "not set" entry, so medicine i goes into slot i + 1.
        // Example: 3 medicines give 4 spinner items.
        SpinnerItem[] medicineList = new SpinnerItem[medicines.length + 1];
        medicineList[0] = new SpinnerItem(getString(R.string.content_shared_spinner_item_not_set), null);
        for (int i = 0; i < medicines.length; ++i)
        {
            medicineList[i + 1] = new SpinnerItem(
                    medicines[i].getName(), new KitItemId(medicines[i].getId(), medicines[i].getKitId()));
        }

        ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<>(this, R.layout.item_spinner, medicineList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        medicineSpinner.setTag(medicineList);
        medicineSpinner.setAdapter(adapter);
        medicineSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A rebuild happens only when the position really changes, so the same position
                // reported again causes no extra database reads.
                if (selectedSpinnerId != id)
                {
                    selectedSpinnerId = id;
                    populateList();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private boolean isShowingFromAllKits()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPref.getBoolean(getString(R.string.key_preferences_show_medicines_from_all_kits), false);
    }

    @Override
    protected void onCreate(Bundle instance)
    {
        super.onCreate(instance);

        long startTime = System.nanoTime();

        // The app core is initialised before any repository is read, including in setupSpinner
        // below.
        MedicineApp.init(this);

        setContentView(R.layout.activity_reminder_list);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();

        medicineSpinner = findViewById(R.id.content_reminder_list_medicine);
        // The spinner must be filled before an item can be preselected from the intent extras
        // below.
        setupSpinner();
        setupListView();
        // Both extras default to -1 when absent. Example: medicine_id 7 with kit_id 2 preselects
        // that medicine, but a missing or negative value in either one leaves the filter unset.
        int medicineId = intent.getIntExtra("medicine_id", -1);
        int kitId = intent.getIntExtra("kit_id", -1);
        if (medicineId >= 0 && kitId >= 0)
        {
            KitItemId kitItemId = new KitItemId(medicineId, kitId);
            SpinnerItem.selectItem(medicineSpinner, kitItemId);
        }

        if (MedicineApp.getBilling().isPremium()) {
            showIntroTips();
        }

        FloatingActionButton addButton = findViewById(R.id.fab_reminder_list_add);
        addButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // The new reminder is prefilled with the filtered medicine when one is selected.
                openReminderEditor(null, getSelectedMedicine());
            }
        });

        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp));
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        BiReporter.sendTiming("activity_reminder_list_activity_create", startTime);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_reminder_list, menu);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        MenuItem kitFlag = menu.findItem(R.id.action_reminder_list_from_all_kits);
        // The checkbox mirrors the stored flag, which defaults to false.
        kitFlag.setChecked(sharedPref.getBoolean(getString(R.string.key_preferences_show_medicines_from_all_kits), false));

        return true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        int id = menuItem.getItemId();

        if (id == R.id.action_reminder_list_remove_not_linked)
        {
            confirmRemoveNotLinked();
            return true;
        } else if (id == R.id.action_reminder_list_remove_disabled)
        {
            confirmRemoveDisabled();
            return true;
        } else if (id == R.id.action_reminder_list_from_all_kits)
        {
            // The new state is stored with a synchronous commit before setupSpinner and
            // populateList run, because both read the flag back from preferences.
            menuItem.setChecked(!menuItem.isChecked());
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            sharedPref.edit()
                    .putBoolean(getString(R.string.key_preferences_show_medicines_from_all_kits), menuItem.isChecked())
                    .commit();
            // Rebuilding the spinner sets a new adapter. selectedSpinnerId is not reset here.
            setupSpinner();
            populateList();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause()
    {
        // The scroll state must be read before the view is paused, so that the next onStart can
        // restore it.
        listState = reminderListView.onSaveInstanceState();
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        TutorialShower.showReminderListTutorial(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Rebuilding on every start picks up reminders added or changed in ReminderActivity.
        populateList();
    }
}
