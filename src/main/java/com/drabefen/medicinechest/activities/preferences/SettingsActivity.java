/*
 * Loads the settings XML and initialises the app. It then binds the default storage list, the
 * database location switch and the entries that open other settings screens. The two bound
 * preferences answer changes through listeners that call MedicineApp. bindEntries only attaches
 * intents.
 */
package com.drabefen.medicinechest.activities.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.widget.Toast;

import app.core.MedicineApp;
import app.medication.MedicineStorage;

import com.drabefen.medicinechest.R;

import java.util.ArrayList;

/**
 * Settings screen on the default SharedPreferences. Most entries are stored by the preferences
 * themselves; the default storage and the database location are stored through the app's own
 * methods, so those two preferences do not persist anything.
 */
public class SettingsActivity extends PreferenceActivity {

    /**
     * Offers "none" and the current kit's storages (plus the stored default when the kit no longer
     * has it). The index is the list value; the choice is stored as the storage itself.
     */
    private void bindDefaultStorage() {
        final ListPreference storagePref = (ListPreference) findPreference(getString(R.string.id_preference_default_medicine_storage));
        final ArrayList<MedicineStorage> storages = new ArrayList<>();
        // Index 0 is held for "none", so the null entry pairs with value "0".
        storages.add(null);
        storages.addAll(MedicineApp.getCurrentKit().getComponents());
        MedicineStorage current = MedicineApp.getSettings().getDefaultMedicineStorage();
        // Adding a stored default the kit no longer has keeps indexOf below from returning -1. A
        // null default already matches index 0.
        if (!storages.contains(current)) {
            storages.add(current);
        }
        final String[] names = new String[storages.size()];
        String[] values = new String[storages.size()];
        names[0] = getString(R.string.content_medicine_select_storage_none);
        values[0] = "0";
        for (int i = 1; i < storages.size(); i++) {
            names[i] = storages.get(i).toString();
            // Values are list positions, not ids. With none, A and B, the values are "0", "1" and
            // "2", and the listener maps them back through storages.
            values[i] = String.valueOf(i);
        }
        storagePref.setEntries(names);
        storagePref.setEntryValues(values);
        int index = storages.indexOf(current);
        storagePref.setValueIndex(index);
        storagePref.setSummary(names[index]);
        storagePref.setOnPreferenceChangeListener((preference, newValue) -> {
            // newValue is one of the position strings set above, so parseInt and get stay in
            // range.
            int selected = Integer.parseInt((String) newValue);
            // The lambda captures storages, so the choices are the kit's components as they were
            // when the screen was created.
            MedicineApp.getSettings().setDefaultMedicineStorage(storages.get(selected));
            storagePref.setSummary(names[selected]);
            return true;
        });
    }

    /**
     * moveDatabase copies the database and images, stores the new location and restarts the app;
     * it returns only when the move failed.
     */
    private void bindDatabaseLocation() {
        SwitchPreference externalPref = (SwitchPreference) findPreference(getString(R.string.id_preference_database_on_external_storage));
        // The switch starts from the location the app settings report.
        externalPref.setChecked(MedicineApp.getSettings().isDatabaseOnExternalStorage());
        externalPref.setOnPreferenceChangeListener((preference, newValue) -> {
            boolean moved = MedicineApp.moveDatabase(true);
            if (!moved) {
                Toast.makeText(this, R.string.shared_operation_failed, Toast.LENGTH_LONG).show();
            }
            // Returning false leaves the switch as it was after a failed move.
            return moved;
        });
    }

    private void bindEntries() {
        findPreference(getString(R.string.key_preferences_settings_medicine_database))
                .setIntent(new Intent(this, MedicineDatabaseActivity.class));
        findPreference(getString(R.string.key_preferences_settings_medicine_instructions))
                .setIntent(new Intent(this, MedicineInstructionPreferencesActivity.class));
        findPreference(getString(R.string.key_preferences_settings_backup))
                .setIntent(new Intent(this, BackupPreferenceActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_settings);
        // Runs after the XML is loaded and before the bind methods, which read the current kit and
        // settings from MedicineApp.
        MedicineApp.init(SettingsActivity.this);
        bindDefaultStorage();
        bindDatabaseLocation();
        bindEntries();
    }
}
