/*
 * Shows sync conflicts for each medicine kit as a two-column table of local and remote values, and
 * writes back the values the user picks. populateConflicts builds the table when the activity is
 * created. Each kit gets a large header. Each conflicting key then gets a small header and a row
 * whose two cells share one ConflictRowTag. Tapping a cell cycles that tag's selection; the save
 * button walks the rows, writes the remote picks through applyResolution, clears each kit's
 * conflicts and starts a sync and push. The menu offers two bulk paths that bypass the table: keep
 * every local value, or apply every remote value before syncing.
 */
package com.drabefen.medicinechest.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.core.MedicineApp;
import app.analytics.AppUtils;
import app.analytics.BiReporter;
import app.analytics.DialogUtils;
import app.medication.Medicine;
import app.medication.MedicineBuilder;
import app.medication.MedicineStorage;
import app.medication.Medication;
import app.kit.sync.FieldNotFoundException;
import app.kit.sync.KitSyncer;
import app.kit.sync.MedicinesRoot;
import app.kit.sync.MedicineSyncable;
import app.kit.sync.StateStore;
import app.kit.sync.Syncable;
import drabefen.core.log.OperationLog;
import c.e.a.sync.SyncClient;
import sync.error.InvalidSubscriptionException;
import sync.error.SyncRootNotFoundException;
import drabefen.core.util.Callback;
import drabefen.core.util.Triplet;
import rx.functions.Action0;
import rx.functions.Action1;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.drabefen.medicinechest.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Each conflict row's state lives in a view tag rather than in a list, so the rows of the
 * TableLayout are the only record of what the user chose.
 */
