/*
 * Medicines are read from the intake table through AppUtils.fetchMedicines and wrapped in a
 * MedicineAdapter, which is stored both as the list's adapter and as its tag. The other methods
 * read the adapter back from that tag to sort, filter, export or act on a row. Every change to
 * stored data, whether from the context menu, a dialog, a sync or a fragment callback, ends in
 * reloadMedicines, which saves the scroll position, rebuilds the adapter and recounts the drawer
 * statistics; onStart also runs it, so the list is first filled after onCreate has read the intent
 * overrides. Sort order and the all-kits filter each come from an intent override when one is set,
 * otherwise from default shared preferences. onCreateOptionsMenu must run before setupSearch,
 * because the search view is taken from the stored options menu.
 */
package com.drabefen.medicinechest.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import drabefen.core.util.Callback;

import app.core.MedicineApp;
import app.ui.adapter.MedicineAdapter;
import app.analytics.AppUtils;
import app.analytics.BiReporter;
import app.analytics.CacheCleanupManager;
import app.analytics.DialogUtils;
import app.analytics.EventLogger;
import app.medication.Dose;
import app.medication.Medication;
import app.medication.Medicine;
import app.medication.MedicineBuilder;
import app.recognition.PatternVoter;
import app.tutorial.TutorialShower;
import app.instruction.ui.MedicineFragment;
import app.instruction.ui.Refreshable;
import app.instruction.ui.MedicineFragmentContainer;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.drabefen.medicinechest.R;
import com.drabefen.medicinechest.activities.preferences.SettingsActivity;
import com.drabefen.medicinechest.clients.ReleaseNotesDialog;
import com.drabefen.medicinechest.notifications.FeedbackNotifier;
import com.drabefen.medicinechest.notifications.MedicineNotificationManager;
import com.drabefen.medicinechest.notifications.ReminderNotificationManager;
import com.drabefen.polli.network.PolliClient;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Main screen listing medicines from the current kit, or from all kits, with search, sort, a
 * per-item context menu and drawer counters. In layouts with a fragment container it also hosts a
 * side medicine fragment. The MedicineFragmentContainer callbacks reload the list.
 */
