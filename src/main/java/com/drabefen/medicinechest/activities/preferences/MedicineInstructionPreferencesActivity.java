/*
 * Lets the user pick the source for medicine instructions, shows its description, and offers a
 * download or a version check for local sources. The spinner's choice is saved with
 * SharedDatabase.setCurrent, and updateSelection, updateButtons and both actions read it back with
 * SharedDatabase.fromPreferences. Whether a source is local controls the row label, whether the
 * button and checkbox are shown, and whether the button downloads "v1" instructions or only checks
 * the version. The client callbacks end in handleDownloadResult or handleUpdateResult, which
 * record timings with BiReporter, show a toast and refresh the button. onDownload locks
 * orientation, and it is unlocked in the dialog's cancel listener or at the end of
 * handleDownloadResult.
 */
package com.drabefen.medicinechest.activities.preferences;

import android.app.ProgressDialog;
import android.content.Context;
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
import app.medication.LocalDatabase;
import app.medication.SharedDatabase;

import com.drabefen.medicinechest.R;
import com.drabefen.medicinechest.clients.MedicineInstructionsClient;

import drabefen.core.util.Callback;
import drabefen.core.util.Triplet;

import java.util.HashMap;
import java.util.Map;

public class MedicineInstructionPreferencesActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    /**
     * The label is the localized name followed by the offline or online text in brackets, chosen
     * by isLocal. Two rows share the Russian name and differ only by this suffix. The description
     * is shown in contentText when the row is selected.
     */
    private static class InstructionItem {
        public SharedDatabase instruction;
        private String label;
        public final String description;
        public InstructionItem(String localisedName, String description, SharedDatabase instruction, Context context) {
            this.description = description;
            int resId = instruction.isLocal() ? R.string.preferences_settings_medicine_instructions_offline : R.string.preferences_settings_medicine_instructions_online;
            this.label = String.format("%s (%s)", localisedName, context.getString(resId));
            this.instruction = instruction;
        }

        public String toString() {
            return label;
        }
    }

    private TextView contentText;
    private CheckBox checkForUpdatesBox;
    private Button downloadButton;
    private Spinner instructionSpinner;

    /**
     * Rows are matched by id, so the object from fromPreferences need not be the row's instance.
     * An unknown id throws, and because setupSpinner calls this, that would fail onCreate.
     */
    private InstructionItem findItem(InstructionItem[] items, SharedDatabase database) {
        for (InstructionItem item : items) {
            if (item.instruction.getId() == database.getId())
                return item;
        }
        throw new RuntimeException("Medicine database not found: " + database.getId());
    }

    /**
     * Visibility depends on the saved source, not on the row, so setCurrent has to run first, as
     * onItemSelected does. A source that is not local hides the button and the checkbox.
     */
    private void updateSelection() {
        InstructionItem item = (InstructionItem)instructionSpinner.getSelectedItem();
        contentText.setText(item.description);
        if (!SharedDatabase.fromPreferences(this).isLocal()) {
            downloadButton.setVisibility(View.INVISIBLE);
            checkForUpdatesBox.setVisibility(View.INVISIBLE);
        } else {
            downloadButton.setVisibility(View.VISIBLE);
            checkForUpdatesBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * update is true only when the version refresh before a first download failed, so that failure
     * is filed under the update operation name. A CanceledException is recorded and returns early
     * with no toast and no orientation unlock; the dialog's cancel listener unlocks. Any other
     * outcome sends the timing with the error, which may be null. A null error counts as success
     * and calls updateButtons, so the button can switch to "update".
     */
    private void handleDownloadResult(Throwable error, long nanoTime, boolean update) {
        int message;
        String operation = update ? "medicine_instructions_update_version" : "medicine_instructions_download";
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
     * Orientation was not locked on this path, so nothing is unlocked. On success it checks
     * whether the "v1" instructions for this id are outdated. If they are, updateButtons switches
     * the button to download.
     */
    private void handleUpdateResult(SharedDatabase database, long nanoTime, Throwable error) {
        int message;
        BiReporter.sendTimingWithError("medicine_instructions_update_version", "handle", nanoTime, error);
        if (error != null) {
            message = R.string.shared_operation_failed;
        }
        else if (MedicineApp.getInstructionVersions().isOutdated(database.getId(), "v1")) {
            message = R.string.shared_database_update_available;
            updateButtons();
        }
        else {
            message = R.string.medicine_database_update_is_not_available;
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Download is offered when the source is local and its "v1" instructions are missing or
     * outdated. Otherwise the button runs onUpdateVersion. Example: a local source with current
     * "v1" data gets the "update" label. Each call installs a new click listener in place of the
     * previous one.
     */
    private void updateButtons() {
        SharedDatabase database = SharedDatabase.fromPreferences(this);
        if (database.isLocal()
                && (!MedicineApp.getInstructionVersions().exists(database.getId(), "v1")
                || MedicineApp.getInstructionVersions().isOutdated(database.getId(), "v1"))) {
            downloadButton.setText(R.string.shared_database_download);
            downloadButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onDownload(view);
                }
            });
        }
        else {
            downloadButton.setText(R.string.shared_database_update);
            downloadButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    onUpdateVersion(view);
                }
            });
        }
    }

    /**
     * The second and third rows both use the Russian name; the offline or online suffix in their
     * labels tells them apart.
     */
    private void setupSpinner() {
        InstructionItem[] items = new InstructionItem[] {
                new InstructionItem(
                        getString(R.string.shared_database_international),
                        getString(R.string.medicine_instructions_content_online),
                        SharedDatabase.international, this),
                new InstructionItem(
                        getString(R.string.shared_database_russian),
                        getString(R.string.medicine_instructions_content_offline),
                        SharedDatabase.russia, this),
                new InstructionItem(
                        getString(R.string.shared_database_russian),
                        getString(R.string.medicine_instructions_content_online),
                        SharedDatabase.online, this),
                new InstructionItem(
                        getString(R.string.shared_database_ukraine),
                        getString(R.string.medicine_instructions_content_online),
                        SharedDatabase.ukraine, this),
        };
        instructionSpinner = (Spinner)findViewById(R.id.content_medicine_instructions_current);
        ArrayAdapter<InstructionItem> adapter = new ArrayAdapter<>(this, R.layout.item_spinner, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        instructionSpinner.setAdapter(adapter);
        // The saved source is selected before the listener is attached. Spinner reports selections
        // after layout, so onItemSelected can still run once for this position, and that run is
        // what fills contentText through updateSelection.
        instructionSpinner.setSelection(adapter.getPosition(findItem(items, SharedDatabase.fromPreferences(this))));
        instructionSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Saves the checkbox state each time this handler runs.
     */
    public void onCheckForUpdates(View view) {
        SharedDatabase.setUpdateCheckEnabled(this, checkForUpdatesBox.isChecked());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medicine_instructions);
        // Runs before setupSpinner and updateButtons, which depend on
        // MedicineApp.getInstructionVersions().
        MedicineApp.init(this);
        checkForUpdatesBox = (CheckBox)findViewById(R.id.content_medicine_instructions_check_for_updates);
        downloadButton = (Button)findViewById(R.id.content_medicine_instructions_download);
        contentText = (TextView)findViewById(R.id.content_medicine_instructions_content);
        checkForUpdatesBox.setChecked(SharedDatabase.isUpdateCheckEnabled(this));
        setupSpinner();
        updateButtons();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Precondition: the saved source must be a LocalDatabase for the cast below. updateSelection
     * hides the button when the source is not local. Unlike the medicine database download, there
     * is no low-memory mode, so the dialog is always a horizontal bar from 0 to 100. With no "v1"
     * version stored (0 or less), updateVersion runs first and startDownload runs only after it
     * succeeds.
     */
    public void onDownload(View view) {
        EventLogger.logEvent("instruction_database", "download");
        long nanoTime = System.nanoTime();
        final MedicineInstructionsClient client = new MedicineInstructionsClient(this);
        final LocalDatabase database = (LocalDatabase)SharedDatabase.fromPreferences(this);
        int localVersion = MedicineApp.getInstructionVersions().getVersion(database.getId(), "v1", false);
        // A one-element array so the anonymous cancel listener can set a flag that the client
        // later reads through isCancelled.
        final Boolean[] canceled = new Boolean[] { false };
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setTitle(R.string.shared_database_download_dialog_title);
        progress.setMessage(getString(R.string.shared_database_download_dialog_message_downloading));
        progress.setIndeterminate(false);
        progress.setCanceledOnTouchOutside(false);
        progress.setMax(100);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                canceled[0] = true;
                AppUtils.dismissProgress(progress);
                AppUtils.unlockOrientation(MedicineInstructionPreferencesActivity.this);
            }
        });
        // The Cancel button goes through progress.cancel(), so it and a back press share the one
        // OnCancelListener.
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                progress.cancel();
            }
        });
        progress.show();
        // Locked after the dialog is shown. Every path that ends without cancelling reaches
        // handleDownloadResult, which unlocks.
        AppUtils.lockScreenOrientation(this);
        // Nothing stored locally yet: refresh the version info before downloading
        if (localVersion <= 0) {
            client.updateVersion(database, new Callback<Throwable>() {
                public void onResult(Throwable error) {
                    if (error != null) {
                        AppUtils.dismissProgress(progress);
                        handleDownloadResult(error, nanoTime, true);
                        return;
                    }
                    // Shadows the outer nanoTime, so the download timing does not include the
                    // version refresh.
                    final long nanoTime = System.nanoTime();
                    client.startDownload(database, new TaskCallback() {
                        public void onError(Throwable error) {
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
                    });
                }
            });
        }
        else {
            // Instructions already stored locally: the download starts right away, and a null
            // error in onError counts as a finished download.
            client.startDownload(database, new TaskCallback() {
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
            });
        }
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Saved before the updates because both read the source back through fromPreferences.
        SharedDatabase.setCurrent(this, ((InstructionItem)parent.getItemAtPosition(position)).instruction);
        updateSelection();
        updateButtons();
    }

    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * A version check with no dialog and no orientation lock. It needs the same LocalDatabase cast
     * as onDownload, and passes the database on so handleUpdateResult checks the same id.
     */
    public void onUpdateVersion(View view) {
        EventLogger.logEvent("instruction_database", "update");
        final long nanoTime = System.nanoTime();
        final MedicineInstructionsClient client = new MedicineInstructionsClient(this);
        final LocalDatabase database = (LocalDatabase)SharedDatabase.fromPreferences(this);
        client.updateVersion(database, new Callback<Throwable>() {
            public void onResult(Throwable error) {
                handleUpdateResult(database, nanoTime, error);
            }
        });
    }
}
