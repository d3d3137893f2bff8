/*
 * Lets the user pick the current medicine database, shows its description, and offers either a
 * download or a version check for it. The spinner's choice is saved with
 * MedicineDatabase.saveCurrent, and updateSelection, updateButtons and both actions read it back
 * with loadCurrent instead of keeping it in a field. updateButtons points the one button at
 * onDownload or onUpdateVersion, depending on whether the "v2" medicine table for that database is
 * missing or outdated. The asynchronous client calls report back through handleDownloadResult and
 * handleUpdateResult, which send timings to BiReporter, show a toast and refresh the button.
 * onDownload locks screen orientation, and it is unlocked in the progress dialog's cancel listener
 * or at the end of handleDownloadResult.
 */
package com.drabefen.medicinechest.activities.preferences;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.analytics.AppUtils;
import app.analytics.BiReporter;
import app.analytics.CanceledException;
import app.analytics.EventLogger;
import app.analytics.TaskCallback;
import app.core.MedicineApp;
import app.medication.MedicineDatabase;

import com.drabefen.medicinechest.R;
import com.drabefen.medicinechest.clients.MedicineDatabaseClient;

import drabefen.core.util.Callback;
import drabefen.core.util.Triplet;

import java.util.HashMap;
import java.util.Map;

public class MedicineDatabaseActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    /**
     * One spinner row: the visible label, the description shown in contentText when the row is
     * selected, and the database it stands for.
     */
    private static class DatabaseItem {
        public MedicineDatabase database;
        public String description;
        public String label;

        public DatabaseItem(String label, String description, MedicineDatabase database) {
            this.label = label;
            this.description = description;
            this.database = database;
        }

        /**
         * ArrayAdapter renders each row with toString, so this sets the text the user sees in the
         * spinner.
         */
        public String toString() {
            return label;
        }
    }

    private TextView contentText;
    private CheckBox checkForUpdatesBox;
    private CheckBox lowMemoryBox;
    private Button downloadButton;
    private Spinner databaseSpinner;

    /**
     * Rows are matched by id rather than by reference, so the object returned by loadCurrent need
     * not be the same instance as the constant stored in the row. An id that matches none of the
     * four rows throws, and because setupSpinner calls this, that would fail onCreate.
     */
    private DatabaseItem findItem(DatabaseItem[] items, MedicineDatabase database) {
        for (DatabaseItem item : items) {
            if (item.database.getId() == database.getId())
                return item;
        }
        throw new RuntimeException("Medicine database not found: " + database.getId());
    }

    /**
     * The selected row only supplies the description. Visibility depends on the database from
     * loadCurrent, so the selection must be saved before this runs, as onItemSelected does. A null
     * source name hides the button and both checkboxes.
     */
    private void updateSelection() {
        DatabaseItem item = (DatabaseItem)databaseSpinner.getSelectedItem();
        contentText.setText(item.description);
        MedicineDatabase database = MedicineDatabase.loadCurrent(this);
        if (database.getSourceName() == null) {
            downloadButton.setVisibility(View.INVISIBLE);
            lowMemoryBox.setVisibility(View.INVISIBLE);
            checkForUpdatesBox.setVisibility(View.INVISIBLE);
        } else {
            downloadButton.setVisibility(View.VISIBLE);
            lowMemoryBox.setVisibility(View.VISIBLE);
            checkForUpdatesBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Final step of onDownload. update is true only when the version refresh before a first
     * download failed, so that failure is filed under the update operation name. A
     * CanceledException is recorded as canceled and returns early with no toast and no orientation
     * unlock, leaving the unlock to the dialog's cancel listener. In every other case the timing
     * is sent with the error, which may be null. A null error counts as success, and updateButtons
     * is then called so the button can switch to "update".
     */
    private void handleDownloadResult(Throwable error, long nanoTime, boolean update) {
        String operation = update ? "medicine_database_update_version" : "medicine_database_download";
        int message;
        HashMap<String, Object> data = new HashMap<>();
        if (error instanceof CanceledException) {
            data.put("canceled", true);
            BiReporter.sendTimingWithData(operation, "canceled", nanoTime, data);
            return;
        }
        data.put("canceled", false);
        BiReporter.sendTimingWithErrorData(operation, "unknown", nanoTime, data, error);
        if (error != null) {
            message = R.string.shared_operation_failed;
        }
        else {
            message = R.string.medicine_database_database_updated;
            updateButtons();
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        AppUtils.unlockOrientation(this);
    }

    /**
     * Final step of onUpdateVersion. The orientation was never locked on this path, so nothing is
     * unlocked. On success it asks whether the "v2" table for this database is now outdated. If it
     * is, updateButtons switches the button to download, since the outdated check is part of its
     * download condition.
     */
    private void handleUpdateResult(MedicineDatabase database, long nanoTime, Throwable error) {
        int message;
        BiReporter.sendTimingWithError("medicine_database_update_version", "handle", nanoTime, error);
        if (error != null) {
            message = R.string.shared_operation_failed;
        }
        else if (MedicineApp.getMedicineTable().isOutdated(database.getId(), "v2")) {
            message = R.string.shared_database_update_available;
            updateButtons();
        }
        else {
            message = R.string.medicine_database_update_is_not_available;
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Download is offered when the current database has a source name and its "v2" table is
     * missing or outdated. Otherwise the button runs a version check. Example: source name set,
     * table exists, not outdated: the label is "update", a click runs onUpdateVersion, and the
     * low-memory box is hidden because only onDownload reads it. Each call installs a new click
     * listener in place of the previous one.
     */
    private void updateButtons() {
        MedicineDatabase database = MedicineDatabase.loadCurrent(this);
        if (database.getSourceName() != null
                && (!MedicineApp.getMedicineTable().exists(database.getId(), "v2")
                || MedicineApp.getMedicineTable().isOutdated(database.getId(), "v2"))) {
            downloadButton.setText(R.string.shared_database_download);
            downloadButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onDownload(view);
                }
            });
            lowMemoryBox.setVisibility(View.VISIBLE);
        }
        else {
            downloadButton.setText(R.string.shared_database_update);
            downloadButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onUpdateVersion(view);
                }
            });
            lowMemoryBox.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The Russian and USA descriptions end with the barcode scan-target text, and the Ukraine
     * description ends with its own scan-target text.
     */
    private void setupSpinner() {
        DatabaseItem[] items = new DatabaseItem[] {
                new DatabaseItem(
                        getString(R.string.shared_database_international),
                        getString(R.string.medicine_database_content_international),
                        MedicineDatabase.international),
                new DatabaseItem(
                        getString(R.string.shared_database_russian),
                        getString(R.string.medicine_database_content_russian) + getString(R.string.medicine_database_scan_target_barcode),
                        MedicineDatabase.russian),
                new DatabaseItem(
                        getString(R.string.shared_database_ukraine),
                        getString(R.string.medicine_database_content_ukraine) + getString(R.string.medicine_database_scan_target_ukraine),
                        MedicineDatabase.ukraine),
                new DatabaseItem(
                        getString(R.string.shared_database_usa),
                        getString(R.string.medicine_database_content_usa) + getString(R.string.medicine_database_scan_target_barcode),
                        MedicineDatabase.usa),
        };
        databaseSpinner = (Spinner)findViewById(R.id.content_medicine_database_current);
        ArrayAdapter<DatabaseItem> adapter = new ArrayAdapter<>(this, R.layout.item_spinner, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        databaseSpinner.setAdapter(adapter);
        // The saved database is selected before the listener is attached. Spinner reports
        // selections after layout, so onItemSelected can still run for this first position, saving
        // the same value again. That run is what calls updateSelection, which fills contentText;
        // onCreate does not.
        databaseSpinner.setSelection(adapter.getPosition(findItem(items, MedicineDatabase.loadCurrent(this))));
        databaseSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Saves the checkbox state each time this handler runs; nothing else in the class reads it
     * back except onCreate.
     */
    public void onCheckForUpdates(View view) {
        MedicineDatabase.setCheckForUpdates(this, checkForUpdatesBox.isChecked());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medicine_database);
        // Runs before setupSpinner and updateButtons, which depend on
        // MedicineApp.getMedicineTable().
        MedicineApp.init(this);
        contentText = (TextView)findViewById(R.id.content_medicine_database_content);
        checkForUpdatesBox = (CheckBox)findViewById(R.id.content_medicine_database_check_for_updates);
        lowMemoryBox = (CheckBox)findViewById(R.id.content_medicine_database_low_memory_consumption);
        downloadButton = (Button)findViewById(R.id.content_medicine_database_download);
        checkForUpdatesBox.setChecked(MedicineDatabase.isCheckForUpdates(this));
        setupSpinner();
        updateButtons();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Starts a cancelable download of the current database, with a progress dialog and the screen
     * orientation locked. If no local "v2" version exists (0 or less), updateVersion runs first
     * and the download starts only after it succeeds. Cancelling is cooperative: the dialog sets
     * canceled[0], and the client reads it through TaskCallback.isCancelled.
     */
    public void onDownload(View view) {
        EventLogger.logEvent("medicine_database", "download");
        long nanoTime = System.nanoTime();
        final MedicineDatabaseClient client = new MedicineDatabaseClient(this);
        final MedicineDatabase database = MedicineDatabase.loadCurrent(this);
        int localVersion = MedicineApp.getMedicineTable().getVersion(database.getId(), "v2", false);
        // A one-element array so the anonymous listeners can change a flag captured from this
        // method, since captured locals must be effectively final.
        final Boolean[] canceled = new Boolean[] { false };
        // Read once here, so changing the checkbox during a running download has no effect on it.
        final boolean lowMemory = lowMemoryBox.isChecked();
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setTitle(R.string.shared_database_download_dialog_title);
        progress.setMessage(getString(R.string.shared_database_download_dialog_message_downloading));
        progress.setCanceledOnTouchOutside(false);
        // In low-memory mode the dialog keeps its default style. Otherwise it becomes a horizontal
        // bar with a maximum of 100 for the values passed to AppUtils.updateProgress.
        if (!lowMemory) {
            progress.setIndeterminate(false);
            progress.setMax(100);
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                canceled[0] = true;
                AppUtils.dismissProgress(progress);
                AppUtils.unlockOrientation(MedicineDatabaseActivity.this);
            }
        });
        // The Cancel button goes through progress.cancel(), so it and a back press both reach the
        // same OnCancelListener that sets the flag.
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                progress.cancel();
            }
        });
        progress.show();
        AppUtils.lockScreenOrientation(this);
        // Nothing stored locally yet: refresh the version info before downloading
        if (localVersion <= 0) {
            client.updateVersion(database, new Callback<Throwable>() {
                public void onResult(Throwable error) {
                    if (error != null) {
                        if (progress != null)
                            AppUtils.dismissProgress(progress);
                        handleDownloadResult(error, nanoTime, true);
                        return;
                    }
                    // Shadows the outer nanoTime, so the download timing starts after the version
                    // refresh and does not include it.
                    final long nanoTime = System.nanoTime();
                    client.downloadDatabase(database, new TaskCallback() {
                        public void onError(Throwable error) {
                            if (progress != null)
                                AppUtils.dismissProgress(progress);
                            handleDownloadResult(error, nanoTime, false);
                        }

                        public boolean isCancelled() {
                            return canceled[0];
                        }
                    }, new Callback<Triplet>() {
                        @Override
                        public void onResult(Triplet arg) {
                            AppUtils.updateProgress(progress, arg);
                        }
                    }, lowMemory);
                }
            });
        }
        else {
            // Local data already exists, so the download starts right away. handleDownloadResult
            // treats a null error as a finished download.
            client.downloadDatabase(database, new TaskCallback() {
                public boolean isCancelled() {
                    return canceled[0];
                }

                public void onError(Throwable error) {
                    AppUtils.dismissProgress(progress);
                    handleDownloadResult(error, nanoTime, false);
                }
            }, new Callback<Triplet>() {
                @Override
                public void onResult(Triplet arg) {
                    AppUtils.updateProgress(progress, arg);
                }
            }, lowMemory);
        }
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Saved before the two updates because both read the current database back through
        // loadCurrent.
        MedicineDatabase.saveCurrent(this, ((DatabaseItem)parent.getItemAtPosition(position)).database);
        updateSelection();
        updateButtons();
    }

    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Public View handler that only asks BiReporter's sink to sync its events.
     */
    public void onSyncEvents(View view) {
        BiReporter.getSink().syncEvents();
    }

    /**
     * A version check with no dialog and no orientation lock. The start time and the database are
     * passed on so handleUpdateResult can time the check and look up the same id.
     */
    public void onUpdateVersion(View view) {
        EventLogger.logEvent("medicine_database", "update");
        final long nanoTime = System.nanoTime();
        final MedicineDatabaseClient client = new MedicineDatabaseClient(this);
        final MedicineDatabase database = MedicineDatabase.loadCurrent(this);
        client.updateVersion(database, new Callback<Throwable>() {
            public void onResult(Throwable error) {
                handleUpdateResult(database, nanoTime, error);
            }
        });
    }
}