public class MainActivity extends AppCompatActivity
    implements
        MedicineFragmentContainer
{
    /**
     * Static, so it is shared by every instance in the process: only the first onCreate after the
     * process starts shows a tip and cleans the cache, and later recreations skip both.
     */
    private static boolean firstLaunch = true;
    /**
     * Package-private so PackageCountCallback can anchor its snackbar here. Its tag holds the
     * current MedicineAdapter, and most methods read the adapter from there.
     */
    ListView medicinesList;
    private SearchView searchView;
    /**
     * Stays null until onCreateOptionsMenu runs. updateSortMenuTitle returns early while it is
     * null, and setupSearch dereferences it.
     */
    private Menu optionsMenu;
    /**
     * Written by reloadMedicines and onPause, then consumed once and cleared by
     * populateMedicinesList, so a stored position is restored at most once.
     */
    private Parcelable savedListState;
    /**
     * Set in onCreate and used only for the refill dialog's expiration text; buildCsvFile makes
     * its own local formatter.
     */
    private DateFormat dateFormat;
    /**
     * A value of -1 means the stored preference decides. A value of 0 or more comes from the
     * "sort_order" intent extra and stays in force until saveSortOrder resets it.
     */
    private int sortOrderOverride = -1;
    /**
     * Null means the preference decides. It is set from the "all_kits" intent extra and cleared
     * when the user toggles the menu item.
     */
    private Boolean allKitsOverride = null;

    /**
     * Pre-checks the radio button that matches the effective sort order, which may be the intent
     * override. If the value matches no SortOrder ordinal, no button is checked. Set passes the
     * dialog to saveSortOrder, and Cancel does nothing.
     */
    private void showSortDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View sortView = inflater.inflate(R.layout.content_sort, null);

        // check selected sort order
        int sortOrder = getSortOrder();
        // Example: a stored value of 3 is ExpirationDate.ordinal(), so
        // content_sort_expiration_date starts checked.
        if (sortOrder == MainActivity.SortOrder.Name.ordinal())
            ((RadioButton)sortView.findViewById(R.id.content_sort_name)).setChecked(true);
        else if (sortOrder == MainActivity.SortOrder.Category.ordinal())
            ((RadioButton)sortView.findViewById(R.id.content_sort_category)).setChecked(true);
        else if (sortOrder == MainActivity.SortOrder.CreationDate.ordinal())
            ((RadioButton)sortView.findViewById(R.id.content_sort_creation_date)).setChecked(true);
        else if (sortOrder == MainActivity.SortOrder.ExpirationDate.ordinal())
            ((RadioButton)sortView.findViewById(R.id.content_sort_expiration_date)).setChecked(true);
        else if (sortOrder == MainActivity.SortOrder.MedicineAmount.ordinal())
            ((RadioButton)sortView.findViewById(R.id.content_sort_amount)).setChecked(true);
        else if (sortOrder == MainActivity.SortOrder.Storage.ordinal())
            ((RadioButton)sortView.findViewById(R.id.content_sort_storage)).setChecked(true);

        new AlertDialog.Builder(this)
                .setView(sortView)
                .setPositiveButton(R.string.dialog_set, (dialog, which) -> saveSortOrder((AlertDialog)dialog))
                .setNegativeButton(R.string.dialog_cancel, (dialog, which) -> {})
                .create()
                .show();
    }

    /**
     * Rebuilds the list from storage. It fetches medicines for the current kit or for all kits,
     * installs a new adapter, re-applies any active search and the sort order, restores a saved
     * scroll position, switches the empty view and reports timing with the item count.
     */
    private void populateMedicinesList() {
        long methodStartTime = System.nanoTime();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Medicine[] medicines;
        // Any Throwable from the fetch is caught. The screen then continues with zero items,
        // reports "db_corruption" and shows the corrupted-database dialog.
        try {
            medicines = AppUtils.fetchMedicines(isShowingAllKits(),
                    MedicineApp.getIntakeTable().medicines);
        }
        catch (Throwable e) {
            medicines = new Medicine[0];
            BiReporter.sendErrorWithThrowable("activity_main_populate_medicines_list", "db_corruption", e);
            DialogUtils.showMessageDialog(this, getString(R.string.shared_database_corrupted));
        }
        MedicineAdapter adapter = new MedicineAdapter(this, R.layout.item_medicine, medicines);
        // set new attached adapter to listener
        preferences.registerOnSharedPreferenceChangeListener(adapter);
        // Null on the first call, so the search check below is false at that point even if the
        // search view already holds text.
        MedicineAdapter oldAdapter = (MedicineAdapter)medicinesList.getTag();
        if (oldAdapter != null)
            // unregister previous attached adapter from listener
            preferences.unregisterOnSharedPreferenceChangeListener(oldAdapter);

        // check if adapter is changing and we are during search
        boolean isSearchActive = oldAdapter != null && searchView != null && !"".equals(searchView.getQuery().toString());
        // replace adapter in the list
        medicinesList.setAdapter(adapter);
        // The tag is the reference that applySortOrder, the context menu, the search listener and
        // the remove-ended/expired actions read, so it must always point at the installed adapter.
        medicinesList.setTag(adapter);
        // Filtering completes in a callback, so the sort runs only after the filtered set exists;
        // sorting first would act on rows about to be replaced.
        if (isSearchActive)
            // apply sort order after medicines are filtered out
            adapter.getFilter().filter(searchView.getQuery(), count -> applySortOrder());
        else {
            // apply sort order before there are no filters and we don't have to wait until them
            applySortOrder();
        }
        // restore list state if needed
        if (savedListState != null) {
            // Restored after setAdapter so the saved position applies to the new rows.
            medicinesList.onRestoreInstanceState(savedListState);
            // reset optional scroll position
            savedListState = null;
        }
        // Uses the fetched count, not the filtered count, so a search with no hits still shows the
        // list view rather than the empty text.
        updateEmptyState(medicines.length);
        HashMap<String, Object> timingData = new HashMap<>();
        timingData.put("items_count", medicines.length);
        BiReporter.sendTimingWithData(
                "activity_main",
                "populate_medicines_list",
                methodStartTime,
                timingData);
    }

    /**
     * Refill dialog. On OK, the entered amount is added to the package count, with a null count
     * treated as 0, and a newly picked expiration date may be added. Then the medicine is saved to
     * the given kit, a snackbar confirms, and the list reloads. Example: a count of 2 and an entry
     * of 3 store 5, and the message shows 3 and 5.
     */
    private void showRefillDialog(final Medication medication, final Medicine medicine) {
        final AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View refillView = inflater.inflate(R.layout.dialog_refill, null);
        final TextView expirationView = refillView.findViewById(R.id.dialog_refill_expiration_date);
        final EditText amountField = refillView.findViewById(R.id.dialog_refill_package_amount);
        // The view's tag, not its text, carries the Date that the OK handler reads back.
        setExpirationDateText(expirationView, medicine.getExpiryDate());
        // The picker rewrites both the text and the tag, so the OK handler sees the user's latest
        // choice.
        expirationView.setOnClickListener(view -> pickExpirationDate(expirationView));
        dlg.setView(refillView);
        dlg.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
            int packageCount = medicine.getPackageCount() == null ? 0 : medicine.getPackageCount();
            Date oldExpirationDate = medicine.getExpiryDate();
            // An empty field counts as 0, so OK with no amount leaves the count unchanged and can
            // still add a date.
            int amount = Integer.parseInt("".equals(amountField.getText().toString()) ? "0" : amountField.getText().toString());
            Date newExpirationDate = (Date) expirationView.getTag();
            packageCount += amount;
            MedicineBuilder medicineBuilder = new MedicineBuilder(medicine)
                                                        .setPackageCount(packageCount);
            // A date is appended only when the picked value is non-null and differs in value from
            // the current expiry date. Existing dates are kept, so a refill adds a batch date
            // rather than replacing one.
            if (oldExpirationDate != newExpirationDate) {
                //noinspection ConstantConditions
                if (newExpirationDate != null && !newExpirationDate.equals(oldExpirationDate)) {
                    ArrayList<Date> dates = medicine.getDates();
                    dates.add(newExpirationDate);
                    medicineBuilder.setDates(dates);
                }
            }
            // The update is keyed by the kit passed in, which onContextItemSelected resolves with
            // getKitOf for the tapped medicine.
            MedicineApp.getIntakeTable().medicines.update(medication, medicineBuilder.build());
            Snackbar.make(
                    medicinesList,
                    getString(R.string.message_medicine_refilled, medicine.getName(), amount, packageCount),
                    Snackbar.LENGTH_LONG).show();
            reloadMedicines();
        });
        dlg.setNegativeButton(R.string.dialog_cancel, null);
        dlg.create().show();
    }

    /**
     * Captures the scroll position before rebuilding so populateMedicinesList can restore it, then
     * refreshes the drawer counters, which can change with any edit.
     */
    private void reloadMedicines() {
        savedListState = medicinesList.onSaveInstanceState();
        populateMedicinesList();
        updateNavigationStats();
    }

    /**
     * Deletes every medicine in the current adapter whose balance text equals the "ended" resource
     * string. It works only as long as describeBalance returns exactly that string for an empty
     * balance.
     */
    private void removeEndedMedicines() {
        ArrayList<Medicine> medicinesToRemove = new ArrayList<>();  // medicines with zero remained packages
        Medicine[] medicines = ((MedicineAdapter)medicinesList.getTag()).getMedicines();
        for(int i = 0; i < medicines.length; i++) {
            String balance = AppUtils.describeBalance(medicines[i], this);
            if (getString(R.string.content_medicine_balance_ended).equals(balance))
                medicinesToRemove.add(medicines[i]);
        }
        // remove ended medicines from local storage
        for (Medicine medicine: medicinesToRemove)
            MedicineApp.getIntakeTable().medicines.deleteOne(
                    MedicineApp.getKitRepository().getById(medicine.getKitId()),
                    medicine.getId());
    }

    /**
     * Looks only at medicines whose expiry date is before now. From each one it drops every date
     * that has passed, deletes the medicine if no dates remain and otherwise saves it with the
     * remaining dates. Example: one date last month and one next year leaves only next year's
     * date, and the medicine is updated rather than removed.
     */
    private void removeExpiredMedicines() {
        ArrayList<Medicine> medicinesToRemove = new ArrayList<>();  // medicines with all batches expired
        ArrayList<Medicine> medicinesToUpdate = new ArrayList<>();  // medicines with remaining non-expired batches
        Medicine[] medicines = ((MedicineAdapter)medicinesList.getTag()).getMedicines();
        Date now = new Date();
        for(int i = 0; i < medicines.length; i++) {
            if (medicines[i].getExpiryDate() != null && medicines[i].getExpiryDate().before(now)) {
                // if last medicine batch has been expired medicine should be removed completely
                ArrayList<Date> datesList = medicines[i].getDates();
                // Expired dates are gathered first and removed afterwards, because removing from
                // datesList while iterating it would throw ConcurrentModificationException.
                ArrayList<Date> expiredDates = new ArrayList<>();
                for (Date d: datesList)
                    if (d.before(now))
                        expiredDates.add(d);
                for (Date d: expiredDates)
                    datesList.remove(d);
                // An empty list means every batch has expired, so the whole medicine goes.
                if (datesList.isEmpty())
                    medicinesToRemove.add(medicines[i]);
                else
                    medicinesToUpdate.add(
                        new MedicineBuilder(medicines[i])
                                .setDates(datesList)
                                .build());
            }
        }
        // remove expired medicines from local storage
        for (Medicine medicine: medicinesToRemove)
            MedicineApp.getIntakeTable().medicines.deleteOne(
                    MedicineApp.getKitRepository().getById(medicine.getKitId()),
                    medicine.getId());

        // keep only the non-expired batches of the remaining medicines
        for (Medicine medicine: medicinesToUpdate)
            MedicineApp.getIntakeTable().medicines.update(
                    MedicineApp.getKitRepository().getById(medicine.getKitId()),
                    medicine);
    }

    /**
     * Subtracts one package and saves. It unboxes getPackageCount, so the count must be non-null;
     * onCreateContextMenu disables the item that leads here when the count is null or not
     * positive.
     */
    private void reduceMedicineCount(final Medication medication, final Medicine medicine) {
        MedicineBuilder medicineBuilder = new MedicineBuilder(medicine)
                .setPackageCount(medicine.getPackageCount() - 1);
        Medicine updatedMedicine = medicineBuilder.build();
        MedicineApp.getIntakeTable().medicines.update(medication, updatedMedicine);
        reloadMedicines();
    }

    /**
     * Runs on every onCreate. The helpers' names mean each decides whether scheduling is actually
     * needed.
     */
    private void scheduleNotifications() {
        MedicineNotificationManager.scheduleIfNeeded(this);
        ReminderNotificationManager.rescheduleIfNotDone(this);
    }

    /**
     * Keeps the Date, which may be null, in the view's tag as the value that the refill dialog and
     * the date picker read. The text is only for display, using the placeholder string when there
     * is no date.
     */
    private void setExpirationDateText(TextView expirationView, Date expirationDate) {
        if (expirationDate == null)
            expirationView.setText(R.string.content_shared_date_empty);
        else
            expirationView.setText(dateFormat.format(expirationDate));
        expirationView.setTag(expirationDate);
    }

    /**
     * A tap goes to onMedicineItemClick. registerForContextMenu makes a long press call
     * onCreateContextMenu with this list as the view.
     */
    private void setupMedicinesList() {
        medicinesList = findViewById(R.id.content_main_medicines);
        medicinesList.setOnItemClickListener((adapterView, view, position, l) -> onMedicineItemClick(adapterView, position));
        registerForContextMenu(medicinesList);
    }

    /**
     * Runs on every options-menu creation, and onResume invalidates the menu, so a new SearchView
     * replaces the old one each time. The previous query is carried over so an active search
     * survives the rebuild.
     */
    private void setupSearch() {
        long methodStartTime = System.nanoTime();
        SearchView previousSearch = searchView;
        searchView = (SearchView)androidx.core.view.MenuItemCompat.getActionView(optionsMenu.findItem(R.id.action_main_search));
        searchView.setQueryHint(getString(R.string.action_main_search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                onQueryTextChange(s);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // The adapter is read from the tag on every keystroke because
                // populateMedicinesList swaps it during reloads.
                MedicineAdapter adapter = (MedicineAdapter)medicinesList.getTag();
                // execute filtering with sort order after done
                adapter.getFilter().filter(s, count -> applySortOrder());
                return true;
            }
        });
        // setQuery with submit set to true calls the listener again, so the carried-over query is
        // re-applied to the current adapter.
        if (previousSearch != null && previousSearch.getQuery() != null && !previousSearch.getQuery().toString().equals("")) {
            searchView.setIconified(false);
            searchView.setQuery(previousSearch.getQuery(), true);
        }
        TutorialShower.showMainTutorial(this, searchView);
        BiReporter.sendTiming("activity_main_setup_search", methodStartTime);
    }

    /**
     * The intent override wins over the preference, and the preference defaults to false, which
     * means current kit only.
     */
    private boolean isShowingAllKits() {
        if (allKitsOverride != null)
            return allKitsOverride;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getBoolean(getString(R.string.key_preferences_show_medicines_from_all_kits), false);
    }

    /**
     * Rotates through the tips in order, skipping dismissed ones, and shows the next one in a
     * snackbar. The last shown index is stored as an int and the dismissed indices as a JSON array
     * in default preferences. A JSONException from reading that array propagates to onCreate.
     */
    private void showTips() throws JSONException {
        long methodStartTime = System.nanoTime();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (!MedicineApp.getSettings().isTipsEnabled())
            return;
        HashMap<String, Object> timingData = new HashMap<>();
        // With the default of 0, the pre-increment below makes the first tip ever shown index 1,
        // not 0.
        int lastShownTip = preferences.getInt(getString(R.string.key_cache_tips_last_shown), 0);
        final int[] tips = {
                R.string.tips_open_context_menu,
                R.string.tips_consume_medicine,
                R.string.tips_send_feedback,
                R.string.tips_in_app_purchases,
                R.string.tips_medicine_database,
                R.string.tips_backup_prescription_images,
                R.string.tips_shared_prescription,
                R.string.tips_custom_medicine_name,
                R.string.tips_sync_trial_period,
                R.string.tips_additional_kit,
                R.string.tips_export_as_csv
        };
        // Malformed stored JSON makes the JSONArray constructor throw, which ends the method
        // before anything is shown.
        final String tipsKey = getString(R.string.key_cache_tips_dismissed);
        String dismissedTipsJson = preferences.getString(tipsKey, "[]");
        final JSONArray dismissedTips = new JSONArray(dismissedTipsJson);
        final HashSet<Integer> dismissedTipsIndices = new HashSet<>();
        for(int i = 0; i < dismissedTips.length(); i++)
            dismissedTipsIndices.add(dismissedTips.getInt(i));
        // no need to display tips anymore
        if (dismissedTipsIndices.size() == tips.length)
            return;
        // Counts passes through the loop. The guard below stops after more than tips.length
        // attempts without finding an undismissed index, reports the dismissed list and returns
        // without showing a tip.
        int step = 0;
        do {
            // get next tip
            int tip = ++lastShownTip % tips.length;
            if (step++ > tips.length) {
                String jsonData = "";
                // Joins the dismissed indices with commas, leaving a trailing comma, for the error
                // report.
                for(int i = 0; i < dismissedTips.length(); i++)
                    jsonData += dismissedTips.getInt(i) + ",";
                timingData.put("dismissed_tips", jsonData);
                BiReporter.sendErrorWithData("bug", "dismissed_tips", timingData);
                return;
            }
            // if the tip is not dismissed then display it
            if (!dismissedTipsIndices.contains(tip)) {
                // The shown index is saved synchronously before display, so the next launch moves
                // on to the following tip even if this one is never dismissed.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt(getString(R.string.key_cache_tips_last_shown), tip);
                editor.commit();
                // The duration is 10000 ms, which is longer than the standard snackbar lengths.
                Snackbar tipsMessage = Snackbar.make(medicinesList, tips[tip], 10000);
                // Dismissal adds the index to the in-memory set and rewrites the whole JSON array
                // through the same editor. Once every index is stored, the early return above
                // stops tips entirely.
                tipsMessage.setAction(R.string.tips_dismiss_button_title, view -> {
                    dismissedTipsIndices.add(tip);
                    JSONArray newDismissedTips = new JSONArray();
                    for (int i: dismissedTipsIndices)
                        newDismissedTips.put(i);
                    editor.putString(tipsKey, newDismissedTips.toString());
                    editor.commit();
                });
                // Tips can run longer than a default snackbar shows, hence the larger line limit
                // below.
                TextView snackText = tipsMessage.getView().findViewById(R.id.snackbar_text);
                // allow more lines to fit the whole tip
                snackText.setMaxLines(6);
                tipsMessage.show();
                timingData.put("displayed", true);
                BiReporter.sendTimingWithData(
                        "activity_main",
                        "show_tips",
                        methodStartTime,
                        timingData);
                return;
            }
        } while(true);
    }

    /**
     * Puts the current sort criterion into the sort item's title. It does nothing before the menu
     * exists or when the value matches no SortOrder ordinal.
     */
    private void updateSortMenuTitle(int sortOrder) {
        if (optionsMenu == null)
            return;
        MenuItem sortMenuItem = optionsMenu.findItem(R.id.action_main_sort);
        if (sortOrder == SortOrder.Name.ordinal())
            sortMenuItem.setTitle(getString(R.string.action_main_sort_title, getString(R.string.action_main_sort_by_name)));
        else if (sortOrder == SortOrder.Category.ordinal())
            sortMenuItem.setTitle(getString(R.string.action_main_sort_title, getString(R.string.action_main_sort_by_category)));
        else if (sortOrder == SortOrder.CreationDate.ordinal())
            sortMenuItem.setTitle(getString(R.string.action_main_sort_title, getString(R.string.action_main_sort_by_creation_date)));
        else if (sortOrder == SortOrder.ExpirationDate.ordinal())
            sortMenuItem.setTitle(getString(R.string.action_main_sort_title, getString(R.string.action_main_sort_by_expiration_date)));
        else if (sortOrder == SortOrder.MedicineAmount.ordinal())
            sortMenuItem.setTitle(getString(R.string.action_main_sort_title, getString(R.string.action_main_sort_by_amount)));
        else if (sortOrder == SortOrder.Storage.ordinal())
            sortMenuItem.setTitle(getString(R.string.action_main_sort_title, getString(R.string.action_main_sort_by_storage)));
    }

    /**
     * Writes a header row and then one row per adapter position, so the file follows the list's
     * current content and order. Dates are space-joined with a trailing space, null numeric or
     * date fields become empty strings, and the prescription flag becomes the localized yes or no.
     * Closing the CSVWriter closes the FileWriter under it.
     */
    private File buildCsvFile() throws IOException {
        File exportedMedicinesFile = AppUtils.createExportFile(this, "medicines", "exported_files");
        FileWriter outputStream = new FileWriter(exportedMedicinesFile);
        com.opencsv.CSVWriter csvWriter = new com.opencsv.CSVWriter(outputStream);
        // getAdapter returns the same object that populateMedicinesList stores in the tag.
        MedicineAdapter adapter = (MedicineAdapter)medicinesList.getAdapter();
        csvWriter.writeNext(new String[] {
                getString(R.string.content_medicine_name_hint),
                getString(R.string.content_medicine_category_title),
                getString(R.string.content_medicine_active_drug_substance_title),
                getString(R.string.content_medicine_dosage_form_title),
                getString(R.string.content_medicine_expiration_title),
                getString(R.string.content_medicine_boxing_size),
                getString(R.string.content_medicine_boxing_count),
                getString(R.string.content_medicine_balance),
                getString(R.string.content_medicine_dosage),
                getString(R.string.content_medicine_storage_temperature_title),
                getString(R.string.content_medicine_storage_title),
                getString(R.string.content_medicine_manufacturer_title),
                getString(R.string.content_medicine_acquire_date_title),
                getString(R.string.content_medicine_acquire_price_title),
                getString(R.string.content_medicine_acquire_place_title),
                getString(R.string.content_medicine_notes_hint),
                getString(R.string.content_medicine_prescription_required_title)
        });
        // This local formatter shadows the field of the same name. Both come from the same system
        // call, so they format dates identically.
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
        String yesAnswer = getString(R.string.dialog_yes);
        String noAnswer = getString(R.string.dialog_no);
        for (int i = 0; i < adapter.getCount(); i++) {
            Medicine medicine = (Medicine)adapter.getItem(i);
            String formattedDates = "";
            for (Date date: medicine.getDates())
                formattedDates += dateFormat.format(date) + " ";
            csvWriter.writeNext(new String[] {
                    medicine.getName(),
                    medicine.getDescription(),
                    medicine.getActiveSubstance(),
                    medicine.getNote(),
                    formattedDates,
                    medicine.getWeight() != null ? String.valueOf(medicine.getWeight()) : "",
                    medicine.getPackageCount() != null ? String.valueOf(medicine.getPackageCount()) : "",
                    medicine.getVolume() != null ? String.valueOf(medicine.getVolume()) : "",
                    medicine.getDosage().getAmount() != null ? String.valueOf(medicine.getDosage().getAmount()) : "",
                    medicine.getMinTemperature() != null ? String.valueOf(medicine.getMinTemperature()) : "",
                    medicine.getStorage() != null ? medicine.getStorage().toString() : "",
                    medicine.getManufacturer(),
                    medicine.getPurchaseDate() != null ? dateFormat.format(medicine.getPurchaseDate()) : "",
                    medicine.getPrice() != null ? String.valueOf(medicine.getPrice()) : "",
                    medicine.getLotNumber(),
                    medicine.getLocation(),
                    medicine.isPrescriptionRequired() ? yesAnswer : noAnswer
            });
        }
        csvWriter.close();
        return exportedMedicinesFile;
    }

    /**
     * Stores the ordinal of the checked radio button with a synchronous commit, then drops the
     * intent override so the stored choice takes effect and re-sorts. If no button is checked,
     * nothing is written, but the override is still cleared.
     */
    private void saveSortOrder(AlertDialog dialog) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        //noinspection ConstantConditions
        if (((RadioButton)dialog.findViewById(R.id.content_sort_name)).isChecked()) {
            editor.putInt(getString(R.string.key_preferences_sort_medicines_by), MainActivity.SortOrder.Name.ordinal());
        }
        else if (((RadioButton)dialog.findViewById(R.id.content_sort_category)).isChecked()) {
            editor.putInt(getString(R.string.key_preferences_sort_medicines_by), MainActivity.SortOrder.Category.ordinal());
        }
        else if (((RadioButton)dialog.findViewById(R.id.content_sort_creation_date)).isChecked()) {
            editor.putInt(getString(R.string.key_preferences_sort_medicines_by), MainActivity.SortOrder.CreationDate.ordinal());
        }
        else if (((RadioButton)dialog.findViewById(R.id.content_sort_expiration_date)).isChecked()) {
            editor.putInt(getString(R.string.key_preferences_sort_medicines_by), MainActivity.SortOrder.ExpirationDate.ordinal());
        }
        else if (((RadioButton)dialog.findViewById(R.id.content_sort_amount)).isChecked()) {
            editor.putInt(getString(R.string.key_preferences_sort_medicines_by), MainActivity.SortOrder.MedicineAmount.ordinal());
        }
        else if (((RadioButton)dialog.findViewById(R.id.content_sort_storage)).isChecked()) {
            editor.putInt(getString(R.string.key_preferences_sort_medicines_by), MainActivity.SortOrder.Storage.ordinal());
        }
        editor.commit();
        sortOrderOverride = -1;
        applySortOrder();
    }

    /**
     * Sorts the adapter in the tag by the effective order. CreationDate maps to sortByPosition and
     * MedicineAmount to sortByUrgency. It then updates the menu title and reports the item count
     * and order.
     */
    private void applySortOrder() {
        long methodStartTime = System.nanoTime();
        int sortOrder = getSortOrder();
        if (sortOrder == SortOrder.Name.ordinal())
            ((MedicineAdapter)medicinesList.getTag()).sortByName();
        else if (sortOrder == SortOrder.Category.ordinal())
            ((MedicineAdapter)medicinesList.getTag()).sortByCategory();
        else if (sortOrder == SortOrder.CreationDate.ordinal())
            ((MedicineAdapter)medicinesList.getTag()).sortByPosition();
        else if (sortOrder == SortOrder.ExpirationDate.ordinal())
            ((MedicineAdapter)medicinesList.getTag()).sortByExpiration();
        else if (sortOrder == SortOrder.MedicineAmount.ordinal())
            ((MedicineAdapter)medicinesList.getTag()).sortByUrgency();
        else if (sortOrder == SortOrder.Storage.ordinal())
            ((MedicineAdapter)medicinesList.getTag()).sortByStorage();
        updateSortMenuTitle(sortOrder);
        HashMap<String, Object> timingData = new HashMap<>();
        timingData.put("items_count", medicinesList.getCount());
        timingData.put("sort_order", sortOrder);
        BiReporter.sendTimingWithData(
                "activity_main",
                "apply_sort",
                methodStartTime,
                timingData);
    }

    /**
     * Builds the shopping-list entry. It keeps id, kit id, name, description, note, dosage,
     * prescription data, location, active substance, minimum temperature, notification settings,
     * remaining count and shelf life, and sets the given package count. Fields passed as null, and
     * the empty date list, are not carried into the copy. It is package-private so
     * PackageCountCallback can use it.
     */
    final Medicine copyMedicineWithCount(Medicine medicine, int packageCount) {
        return new Medicine(medicine.getId(),
                        medicine.getKitId(),
                        null,
                        medicine.getName(),
                        medicine.getDescription(),
                        new ArrayList<>(),
                        medicine.getNote(),
                        null,
                        null,
                        packageCount,
                        null,
                        medicine.getDosage(),
                        medicine.isPrescriptionRequired(),
                        medicine.getPrescriptionIds(),
                        medicine.getLocation(),
                        medicine.getActiveSubstance(),
                        medicine.getMinTemperature(),
                        null,
                        null,
                        null,
                        null,
                        medicine.isNotifiable(),
                        medicine.getRemainingCount(),
                        medicine.getShelfLifeDays(),
                        medicine.isAmountNotification(),
                        null,
                        null);
    }

    /**
     * Does nothing unless a side fragment exists, which happens only in layouts with a container.
     * Otherwise it swaps in a new newInstanceForSource(0) instance, so the pane stops showing a
     * medicine that was just deleted, moved or removed.
     */
    private void replaceMedicineFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag("medicine_fragment") == null)
            return;
        FragmentTransaction transaction = fragmentManager
                .beginTransaction();
        transaction.replace(R.id.content_main_fragment_container, MedicineFragment.newInstanceForSource(0), "medicine_fragment");
        transaction.commit();
    }

    /**
     * Records the dose through AppUtils.logDose and reloads the list. It then reads the medicine
     * back from storage so the snackbar shows the balance after the dose. The message changes when
     * an entry with the same name is already in that kit's shopping list.
     */
    private void consumeMedicine(final Medicine medicine, final Dose dose) {
        Medication source = MedicineApp.getKitOf(medicine);
        AppUtils.logDose(source, medicine, dose);
        // show changes on the screen
        reloadMedicines();
        Medicine updatedMedicine = MedicineApp.getIntakeTable().medicines.getOne(source, medicine.getId());
        boolean isInShoppingList = MedicineApp.getIntakeTable().shoppingList.findOne(source, updatedMedicine.getName()) != null;
        int messageId = isInShoppingList ? R.string.message_medicine_count_reduced_in_shopping_list : R.string.message_medicine_count_reduced;
        Snackbar snackBar = Snackbar.make(
                medicinesList,
                getString(messageId, AppUtils.describeBalance(updatedMedicine, this)),
                Snackbar.LENGTH_LONG);
        TextView snackText = snackBar.getView().findViewById(R.id.snackbar_text);
        snackText.setMaxLines(5);
        // When packages reach exactly 0, a Buy action opens the count prompt in
        // ShoppingListClickListener, and the snackbar stays for 10000 ms so there is time to tap
        // it.
        if (updatedMedicine.getPackageCount() != null && updatedMedicine.getPackageCount() == 0) {
            // place link for adding medicine to shopping list
            snackBar.setAction(R.string.message_medicine_buy, new ShoppingListClickListener(this, source, updatedMedicine));
            snackBar.setDuration(10000);
        }
        snackBar.show();
    }

    /**
     * Export requires a purchase. The file is built, registered with CacheCleanupManager and
     * shared. Any exception along the way is reported with its timing, and the user sees nothing
     * further.
     */
    private void exportAsCsv() {
        if (!MedicineApp.getBilling().isPurchased()) {
            DialogUtils.showPurchaseRequiredDialog(this);
            return;
        }
        long methodStartTime = System.nanoTime();
        try {
            EventLogger.logEvent("medicine_list", "export_csv");
            File exportedMedicinesFile = buildCsvFile();
            CacheCleanupManager.registerCachedPath(exportedMedicinesFile.getAbsolutePath(), this);
            DialogUtils.shareCsvFile(this, exportedMedicinesFile.getAbsolutePath());
            BiReporter.sendTiming("export_as_csv", methodStartTime);
        }
        catch (Exception e) {
            BiReporter.sendTimingWithError("export_as_csv", "failure", methodStartTime, e);
        }
    }

    /**
     * Totals medicines and shopping-list entries over every kit, whatever the all-kits setting,
     * and fills the drawer's labels. The conflicts label is visible only when the sync manager for
     * the stored account reports conflicts. It is package-private so PackageCountCallback can call
     * it.
     */
    final void updateNavigationStats() {
        long methodStartTime = System.nanoTime();
        int medicinesCount = 0;
        int shoppingListCount = 0;
        Medication[] kits = MedicineApp.getKitRepository().getAll();
        for (Medication kit: kits) {
            medicinesCount += MedicineApp.getIntakeTable().medicines.getAll(kit).length;
            shoppingListCount += MedicineApp.getIntakeTable().shoppingList.getAll(kit).length;
        }
        ((TextView)findViewById(R.id.navigation_main_stats_active_kit_value)).setText(MedicineApp.getCurrentKit().getName());
        ((TextView)findViewById(R.id.navigation_main_stats_medicines_value)).setText(String.valueOf(medicinesCount));
        ((TextView)findViewById(R.id.navigation_main_stats_shopping_list_value)).setText(String.valueOf(shoppingListCount));
        ((TextView)findViewById(R.id.navigation_main_stats_last_backup_value)).setText(String.valueOf(AppUtils.getLastSyncText(this, R.string.key_cache_backup_changes_date)));
        ((TextView)findViewById(R.id.navigation_main_stats_last_sync_value)).setText(String.valueOf(AppUtils.getLastSyncText(this, R.string.key_cache_sync_last_time)));
        ((TextView)findViewById(R.id.navigation_main_stats_sync_conflicts_found)).setVisibility(MedicineApp
                .getSyncManager(DialogUtils.getSyncUserAccount(this))
                .hasConflicts() ? View.VISIBLE : View.GONE);
        BiReporter.sendTiming("activity_main_fill_navigation_title", methodStartTime);
    }

    /**
     * Returns null when the layout has no container and so no fragment was added.
     */
    private MedicineFragment getMedicineFragment() {
        return (MedicineFragment)getSupportFragmentManager().findFragmentByTag("medicine_fragment");
    }

    /**
     * Without an override, the stored preference is used, defaulting to CreationDate when nothing
     * has been saved.
     */
    private int getSortOrder() {
        // sort order is not overridden
        if (sortOrderOverride < 0) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            return preferences.getInt(getString(R.string.key_preferences_sort_medicines_by), SortOrder.CreationDate.ordinal());
        }
        // sort order has been overridden before
        else
            return sortOrderOverride;
    }

    /**
     * Looks up the platform's status_bar_height dimension, returning 0 when it is not found.
     * onCreate uses the value to push the drawer contents below the status bar.
     */
    private int getStatusBarHeight() {
        int statusBarHeightId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return statusBarHeightId > 0 ? getResources().getDimensionPixelSize(statusBarHeightId) : 0;
    }

    /**
     * Layouts without the empty-text view skip this entirely. Otherwise exactly one of the list
     * and the empty text is visible.
     */
    private void updateEmptyState(int medicinesCount) {
        View emptyListText = findViewById(R.id.content_main_empty_list_text);
        if (emptyListText == null)
            return;

        if (medicinesCount == 0) {
            emptyListText.setVisibility(View.VISIBLE);
            medicinesList.setVisibility(View.GONE);
        }
        else {
            emptyListText.setVisibility(View.GONE);
            medicinesList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The pane is reset before reloading so it stops showing the deleted medicine.
     */
    @Override
    public void onMedicineDeleted() {
        replaceMedicineFragment();
        reloadMedicines();
    }

    @Override
    public void onMedicineCloned() {
        reloadMedicines();
    }

    /**
     * With an id, the side pane reopens on the saved medicine; showMedicineFragment does nothing
     * when there is no pane.
     */
    @Override
    public void onMedicineSaved(Integer id, Integer kitId) {
        reloadMedicines();
        Snackbar.make(medicinesList, R.string.message_medicine_saved, Snackbar.LENGTH_LONG).show();
        if (id != null)
            showMedicineFragment(id, kitId);
    }

    @Override
    public void onMedicineMoved() {
        replaceMedicineFragment();
        reloadMedicines();
    }

    /**
     * Decodes an embedded Base64 string into a URI and opens it with ACTION_VIEW. It starts from
     * the clicked view's context, so FLAG_ACTIVITY_NEW_TASK is set.
     */
    public void onAboutClick(View v) {
        byte[] data = Base64.decode("aHR0cHM6Ly90Lm1lL2FsZXhzdHJhbm5pa2xpdGU=", Base64.DEFAULT);
        String text = new String(data);
        Uri uri = Uri.parse(text);
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        v.getContext().startActivity(intent);
    }

    /**
     * Handles two request codes: 17954 for the feedback chat and 13877 for the scanner started in
     * scanMedicine. Every other code goes to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // feedback chat request
        if (requestCode == 17954) {
            // The notification is shown only once the chat sync reports it is done.
            PolliClient.getExistingInstance().syncChat(new com.drabefen.polli.Callback() {
                @Override
                public void onDone() {
                    FeedbackNotifier.showFeedbackNotification(MainActivity.this);
                }
            });
        }
        // barcode scanner request
        else if (requestCode == 13877) {
            final MedicineFragment fragment = getMedicineFragment();
            // When the side fragment exists and isAdded() holds, the fragment handles the scan result
            // itself. Otherwise the medicine screen opens with it.
            if (fragment != null && fragment.isAdded())
                fragment.onActivityResult(requestCode, resultCode, data);
            else {
                // On success, MedicineActivity opens with the scanned Barcode parcelable if
                // present, otherwise with the "Items" PatternVoter array. When data is null, a
                // toast is shown and the activity opens without scan extras.
                if (resultCode == CommonStatusCodes.SUCCESS) {
                    final Intent intent = new Intent(this, MedicineActivity.class);
                    if (data != null)
                        if (data.hasExtra("Barcode")) {
                            // return barcode from a vision scanner component
                            final com.google.android.gms.vision.barcode.Barcode barcode = data.getParcelableExtra("Barcode");
                            intent.putExtra("Barcode", barcode);
                        }
                        else
                            // return parsing items data
                            intent.putExtra("Items",
                                    (PatternVoter[])data.getSerializableExtra("Items"));
                    else
                        // return failed barcode
                        Toast.makeText(this, getString(R.string.scanner_cannot_parse_barcode), Toast.LENGTH_LONG).show();
                    startActivity(intent);
                }
                else if (resultCode != CommonStatusCodes.CANCELED) {
                    Snackbar
                            .make(medicinesList, getString(R.string.scanner_cannot_read_barcode), Snackbar.LENGTH_LONG)
                            .show();
                    BiReporter.sendError(
                            "scanner",
                            "failed_read_barcode",
                            CommonStatusCodes.getStatusCodeString(resultCode));
                }
            }
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Item ids match those added in onCreateContextMenu. The position indexes the adapter in the
     * tag, which is the one the list shows, so it follows the current filter and sort. The kit
     * comes from getKitOf, so actions write to the medicine's own kit even in the all-kits view.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        final Medicine medicine = ((MedicineAdapter)medicinesList.getTag()).getItem(info.position);
        final Medication medication = MedicineApp.getKitOf(medicine);
        switch (item.getItemId()) {
            // Consumes the medicine's own default dosage.
            case 1: // context_menu_medicines_reduce_count
                consumeMedicine(medicine, medicine.getDosage());
                return true;
            // Asks for a package count, defaulting to 1, and inserts a copy into the shopping
            // list. The medicine list is unchanged, so only the drawer counters are refreshed.
            case 2: // context_menu_medicines_add_to_shopping_list
                DialogUtils.showIntegerInput(
                        this,
                        R.string.message_shopping_list_packages_count,
                        1,
                        new Callback<Integer>() {
                            @Override
                            public void onResult(Integer packageCount) {
                                MedicineApp.getIntakeTable().shoppingList.insert(medication, copyMedicineWithCount(medicine, packageCount));
                                updateNavigationStats();
                                Snackbar.make(
                                        medicinesList,
                                        getString(R.string.message_medicine_added_to_shopping_list, medicine.getName()),
                                        Snackbar.LENGTH_LONG).show();
                            }
                        });
                return true;
            // Same insert as above, but the medicine is also deleted from the kit, so the list
            // reloads and the side pane is reset.
            case 3: // context_menu_medicines_move_to_shopping_list
                DialogUtils.showIntegerInput(
                        this,
                        R.string.message_shopping_list_packages_count,
                        1,
                        new Callback<Integer>() {
                            @Override
                            public void onResult(Integer packageCount) {
                                MedicineApp.getIntakeTable().shoppingList.insert(medication, copyMedicineWithCount(medicine, packageCount));
                                MedicineApp.getIntakeTable().medicines.deleteOne(medication, medicine.getId());
                                reloadMedicines();
                                replaceMedicineFragment();
                                Snackbar.make(
                                        medicinesList,
                                        getString(R.string.message_medicine_moved_to_shopping_list, medicine.getName()),
                                        Snackbar.LENGTH_LONG).show();
                            }
                        });
                return true;
            case 4: // context_menu_medicines_refill
                showRefillDialog(medication, medicine);
                return true;
            // Group 5 holds both this item and the move item, so disabling that group would
            // disable both.
            case 5: // action_shared_delete_title
                new AlertDialog.Builder(this)
                        .setMessage(R.string.message_medicine_delete_question)
                        .setPositiveButton(R.string.dialog_yes, (dialog, which) -> {
                            MedicineApp.getIntakeTable().medicines.deleteOne(medication, medicine.getId());
                            reloadMedicines();
                        })
                        .setNegativeButton(R.string.dialog_no, (dialog, which) -> {})
                        .create().show();
                return true;
            case 6: // context_menu_medicines_remove_package
                reduceMedicineCount(medication, medicine);
                return true;
            // After the move dialog reports a result, only the list is repopulated.
            case 7: // action_shared_move_title
                AppUtils.showMoveToBoxDialog(this, medication, medicine.getId(), result -> {
                    Snackbar.make(
                            medicinesList,
                            getString(R.string.message_medicine_moved, medicine.getName()),
                            Snackbar.LENGTH_LONG).show();
                    populateMedicinesList();
                });
                return true;
            // Consumes a user-entered amount instead of the stored dosage. The item is disabled
            // unless the balance is positive for 1.0.
            case 8: // context_menu_medicines_reduce_custom_count
                DialogUtils.showDecimalInput(
                        this,
                        R.string.tutorials_medicine_dose_title,
                        amount ->  {
                            consumeMedicine(medicine, new Dose(amount, null));
                        });
                return true;
        }
        // Unmatched ids also return true, so they are treated as handled.
        return true;
    }

    /**
     * The order matters. MedicineApp.init runs before any store access, the intent overrides are
     * read before the list is first filled in onStart, and the fragment transaction runs after the
     * views exist. An old side fragment restored by the system is removed and a new one is added,
     * so the pane always starts empty after recreation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long methodStartTime = System.nanoTime();
        MedicineApp.init(this);
        dateFormat = android.text.format.DateFormat.getDateFormat(this);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
        setSupportActionBar(toolbar);

        ScrollView navigationContainer = (ScrollView)findViewById(R.id.navigation_main_container);
        ViewGroup.MarginLayoutParams navigationLayoutParams = (ViewGroup.MarginLayoutParams)navigationContainer.getLayoutParams();
        // Pushes the drawer's scroll container below the status bar.
        navigationLayoutParams.topMargin = getStatusBarHeight();

        if (MedicineApp.getBilling().isAdsFree()) {
            setupAdsIfNeeded();
        }
        Intent intent = getIntent();
        // A missing extra yields -1, which keeps the preference in charge. The all-kits override
        // is set only when its extra is present, so false can be forced explicitly.
        sortOrderOverride = intent.getIntExtra("sort_order", -1);
        if (intent.hasExtra("all_kits"))
            allKitsOverride = intent.getBooleanExtra("all_kits", false);
        setupMedicinesList();

        FloatingActionButton addFab = (FloatingActionButton)findViewById(R.id.main_fab_add_medicine);
        addFab.setOnClickListener(view -> addMedicine());
        FloatingActionButton scanFab = (FloatingActionButton)findViewById(R.id.main_fab_scan_medicine);
        // Without scan permission from billing, the scan button is hidden instead of being wired
        // up.
        if (MedicineApp.getBilling().isScanAllowed())
            scanFab.setOnClickListener(view -> scanMedicine());
        else
            scanFab.setVisibility(View.GONE);
        setupDrawer(toolbar);

        scheduleNotifications();

        if (firstLaunch) {
            firstLaunch = false;
            try {
                // Both calls share one try. A JSONException from the tips skips the cache cleanup
                // for this launch, and firstLaunch is already false.
                showTips();
                CacheCleanupManager.cleanupExpiredCache(this);
            } catch (JSONException e) {
                BiReporter.sendErrorWithThrowable("first_launch", "tips&cleanup", e);
            }
        }

        FragmentTransaction transaction;
        Fragment oldFragment;
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // Looks for a fragment the system restored from saved state, so it can be removed in the
        // same transaction that adds the new one.
        oldFragment = fragmentManager.findFragmentByTag("medicine_fragment");
        transaction = fragmentManager.beginTransaction();
        if (oldFragment != null)
            transaction.remove(oldFragment);
        // medicine fragment is only used when the layout has a container for it
        if (findViewById(R.id.content_main_fragment_container) != null) {
            transaction.add(R.id.content_main_fragment_container, MedicineFragment.newInstanceForSource(0), "medicine_fragment");
            FloatingActionButton saveFab = (FloatingActionButton)findViewById(R.id.main_fab_save_medicine);
            // The fragment is looked up at click time rather than captured here, because
            // replaceMedicineFragment and showMedicineFragment swap in new instances under the
            // same tag.
            saveFab.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    ((Refreshable)fragmentManager.findFragmentByTag("medicine_fragment")).refresh();
                }
            });
        }
        else
            findViewById(R.id.main_fab_save_medicine).setVisibility(View.GONE);
        // Committed in both branches, so a restored fragment is removed even when the current
        // layout has no container. Without a container, the save button is hidden.
        transaction.commit();
        ReleaseNotesDialog.show(this);
        BiReporter.sendTiming("activity_main_activity_create", methodStartTime);
    }

    /**
     * Most actions sit in their own group so that setGroupEnabled can disable them one at a time;
     * move and delete share group 5. The third argument sets display order: consume, custom
     * amount, add to list, move to list, refill, remove package, move, delete.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.content_main_medicines) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            final Medicine medicine = ((MedicineAdapter)medicinesList.getTag()).getItem(info.position);
            menu.setHeaderTitle(medicine.getName());
            // group ids are used below to disable unavailable items
            menu.add(1, 1, 0, getString(R.string.context_menu_medicines_reduce_count));
            menu.add(8, 8, 10, getString(R.string.context_menu_medicines_reduce_custom_count));
            menu.add(2, 2, 20, getString(R.string.context_menu_medicines_add_to_shopping_list));
            menu.add(3, 3, 30, getString(R.string.context_menu_medicines_move_to_shopping_list));
            menu.add(4, 4, 40, getString(R.string.context_menu_medicines_refill));
            menu.add(6, 6, 50, getString(R.string.context_menu_medicines_remove_package));
            menu.add(5, 7, 60, getString(R.string.action_shared_move_title));
            menu.add(5, 5, 70, getString(R.string.action_shared_delete_title));

            // Consuming needs a positive balance, a custom amount needs a balance positive for
            // 1.0, and removing a package needs a non-null positive count. The last check is what
            // keeps reduceMedicineCount from unboxing null or going below zero.
            if (!AppUtils.hasPositiveBalance(medicine))
                menu.setGroupEnabled(1, false);
            if (!AppUtils.isBalancePositive(medicine, 1.0))
                menu.setGroupEnabled(8, false);
            if (medicine.getPackageCount() == null || medicine.getPackageCount() <= 0)
                menu.setGroupEnabled(6, false);
        }
    }

    /**
     * Runs again after every invalidateOptionsMenu, including the one in onResume. The all-kits
     * check mark follows the preference, not allKitsOverride. The sync item appears only when a
     * non-empty sync account exists and at least one kit reports hasForm.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);
        optionsMenu = menu;
        updateSortMenuTitle(getSortOrder());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        MenuItem allKitsItem = menu.findItem(R.id.action_main_from_all_kits);
        allKitsItem.setChecked(preferences.getBoolean(getString(R.string.key_preferences_show_medicines_from_all_kits), false));
        String userAccount = DialogUtils.getSyncUserAccount(this);
        if (userAccount != null && !userAccount.equals(""))
            // show sync item to sync user account
            for (Medication kit: MedicineApp.getKitRepository().getAll())
                if (kit.hasForm()) {
                    MenuItem syncItem = menu.findItem(R.id.action_main_sync);
                    syncItem.setVisible(true);
                    break;
                }
        // Must come last, because setupSearch reads the search item from the stored optionsMenu.
        setupSearch();
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Opens the fixed FAQ web page with the system's default handler.
     */
    public void onFaqClick(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String faqUrl = "https://www.pharmacy-kit.example/projects/app/#faq";
        intent.setData(Uri.parse(faqUrl));
        startActivity(intent);
    }

    public void onFeedbackClick(View v) {
        DialogUtils.sendFeedback(this, "main activity");
    }

    public void onInAppPurchaseClick(View v) {
        startActivity(new Intent(this, PurchaseActivity.class));
    }

    public void onInstructionListClick(View v) {
        EventLogger.logEvent("instruction", "open");
        startActivity(new Intent(this, InstructionListActivity.class));
    }

    public void onIntakeHistoryClick(View v) {
        startActivity(new Intent(this, IntakeHistoryActivity.class));
    }

    public void onKitClick(View v) {
        startActivity(new Intent(this, KitActivity.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_main_sort) {
            showSortDialog();
            return true;
        }
        if (id == R.id.action_main_remove_expired) {
            confirmRemoveExpired();
            return true;
        }
        if (id == R.id.action_main_remove_ended) {
            confirmRemoveEnded();
            return true;
        }
        if (id == R.id.action_main_sync) {
            EventLogger.logEvent("sync", "manual_sync");
            // After syncing, the drawer counts and the list are rebuilt, since a sync can change
            // any kit.
            KitActivity.syncKits(DialogUtils.getSyncUserAccount(this), this, medicinesList, new Callback()
            {
                @Override
                public void onResult(Object result)
                {
                    updateNavigationStats();
                    populateMedicinesList();
                }
            });
            return true;
        }
        // Flips the check mark, persists it with a synchronous commit, drops any intent override
        // so the new preference decides, and reloads.
        if (id == R.id.action_main_from_all_kits) {
            // toggle item checked property
            item.setChecked(!item.isChecked());
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean(getString(R.string.key_preferences_show_medicines_from_all_kits), item.isChecked())
                    .commit();
            // changes are coming from user, cancel any overridden kit filter
            allKitsOverride = null;
            reloadMedicines();
            return true;
        }
        if (id == R.id.action_main_export_as_csv) {
            exportAsCsv();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Keeps the scroll position for the next reload, which may also follow a configuration
        // change.
        savedListState = medicinesList.onSaveInstanceState();
        super.onPause();
    }

    public void onPharmacyMapClick(View v) {
        EventLogger.logEvent("pharmacy", "search");
        // If the Maps app is installed, a pharmacy search is sent to that package only. If the app
        // is missing, or no activity accepts the intent, the install prompt is shown instead.
        if (isGoogleMapsInstalled()) {
            Uri mapUri = Uri.parse("geo:0,0?q=pharmacy");
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            try {
                startActivity(mapIntent);
            } catch (ActivityNotFoundException ex) {
                showInstallMapsDialog();
            }
        }
        else
            showInstallMapsDialog();
    }

    public void onPrescriptionListClick(View v) {
        startActivity(new Intent(this, PrescriptionListActivity.class));
    }

    public void onRateClick(View v) {
        DialogUtils.rateApp(this, "main activity");
    }

    /**
     * Without the reminders purchase, the purchase dialog is shown instead of the list.
     */
    public void onReminderListClick(View v) {
        if (MedicineApp.getBilling().isRemindersAllowed())
            startActivity(new Intent(this, ReminderListActivity.class));
        else
            DialogUtils.showPurchaseRequiredDialog(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        long methodStartTime = System.nanoTime();
        // Rebuilds the options menu so the all-kits check mark, sort title and sync item reflect
        // changes made on other screens.
        invalidateOptionsMenu();
        BiReporter.sendTiming("activity_main_activity_resume", methodStartTime);
    }

    public void onSettingsClick(View v) {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * Shares the app name and the store link through a chooser, then records the share as a
     * conversion and as a logged warning.
     */
    public void onShareClick(View v) {
        String mainText = getString(R.string.app_name);
        String shareAppUrl = "https://play.google.com/store/apps/details?id=YOUR_APPLICATION_ID";
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, mainText + " " + shareAppUrl);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.action_share_app_chooser_title)));
        BiReporter.sendConversion("share", "main activity");
        EventLogger.logWarning("share", "main_menu");
    }

    public void onShoppingListClick(View v) {
        startActivity(new Intent(this, ShoppingListActivity.class));
    }

    @Override
    protected void onStart() {
        super.onStart();
        long methodStartTime = System.nanoTime();
        // Reloading here makes edits made on other screens visible on return.
        reloadMedicines();
        BiReporter.sendTiming("activity_main_activity_restart", methodStartTime);
    }

    private void addMedicine() {
        Fragment oldFragment = getMedicineFragment();
        // With a side fragment where isAdded() holds, a new entry starts in place. Otherwise the
        // medicine screen opens.
        if (oldFragment != null && oldFragment.isAdded())
            replaceMedicineFragment();
        else
            startActivity(new Intent(this, MedicineActivity.class));
    }

    /**
     * getApplicationInfo throws NameNotFoundException for an absent package, and that exception is
     * caught, so the method returns false instead of failing.
     */
    public boolean isGoogleMapsInstalled()
    {
        boolean googleMapInstalled = false;
        try {
            if (getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0 ) != null)
                googleMapInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return googleMapInstalled;
    }

    /**
     * The picker is seeded from the Date in the view's tag, and the result goes back through
     * setExpirationDateText, which updates the text and the tag together.
     */
    public void pickExpirationDate(final TextView expirationView) {
        DialogUtils.showDatePicker((Date)expirationView.getTag(), this, new Callback<Date>() {
            @Override
            public void onResult(Date result) {
                setExpirationDateText(expirationView, result);
            }
        }, true, false);
    }

    /**
     * Does nothing without a side fragment. Otherwise it replaces the pane with an instance opened
     * on the given medicine and kit.
     */
    private void showMedicineFragment(int medicineId, int kitId) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag("medicine_fragment") == null)
            return;
        FragmentTransaction transaction = fragmentManager
                .beginTransaction();
        transaction.replace(R.id.content_main_fragment_container, MedicineFragment.newInstanceForMedicine(0, medicineId, kitId), "medicine_fragment");
        transaction.commit();
    }

    /**
     * The dialog cannot be dismissed by back or by tapping outside. Install opens the Maps store
     * page and finishes this activity.
     */
    private void showInstallMapsDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.message_install_google_maps);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(R.string.dialog_install,
                (dialogInterface, i) -> {
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("market://details?id=com.google.android.apps.maps"));
                    startActivity(goToMarket);
                    finish();
                });
        alertDialogBuilder.setNegativeButton(R.string.dialog_cancel, (dialogInterface, i) -> {});
        alertDialogBuilder.create().show();
    }

    /**
     * After the user confirms, the ended medicines are deleted, the side pane is reset in case it
     * showed one of them, and the list reloads. The whole step is timed.
     */
    private void confirmRemoveEnded() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.message_medicine_delete_ended_question)
                .setPositiveButton(R.string.dialog_yes, (dialog, which) -> {
                    EventLogger.logEvent("medicine_list", "remove_ended");
                    long methodStartTime = System.nanoTime();
                    removeEndedMedicines();
                    replaceMedicineFragment();
                    reloadMedicines();
                    BiReporter.sendTiming("activity_main_remove_ended_medicines", methodStartTime);
                })
                .setNegativeButton(R.string.dialog_no, (dialog, which) -> {})
                .create()
                .show();
    }

    /**
     * Same flow as confirmRemoveEnded, but for expired batches. Medicines with some valid dates
     * left are updated rather than deleted.
     */
    private void confirmRemoveExpired() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.message_medicine_delete_expired_question)
                .setPositiveButton(R.string.dialog_yes, (dialog, which) -> {
                    EventLogger.logEvent("medicine_list", "remove_expired");
                    long methodStartTime = System.nanoTime();
                    removeExpiredMedicines();
                    replaceMedicineFragment();
                    reloadMedicines();
                    BiReporter.sendTiming("activity_main_remove_expired_medicines", methodStartTime);
                })
                .setNegativeButton(R.string.dialog_no, (dialog, which) -> {})
                .create()
                .show();
    }

    private void scanMedicine() {
        Fragment oldFragment = getMedicineFragment();
        // Any side fragment where isAdded() holds is reset before scanning. The result returns to
        // onActivityResult under code 13877. If no scanner intent is available, nothing starts,
        // but the event is still logged.
        if (oldFragment != null && oldFragment.isAdded())
            replaceMedicineFragment();

        Intent intent = DialogUtils.createScannerIntent(this);
        if (intent != null)
            startActivityForResult(intent, 13877);

        EventLogger.logEvent("medicine", "scan");
    }

    private void setupAdsIfNeeded()
    {
    }

    /**
     * The toggle's own indicator is switched off and the toggle is not registered as a drawer
     * listener. The toolbar's custom icon opens the drawer from the left.
     */
    private void setupDrawer(Toolbar toolbar) {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.app_name, R.string.app_name) { };
        toggle.setDrawerIndicatorEnabled(false);
        toolbar.setNavigationIcon(R.drawable.ic_menu_white_24dp);
        toolbar.setNavigationOnClickListener(new Toolbar.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.openDrawer(Gravity.LEFT);
            }
        });
    }

    /**
     * The item comes from the adapter view, so the position matches the current filter and sort.
     * getKitId() is passed as the kit id, matching onItemSelected.
     */
    private void onMedicineItemClick(AdapterView<?> adapterView, int position) {
        Medicine medicine = (Medicine)adapterView.getItemAtPosition(position);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("medicine_fragment");
        if (fragment != null && fragment.isAdded()) {
            showMedicineFragment(medicine.getId(), medicine.getKitId());
        }
        else {
            Intent intent = new Intent(this, MedicineActivity.class);
            intent.putExtra("medicine_id", medicine.getId());
            intent.putExtra("kit_id", medicine.getKitId());
            startActivity(intent);
        }
    }

    /**
     * Ordinals, not names, are stored in preferences and passed through the "sort_order" extra.
     * Reordering or inserting constants would change the meaning of values already saved.
     */
    public enum SortOrder {
        Name,
        Category,
        CreationDate,
        ExpirationDate,
        MedicineAmount,
        Storage
    }
}