public class ConflictsActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Per-row state shared by a conflict row and both of its value cells, so a tap on either cell
     * and the save pass over rows reach the same object.
     */
    private static class ConflictRowTag {
        public final Medication source;
        public final TextView localCell;
        public final TextView remoteCell;
        public final String key;
        public final Syncable syncable;
        /**
         * A null selection means no choice yet. saveResolution refuses to save while any row is
         * still null.
         */
        public Boolean selection; // determine which value should be used - local (true) or remote (false)

        public ConflictRowTag(Medication source, TextView localCell, TextView remoteCell, String key, Syncable syncable) {
            this.source = source;
            this.localCell = localCell;
            this.remoteCell = remoteCell;
            this.key = key;
            this.syncable = syncable;
        }
    }

    /**
     * Set in onCreate before the table is built, because the value formatters use it to render
     * timestamps.
     */
    private DateFormat dateFormat;

    /**
     * Kits that had a conflict key with no local record. They get no row, but saveResolution still
     * clears their conflicts and syncs them.
     */
    private final HashSet<Medication> pendingSources = new HashSet<>();

    /**
     * Header rows carry no tag, which is how saveResolution tells them apart from conflict rows. A
     * bigger header is centred and marks a kit; a smaller one names the field below it.
     */
    private void addHeaderRow(TableLayout parent, final String title, final boolean isBigger) {
        TableRow row = new TableRow(this);
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
        // Padding is half the list item margin converted to pixels.
        final int padding = AppUtils.dpToPx(this, R.dimen.list_item_margin) / 2;
        TextView titleCell = new TextView(this);
        titleCell.setText(title);
        titleCell.setPadding(padding, padding, padding, padding);
        if (isBigger) {
            titleCell.setGravity(Gravity.CENTER);
            titleCell.setTextAppearance(this, android.R.style.TextAppearance_Large);
        } else {
            titleCell.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        }
        // A zero width with weight 1 lets the single cell fill the row.
        final TableRow.LayoutParams titleCellParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1);
        row.addView(titleCell, titleCellParams);

        parent.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Builds a row with the local value on the left and the remote value on the right. Both cells
     * start with the default background and route taps to onClick.
     */
    private void addConflictRow(Medication source, TableLayout parent, Object localValue, Object remoteValue,
                                        Syncable syncable, String key) {
        TableRow row = new TableRow(this);
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

        // Only the last path segment picks the formatting, so the key x/y/name is formatted as
        // name.
        final String[] fields = key.split("/");
        final String fieldName = fields[fields.length - 1];
        final int padding = AppUtils.dpToPx(this, R.dimen.list_item_margin) / 2;

        TextView localValueCell = new TextView(this);
        // A null value leaves its cell empty instead of reaching the formatters, which would fail
        // on null.
        if (localValue != null) {
            localValueCell.setText(formatValue(source, localValue, fieldName));
        }
        localValueCell.setBackground(getResources().getDrawable(R.drawable.conflict_cell_default));
        localValueCell.setPadding(padding, padding, padding, padding);
        localValueCell.setGravity(Gravity.CENTER);
        localValueCell.setOnClickListener(this);
        // Equal weights give both value cells half the row each. The vertical margins are half the
        // padding, for example 4 px when the padding is 8 px.
        final TableRow.LayoutParams localValueCellParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1);
        localValueCellParams.setMargins(padding, padding / 2, padding, padding / 2);
        row.addView(localValueCell, localValueCellParams);

        TextView remoteValueCell = new TextView(this);
        if (remoteValue != null) {
            // The local value is passed along as well, because a Date on the local side makes the
            // remote value be read as a timestamp.
            remoteValueCell.setText(formatRemoteValue(source, localValue, remoteValue, fieldName));
        }
        remoteValueCell.setBackground(getResources().getDrawable(R.drawable.conflict_cell_default));
        remoteValueCell.setPadding(padding, padding, padding, padding);
        remoteValueCell.setGravity(Gravity.CENTER);
        remoteValueCell.setOnClickListener(this);
        final TableRow.LayoutParams remoteValueCellParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1);
        remoteValueCellParams.setMargins(padding, padding / 2, padding, padding / 2);
        row.addView(remoteValueCell, remoteValueCellParams);

        // One tag object is set on both cells and on the row, so a selection made through a cell
        // is seen when the row is read on save.
        final Object tag = new ConflictRowTag(source, localValueCell, remoteValueCell, key, syncable);
        localValueCell.setTag(tag);
        remoteValueCell.setTag(tag);
        row.setTag(tag);

        parent.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Writes one field into the local record and saves it: a medicine field, or the kit name of a
     * MedicinesRoot; any other target, including null, is passed over without a save. A field name
     * not listed below still rebuilds and saves the item unchanged.
     */
    private void applyResolution(Medication medication, Syncable target, Object value, String key) {
        // Only the last segment of the key selects the builder field.
        final String[] fields = key.split("/");
        final String fieldName = fields[fields.length - 1];
        if (target instanceof MedicineSyncable) {
            final MedicineSyncable syncable = (MedicineSyncable)target;
            // The builder starts from the current item, so fields that are not touched keep their
            // local values.
            final MedicineBuilder medicineBuilder = new MedicineBuilder(syncable.getItem());
            switch (fieldName) {
                case "name": {
                    medicineBuilder.setName((String)value);
                    break;
                }
                case "manufacturer": {
                    medicineBuilder.setManufacturer((String)value);
                    break;
                }
                case "balance": {
                    medicineBuilder.setVolume(AppUtils.toDouble(value));
                    break;
                }
                case "boxing_count": {
                    medicineBuilder.setPackageCount((Integer)value);
                    break;
                }
                case "boxing_size": {
                    medicineBuilder.setWeight(AppUtils.toDouble(value));
                    break;
                }
                case "category": {
                    medicineBuilder.setDescription((String)value);
                    break;
                }
                case "dosage": {
                    medicineBuilder.setDosageAmount(AppUtils.toDouble(value));
                    break;
                }
                case "dose_form": {
                    medicineBuilder.setDosageUnit((String)value);
                    break;
                }
                case "dosage_form": {
                    medicineBuilder.setNote((String)value);
                    break;
                }
                case "expiration_date": {
                    // A single date arrives as epoch milliseconds in any type whose toString
                    // parses as a long. A null value clears the list.
                    final ArrayList<Date> expirationDates = new ArrayList<>();
                    if (value != null) {
                        expirationDates.add(new Date(Long.parseLong(value.toString())));
                    }
                    medicineBuilder.setDates(expirationDates);
                    break;
                }
                // Several dates arrive as one serialized string and are parsed by
                // MedicineSyncable.
                case "expiration_dates": {
                    medicineBuilder.setDates(MedicineSyncable.parseExpirationDates((String)value));
                    break;
                }
                case "last_boxing_open_date": {
                    medicineBuilder.setOpenedDate(AppUtils.toDate(value));
                    break;
                }
                case "open_boxing_valid_days": {
                    medicineBuilder.setShelfLifeDays((Integer)value);
                    break;
                }
                case "notes": {
                    medicineBuilder.setLocation((String)value);
                    break;
                }
                case "prescription_required": {
                    medicineBuilder.setPrescriptionRequired((Boolean)value);
                    break;
                }
                case "storage": {
                    // A null or empty value leaves the stored storage as it is, instead of
                    // replacing it with an empty one.
                    if (!org.apache.commons.lang3.StringUtils.isEmpty((CharSequence)value)) {
                        medicineBuilder.setStorage(new MedicineStorage((String)value, null));
                    }
                    break;
                }
                case "storageV2": {
                    medicineBuilder.setStorage(MedicineStorage.parseLenient((String)value));
                    break;
                }
                case "active_drug_substance": {
                    medicineBuilder.setActiveSubstance((String)value);
                    break;
                }
                case "storage_temperature": {
                    medicineBuilder.setMinTemperature((Integer)value);
                    break;
                }
                case "acquire_date": {
                    medicineBuilder.setPurchaseDate(AppUtils.toDate(value));
                    break;
                }
                case "acquire_price": {
                    medicineBuilder.setPrice(AppUtils.toDouble(value));
                    break;
                }
                case "acquire_place": {
                    medicineBuilder.setLotNumber((String)value);
                    break;
                }
            }
            // The rebuilt item replaces the syncable's item before the repository stores it
            // against the kit, so later reads of the syncable see the new value.
            syncable.setItem(medicineBuilder.build());
            syncable.getRepository().update(medication, syncable.getItem());
        } else if (target instanceof MedicinesRoot) {
            ((MedicinesRoot) target).setValue(key, value);
            // A kit-level record takes the full key rather than the field name, and is flushed
            // right after the write.
            target.flush();
        }
    }

    /**
     * Reads a JSON array of epoch milliseconds and joins the formatted dates with ", ". For
     * example, a two-element array gives "d1, d2". If parsing fails, whatever was built so far is
     * returned: an empty string when the array text itself is invalid.
     */
    private String formatExpirationDates(String value) {
        String localExpirationDates = "";
        try {
            final JSONArray expirationDatesArray = new JSONArray(value);
            for (int index = 0; index < expirationDatesArray.length(); ++index) {
                // A separator goes before every date except the first.
                if (localExpirationDates.length() != 0) {
                    localExpirationDates += ", ";
                }
                final Date date = new Date(expirationDatesArray.getLong(index));
                localExpirationDates += dateFormat.format(date);
            }
        } catch (JSONException exception) {
            Log.e("drabefen.medicine_chest", "can't deserialize expiration dates", exception);
        }
        return localExpirationDates;
    }

    /**
     * Only the name field has a kit-level hint. Any other key gives null.
     */
    private String getNameHint(final String key) {
        final String[] fields = key.split("/");
        final String fieldName = fields[fields.length - 1];
        switch (fieldName) {
            case "name": {
                return getString(R.string.content_kit_name_hint);
            }
        }
        return null;
    }

    /**
     * Maps the last key segment to a field label for the row header. A key not listed gives null.
     * Some fields share a label, for example dose_form and dosage, and both storage variants.
     */
    private String getFieldLabel(final String key) {
        final String[] fields = key.split("/");
        String fieldName = fields[fields.length - 1];
        switch (fieldName) {
            case "name": {
                return getString(R.string.content_medicine_name_hint);
            }
            case "balance": {
                return getString(R.string.content_medicine_balance);
            }
            case "boxing_count": {
                return getString(R.string.content_medicine_boxing_count);
            }
            case "boxing_size": {
                return getString(R.string.content_medicine_boxing_size);
            }
            case "category": {
                return getString(R.string.content_medicine_category_title);
            }
            case "dose_form":
            case "dosage": {
                return getString(R.string.content_medicine_dosage);
            }
            case "dosage_form": {
                return getString(R.string.content_medicine_dosage_form_title);
            }
            case "expiration_dates": {
                return getString(R.string.content_medicine_expiration_title);
            }
            case "expiration_date": {
                return getString(R.string.content_medicine_expiration_title);
            }
            case "last_boxing_open_date": {
                return getString(R.string.content_medicine_boxing_last_open_date_text);
            }
            case "open_boxing_valid_days": {
                return getString(R.string.content_medicine_expiration_opened_package_title);
            }
            case "notes": {
                return getString(R.string.content_medicine_notes_hint);
            }
            case "prescription_required": {
                return getString(R.string.content_medicine_prescription_required_title);
            }
            case "storage":
            case "storageV2": {
                return getString(R.string.content_medicine_storage_title);
            }
            case "active_drug_substance": {
                return getString(R.string.content_medicine_active_drug_substance_title);
            }
            case "storage_temperature": {
                return getString(R.string.content_medicine_storage_temperature_title);
            }
            case "acquire_date": {
                return getString(R.string.content_medicine_acquire_date_title);
            }
            case "acquire_price": {
                return getString(R.string.content_medicine_acquire_price_title);
            }
            case "acquire_place": {
                return getString(R.string.content_medicine_acquire_place_title);
            }
            case "manufacturer": {
                return getString(R.string.content_medicine_manufacturer_title);
            }
        }
        return null;
    }

    /**
     * Builds "title: description" for the header above a conflict row. A Medicine gives its name
     * and field label; a Medication gives its name and the kit hint. The Medication check runs
     * second, so it wins if both apply. For anything else the result is ": ". String.format prints
     * a null description as the text null.
     */
    private String buildCellTitle(Object medicine, final String key) {
        String resultTitle = "";
        String resultDescription;
        if (medicine instanceof Medicine) {
            final Medicine physMedicine = (Medicine)medicine;
            resultTitle = physMedicine.getName();
            resultDescription = getFieldLabel(key);
        } else {
            resultDescription = "";
        }
        if (medicine instanceof Medication) {
            final Medication kit = (Medication)medicine;
            resultTitle = kit.getName();
            resultDescription = getNameHint(key);
        }
        return String.format("%s: %s", resultTitle, resultDescription);
    }

    /**
     * Picks a format by checking in order: a single expiration date as milliseconds, a JSON list
     * of dates, any remote value whose local counterpart is a Date, lenient storage parsing, and
     * finally toString. The key here is the bare field name.
     */
    private String formatRemoteValue(Medication source, Object localValue, Object remoteValue, String key) {
        if ("expiration_date".equals(key)) {
            return dateFormat.format(new Date(((long)remoteValue)));
        }
        if ("expiration_dates".equals(key)) {
            return formatExpirationDates((String)remoteValue);
        }
        // When the local value is a Date, the remote value is taken to be epoch milliseconds and
        // cast to long.
        if (localValue instanceof Date) {
            return dateFormat.format(new Date((long)remoteValue));
        }
        if ("storageV2".equals(key)) {
            return MedicineStorage.parseLenient((String)remoteValue).toString();
        }
        return remoteValue.toString();
    }

    /**
     * Formats the local side the same way as formatRemoteValue, but with no Date check. The caller
     * never passes null here.
     */
    private String formatValue(Medication source, Object value, String key) {
        if ("expiration_dates".equals(key)) {
            return formatExpirationDates((String)value);
        }
        if ("expiration_date".equals(key)) {
            return dateFormat.format(new Date((long)value));
        }
        if ("storageV2".equals(key)) {
            return MedicineStorage.parseLenient((String)value).toString();
        }
        return value.toString();
    }

    /**
     * The selected drawable is used only when a choice exists and it matches this cell's side. The
     * local cell checks true and the remote cell checks false. For example, selection false
     * highlights the remote cell only.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private Drawable cellBackground(Boolean selection, boolean checkSelected) {
        // The null check comes first, so the Boolean is never unboxed while it is null.
        if (selection == null || selection != checkSelected) {
            return getResources().getDrawable(R.drawable.conflict_cell_default);
        }
        return getResources().getDrawable(R.drawable.conflict_cell_selected);
    }

    /**
     * For each kit with a form, gathers local changes into a StateStore, asks the sync client for
     * conflict keys, and adds one row per key. After the loop a short help snackbar explains how
     * to choose.
     */
    private void populateConflicts() {
        final TableLayout parent = findViewById(R.id.activity_conflict_resolve_table);
        final SyncClient syncClient = MedicineApp.getSyncManager(DialogUtils.getSyncUserAccount(this));
        for (Medication source : MedicineApp.getKitRepository().getAll()) {
            // Kits without a form take no part in sync and are skipped. So are kits whose conflict
            // key set is empty, which therefore get no header.
            if (!source.hasForm()) {
                continue;
            }
            OperationLog operationLog = new OperationLog(source.getForm());
            StateStore localState;
            // The local state is filled before any key is looked up. Without it, findByPath
            // would find nothing and every key would go to pendingSources.
            localState = new StateStore(syncClient, source.getForm(), operationLog);
            KitSyncer.collectLocalChanges(source, localState, null, operationLog);
            Collection<String> conflictKeys = syncClient.getConflictKeys(source.getForm());
            if (conflictKeys.size() == 0) {
                continue;
            }
            addHeaderRow(parent, source.getName(), true);
            // Keys are sorted in natural string order, so rows for one record sit together. For
            // example, a/b comes before a/c.
            final ArrayList<String> sortedConflictKeys = new ArrayList<>(conflictKeys);
            Collections.sort(sortedConflictKeys, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return lhs.compareTo(rhs);
                }
            });
            for (String key : sortedConflictKeys) {
                try {
                    Syncable localRecord = localState.findByPath(key);
                    Object localRecordObject;
                    // A key with no local record gets no row. Its kit is still remembered, so
                    // saving clears and syncs it.
                    if (localRecord == null) {
                        pendingSources.add(source);
                        continue;
                    } else if (localRecord instanceof MedicineSyncable) {
                        localRecordObject = ((MedicineSyncable)localRecord).getItem();
                    } else if (localRecord instanceof MedicinesRoot) {
                        localRecordObject = ((MedicinesRoot)localRecord).getRecord();
                    } else {
                        localRecordObject = null;
                    }
                    // A record type other than a medicine or the kit root is logged as a warning
                    // and skipped, with no header added.
                    if (localRecordObject == null) {
                        operationLog.addEntry(new OperationLog.LogEntry("WARN",
                                "unknown syncable: " + localRecord.getClass().getName() + " for key: " + key));
                        continue;
                    }
                    final String rowTitle = buildCellTitle(localRecordObject, key);
                    addHeaderRow(parent, rowTitle, false);

                    // The remote value comes from the sync client and the local value from the
                    // local record, both read under the same key.
                    final Object remoteValue = syncClient.getFieldValue(source.getForm(), key);
                    final Object localValue = localRecord.getValue(key);
                    addConflictRow(source, parent, localValue, remoteValue, localRecord, key);
                } catch (JSONException exception) {
                    BiReporter.sendErrorWithThrowable("sync", "resolve_conflicts", exception);
                } catch (FieldNotFoundException exception) {
                    BiReporter.sendErrorWithThrowable("sync", "resolve_conflicts", exception);
                }
            }
        }
        Snackbar helpBar = Snackbar.make(parent, R.string.content_resolve_conflicts_how_to, Snackbar.LENGTH_SHORT);
        helpBar.show();
    }

    /**
     * Validates every choice before writing anything, applies the remote picks, and then clears
     * and syncs each affected kit. The screen closes only when no write failed.
     */
    private void saveResolution() {
        final TableLayout parent = findViewById(R.id.activity_conflict_resolve_table);
        final ArrayList<ConflictRowTag> conflictRows = new ArrayList<>();
        final HashSet<Medication> processedSources = new HashSet<>();
        final HashSet<Medication> errorSources = new HashSet<>();
        for (int index = 0; index < parent.getChildCount(); ++index) {
            final View candidate = parent.getChildAt(index);
            // Only table rows that carry a tag are conflict rows. Header rows have a null tag and
            // are passed over.
            if (!(candidate instanceof TableRow)) {
                continue;
            }
            final TableRow candidateRow = (TableRow)candidate;
            final ConflictRowTag tag = (ConflictRowTag)candidateRow.getTag();
            if (tag != null) {
                // One undecided row stops the whole save before any value is written, and an
                // indefinite snackbar stays up until the user acts.
                if (tag.selection == null) {
                    Snackbar saveForbidden = Snackbar.make(parent, R.string.content_resolve_save_forbidden, Snackbar.LENGTH_INDEFINITE);
                    saveForbidden.show();
                    return;
                }
                conflictRows.add(tag);
                processedSources.add(tag.source);
            }
        }
        final SyncClient syncClient = MedicineApp.getSyncManager(DialogUtils.getSyncUserAccount(this));
        for (ConflictRowTag tag : conflictRows) {
            // A local pick needs no write, because the local record already holds that value.
            if (tag.selection) {
                continue;
            }
            try {
                // The remote value is read again at save time instead of being taken from the cell
                // text, which holds only its formatted form.
                final Object syncValue = syncClient.getFieldValue(tag.source.getForm(), tag.key);
                applyResolution(tag.source, tag.syncable, syncValue, tag.key);
            } catch (JSONException exception) {
                BiReporter.sendErrorWithThrowable("sync", "resolve_conflicts", exception);
                errorSources.add(tag.source);
            }
        }

        // Kits whose keys had no local record join the set to be cleared and synced, even though
        // they had no row.
        for (Medication source : pendingSources) {
            processedSources.add(source);
        }

        for (Medication source : processedSources) {
            // A kit with a failed write keeps its conflicts and is not synced, so the user can try
            // again.
            if (errorSources.contains(source)) {
                continue;
            }
            syncClient.clearConflicts(source.getForm());
            final OperationLog operationLog = new OperationLog(source.getForm());
            // Read again, so a kit name picked above is the one synced.
            KitSyncer.syncAndPush(MedicineApp.getKitById(source.getId()), DialogUtils.getSyncUserAccount(this),
                operationLog, new Callback<Triplet>() {
                        @Override
                        public void onResult(Triplet value) {

                        }
                    }, this)
                .subscribe(new Action1<KitSyncer.SyncResult>() {
                    @Override
                    public void call(KitSyncer.SyncResult syncResult) {
                        if (syncResult.hasConflicts) {
                            KitSyncer.openKit(syncResult.kit, null, ConflictsActivity.this, operationLog);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (!(throwable instanceof SyncRootNotFoundException) && !(throwable instanceof InvalidSubscriptionException)) {
                            BiReporter.sendErrorWithThrowable("sync", "sync_after_resolve", throwable);
                            BiReporter.sendBatchLogs("sync", "sync_after_resolve", operationLog);
                        }
                        DialogUtils.showSyncErrorSnackbar(parent, ConflictsActivity.this, throwable, true);
                    }
                }, new Action0() {
                    @Override
                    public void call() {
                        // At completion, the operation log is sent only when the sync marked it as
                        // failed.
                        if (operationLog.isFailed()) {
                            BiReporter.sendBatchLogs("sync", "sync_after_resolve", operationLog);
                        }
                    }
                });
        }

        // With no failed writes the screen closes. Otherwise an indefinite failure snackbar is
        // shown and the table stays, so the user can save again.
        if (errorSources.size() == 0) {
            onBackPressed();
            return;
        }

        Snackbar helpBar = Snackbar.make(parent, R.string.shared_operation_failed, Snackbar.LENGTH_INDEFINITE);
        helpBar.show();
    }

    /**
     * Bulk path for keeping local values. No field is written; each kit with a form has its
     * conflicts cleared and is synced and pushed as stored locally. The screen closes right after
     * the syncs are subscribed.
     */
    private void useLocalValues() {
        final SyncClient syncClient = MedicineApp.getSyncManager(DialogUtils.getSyncUserAccount(this));
        for (Medication source : MedicineApp.getKitRepository().getAll()) {
            if (!source.hasForm()) {
                continue;
            }
            // Conflicts are cleared before the sync starts for that kit.
            syncClient.clearConflicts(source.getForm());
            OperationLog log = new OperationLog(source.getForm());
            KitSyncer.syncAndPush(source, DialogUtils.getSyncUserAccount(this),
                    log, new Callback<Triplet>() {
                        @Override
                        public void onResult(Triplet value) {

                        }
                    }, this)
                .subscribe(new Action1<KitSyncer.SyncResult>() {
                    @Override
                    public void call(KitSyncer.SyncResult syncResult) {
                        if (syncResult.hasConflicts) {
                            KitSyncer.openKit(syncResult.kit, null, ConflictsActivity.this, log);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (!(throwable instanceof SyncRootNotFoundException) && !(throwable instanceof InvalidSubscriptionException)) {
                            BiReporter.sendErrorWithThrowable("sync", "sync_after_resolve", throwable);
                            BiReporter.sendBatchLogs("sync", "sync_after_resolve", log);
                        }
                        // Sync errors here go to a notification rather than a snackbar on the
                        // table.
                        DialogUtils.showSyncErrorNotification(ConflictsActivity.this, throwable);
                    }
                }, new Action0() {
                    @Override
                    public void call() {
                        if (log.isFailed()) {
                            BiReporter.sendBatchLogs("sync", "sync_after_resolve", log);
                        }
                    }
                });
        }
        onBackPressed();
    }

    /**
     * Bulk path for taking remote values. A first pass writes every conflicting remote value into
     * the local records, and a second pass clears and syncs the kits whose writes all succeeded.
     */
    private void useRemoteValues() {
        final SyncClient syncClient = MedicineApp.getSyncManager(DialogUtils.getSyncUserAccount(this));
        final HashSet<Medication> errorMedications = new HashSet<>();
        for (Medication source : MedicineApp.getKitRepository().getAll()) {
            if (!source.hasForm()) {
                continue;
            }
            final OperationLog operationLog = new OperationLog(source.getForm());
            // Local changes are collected first, so findByPath can resolve each conflict key to
            // its local record.
            final StateStore stateStore = new StateStore(syncClient, source.getForm(), operationLog);
            KitSyncer.collectLocalChanges(source, stateStore, null, operationLog);

            final Collection<String> conflictKeys = syncClient.getConflictKeys(source.getForm());
            for (String conflictKey : conflictKeys) {
                try {
                    final Object conflictValue = syncClient.getFieldValue(source.getForm(), conflictKey);
                    // When findByPath returns null, applyResolution passes the key over without
                    // writing anything.
                    final Syncable target = stateStore.findByPath(conflictKey);
                    applyResolution(source, target, conflictValue, conflictKey);
                } catch (JSONException exception) {
                    BiReporter.sendErrorWithThrowable("sync", "resolve_conflicts", exception);
                    errorMedications.add(source);
                }
            }
        }

        // The kit list is read again from the repository, so the sync sees the records updated by
        // the first pass.
        for (Medication source : MedicineApp.getKitRepository().getAll()) {
            if (!source.hasForm()) {
                continue;
            }
            if (errorMedications.contains(source)) {
                continue;
            }
            syncClient.clearConflicts(source.getForm());
            OperationLog log = new OperationLog(source.getForm());
            KitSyncer.syncAndPush(source, DialogUtils.getSyncUserAccount(this),
                    log, new Callback<Triplet>() {
                        @Override
                        public void onResult(Triplet value) {

                        }
                    }, this)
                .subscribe(new Action1<KitSyncer.SyncResult>() {
                    @Override
                    public void call(KitSyncer.SyncResult syncResult) {
                        if (syncResult.hasConflicts) {
                            KitSyncer.openKit(syncResult.kit, null, ConflictsActivity.this, log);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (!(throwable instanceof SyncRootNotFoundException) && !(throwable instanceof InvalidSubscriptionException)) {
                            BiReporter.sendErrorWithThrowable("sync", "sync_after_resolve", throwable);
                            BiReporter.sendBatchLogs("sync", "sync_after_resolve", log);
                        }
                        DialogUtils.showSyncErrorNotification(ConflictsActivity.this, throwable);
                    }
                }, new Action0() {
                    @Override
                    public void call() {
                        if (log.isFailed()) {
                            BiReporter.sendBatchLogs("sync", "sync_after_resolve", log);
                        }
                    }
                });
        }

        // The screen closes only if every kit's writes succeeded. Otherwise a failure snackbar
        // stays on the table.
        if (errorMedications.size() == 0) {
            onBackPressed();
            return;
        }

        Snackbar helpBar = Snackbar.make(findViewById(R.id.activity_conflict_resolve_table), R.string.shared_operation_failed, Snackbar.LENGTH_INDEFINITE);
        helpBar.show();
    }

    @Override
    public void onClick(View view) {
        // Both cells carry the same tag. Comparing the view with localCell tells which side was
        // tapped.
        ConflictRowTag tag = (ConflictRowTag)view.getTag();
        if (view == tag.localCell) {
            // Tapping the side that is already selected clears the choice; tapping the other side,
            // or either side when nothing is chosen, selects the tapped side. For example: null
            // goes to true after a local tap, then to false after a remote tap, then back to null
            // after another remote tap.
            if (tag.selection != null && tag.selection) {
                tag.selection = null;
            } else {
                tag.selection = true;
            }
        } else {
            if (tag.selection != null && !tag.selection) {
                tag.selection = null;
            } else {
                tag.selection = false;
            }
        }

        // Both cells are repainted on every tap, so the side that lost the selection returns to
        // the default background.
        tag.localCell.setBackground(cellBackground(tag.selection, true));
        tag.remoteCell.setBackground(cellBackground(tag.selection, false));
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conflicts);

        // The date format follows the device's locale settings.
        dateFormat = android.text.format.DateFormat.getDateFormat(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        MedicineApp.init(this);

        FloatingActionButton saveFab = findViewById(R.id.activity_conflicts_fab);
        saveFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save button validates and applies the choices in the table.
                saveResolution();
            }
        });

        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Runs last, after dateFormat is set and MedicineApp is initialised, because building rows
        // formats dates and reads the kit repository.
        populateConflicts();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_conflicts, menu);
        // Returning true shows the menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both bulk actions ask for confirmation first. The negative button does nothing and
        // leaves the table as it is.
        int id = item.getItemId();

        if (id == R.id.action_conflicts_use_local) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.message_conflicts_use_local_question)
                    .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            useLocalValues();
                        }
                    })
                    .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create();
            dialog.show();
            return true;
        }
        if (id == R.id.action_conflicts_use_remote) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.message_conflicts_use_remote_question)
                    .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            useRemoteValues();
                        }
                    })
                    .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create();
            dialog.show();
            return true;
        }

        // Any other item, including the toolbar's own items, goes to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
