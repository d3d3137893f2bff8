/*
 * Manages the user's medicine kits: a spinner picks the current kit, and the options menu creates,
 * renames and deletes kits and shares, imports, syncs or unshares them through a per-account sync
 * client. A kit counts as shared when its form is set, and that form is the root key passed to the
 * sync client, KitSyncer and each OperationLog. When no sync account is stored, an action first
 * opens an account chooser, and onActivityResult saves the chosen account and resumes the action
 * selected by the request code. Long operations show a ProgressDialog driven by progressListener,
 * lock screen orientation and run RxJava chains on the io scheduler with results delivered on the
 * main thread. They collect per-kit OperationLogs that reportSyncErrors sends to BiReporter.
 * Sharing flows shareKit, then uploadKit, then askToShareKit, then pickContact (or the permission
 * fallback), then inviteUser.
 */
package com.drabefen.medicinechest.activities;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.core.MedicineApp;
import app.medication.Medication;
import app.medication.MedicationBuilder;
import app.kit.sync.KitSyncer;
import app.tutorial.TutorialShower;
import app.analytics.EventLogger;
import app.analytics.BiReporter;
import app.analytics.AppUtils;
import app.analytics.DialogUtils;
import drabefen.core.log.OperationLog;
import c.e.a.sync.SyncClient;
import sync.error.InvalidSubscriptionException;
import sync.error.SyncRootNotFoundException;
import sync.model.KeyGroup;
import drabefen.core.util.Callback;
import drabefen.core.util.Triplet;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import com.google.android.gms.common.AccountPicker;
import com.google.android.material.snackbar.Snackbar;
import com.drabefen.medicinechest.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Registers itself as the spinner's selection listener. refreshKitSpinner detaches and re-attaches
 * it each time the spinner is rebuilt.
 */
public class KitActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Request codes for startActivityForResult and requestPermissions. They must stay distinct
     * because onActivityResult routes on them. The first three share one branch that stores the
     * picked account and then resumes import, share or sync.
     */
    private static final int REQUEST_IMPORT_ACCOUNT = 0;

    private static final int REQUEST_SHARE_ACCOUNT = 1;

    private static final int REQUEST_SYNC = 2;

    private static final int REQUEST_PICK_CONTACT = 3;

    private static final int REQUEST_CONTACTS_PERMISSION = 4;

    /**
     * Used as the event category for EventLogger calls in onOptionsItemSelected, not as an
     * android.util.Log tag.
     */
    private static final String TAG = "kit";

    /**
     * Assigned in refreshKitSpinner, which onCreate calls, so it stays null until then. Besides
     * choosing the current kit, it serves as the anchor view for most snackbars and sync error
     * messages.
     */
    private Spinner kitSpinner;

    /**
     * Adapts sync progress to the dialog: third sets the maximum, second sets the current value,
     * and first replaces the message only when non-null. For example, (null, 3, 10) shows 3 of 10
     * and keeps the previous text.
     */
    private static Callback<Triplet> progressListener(final ProgressDialog progressDialog) {
        return new Callback<Triplet>() {
            @Override
            public void onResult(Triplet state) {
                progressDialog.setMax(state.third);
                progressDialog.setProgress(state.second);
                if (state.first != null) {
                    progressDialog.setMessage(state.first);
                }
            }
        };
    }

    /**
     * Matches on root key, not local id. Returns null when no kit has that key. rootKey must
     * be non-null because equals is called on it.
     */
    private static Medication findKitByRootKey(Medication[] kits, String rootKey) {
        for (Medication kit : kits) {
            if (rootKey.equals(kit.getForm())) {
                return kit;
            }
        }
        return null;
    }

    /**
     * Builds a determinate horizontal bar that neither back nor an outside touch can dismiss, so
     * it closes only when the code cancels or dismisses it. inviteUser reuses it and switches it
     * to a spinner.
     */
    private static ProgressDialog createHorizontalProgressDialog(
            int title, Activity activity
    ) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setTitle(title);
        return progressDialog;
    }

    /**
     * Syncs every shared kit with the given account. It returns at once when showConflictsWarning
     * reports that it showed a warning. Otherwise it shows the progress dialog, locks orientation
     * and subscribes inside an AsyncTask. The callback runs only when all syncs complete, never on
     * error.
     */
    static void syncKits(final String account, final Activity activity, final View view, final Callback callback) {
        if (DialogUtils.showConflictsWarning(view, activity, account)) {
            return;
        }

        final ProgressDialog progressDialog = createHorizontalProgressDialog(R.string.message_sync_sync_progress, activity);
        final Callback<Triplet> progressListener = progressListener(progressDialog);
        progressDialog.show();

        AppUtils.lockScreenOrientation(activity);

        //noinspection unchecked,unchecked
        new AsyncTask<Void, Triplet, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Only kits with a form are synced. logs is keyed by form, so a later kit with the
                // same form replaces the earlier entry in the map, although both kits are still
                // queued in syncs.
                List<Observable<KitSyncer.SyncResult>> syncs = new ArrayList<>();
                Map<String, OperationLog> logs = new HashMap<>();

                Medication[] kits = MedicineApp.getKitRepository().getAll();
                for (Medication kit : kits) {
                    if (kit.hasForm()) {
                        OperationLog log = new OperationLog(kit.getForm());
                        logs.put(kit.getForm(), log);
                        syncs.add(KitSyncer.syncAndPush(kit, account, log, progressListener, activity));
                    }
                }

                // concat runs the kit syncs one after another in repository order. The first error
                // ends the stream, so any kits after it are not synced in this pass.
                Observable.concat(syncs)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(result -> {
                            // A result with conflicts opens that kit through KitSyncer.openKit
                            // together with the log recorded under its form. Results without
                            // conflicts need no handling here.
                            if (result.hasConflicts) {
                                Medication foundKit = result.kit;
                                KitSyncer.openKit(foundKit, view, activity, logs.get(foundKit.getForm()));
                            }
                        }, throwable -> {
                            // A missing sync root or an invalid subscription is not reported to
                            // BiReporter, and neither are the failed logs. Every error still
                            // cancels the dialog and shows the sync error snackbar.
                            if (!(throwable instanceof SyncRootNotFoundException)) {
                                if (!(throwable instanceof InvalidSubscriptionException)) {
                                    BiReporter.sendErrorWithThrowable("sync", "sync_kits", throwable);
                                    //noinspection unchecked
                                    for (OperationLog errorLog : logs.values()) {
                                        if (errorLog.isFailed()) {
                                            BiReporter.sendBatchLogs("sync", "sync_kits", errorLog);
                                        }
                                    }
                                }
                            }
                            progressDialog.cancel();
                            DialogUtils.showSyncErrorSnackbar(view, activity, throwable, false);
                        }, () -> {
                            // On completion, every log is sent, including those of kits that did
                            // not fail. Any failure shows the indefinite failure snackbar before
                            // the dialog closes and the caller is notified.
                            reportSyncErrors(logs.values(), "sync", "sync_kits", view);

                            progressDialog.cancel();
                            callback.onResult(null);
                        });
                return null;
            }
        }.execute();
    }

    /**
     * Sends every log to BiReporter whether or not it failed, and returns true when at least one
     * failed. For example, with three logs of which one failed, it makes three batch sends, shows
     * one snackbar and sends one error event. uploadKit uses the result to decide whether to stop.
     */
    private static boolean reportSyncErrors(
            Collection<OperationLog> logs, String category, String action,
            View view
    ) {
        boolean errorsFound = false;
        for (OperationLog log : logs) {
            if (log.isFailed()) {
                BiReporter.sendBatchLogs(category, action, log);
                errorsFound = true;
            } else {
                BiReporter.sendBatchLogs(category, action, log);
            }
        }
        if (errorsFound) {
            Snackbar.make(view, R.string.shared_operation_failed, Snackbar.LENGTH_INDEFINITE).show();
            BiReporter.sendError(category, action, "Error found in batch logs");
        }
        return errorsFound;
    }

    /**
     * A null or empty name is rejected with a snackbar. Otherwise the new kit is made current
     * before the refresh, so findMatchingKit can locate it in the rebuilt spinner.
     */
    private void addKit() {
        DialogUtils.showTextInput(this,
                R.string.content_kit_enter_kit_name, "",
                name -> {
                    if (name == null || name.equals("")) {
                        Snackbar.make(kitSpinner, R.string.message_kit_incorrect_name, Snackbar.LENGTH_LONG).show();
                    } else {
                        Medication newKit = MedicineApp.getKitRepository().createKit(name);
                        MedicineApp.setCurrentKit(newKit);
                        refreshKitView();
                    }
                });
    }

    /**
     * loadCurrentKit must run after the delete and before refreshKitSpinner, because
     * findMatchingKit throws when the current kit is no longer in the repository.
     */
    private void removeKit(Medication kit) {
        MedicineApp.getKitRepository().deleteKit(kit);
        MedicineApp.loadCurrentKit();
        refreshKitView();
    }

    /**
     * The input starts with the current name and rejects null or empty input. The builder produces
     * a copy with the new name that is written to the repository. Only the spinner is rebuilt, and
     * it still finds the kit because findMatchingKit compares ids.
     */
    private void renameKit() {
        DialogUtils.showTextInput(this,
                R.string.content_kit_enter_kit_name,
                MedicineApp.getCurrentKit().getName(),
                name -> {
                    if (name == null || name.equals("")) {
                        Snackbar.make(kitSpinner, R.string.message_kit_incorrect_name, Snackbar.LENGTH_LONG).show();
                    } else {
                        Medication kit = MedicineApp.getCurrentKit();
                        MedicationBuilder builder = new MedicationBuilder(kit);
                        builder.setName(name);
                        kit = builder.build();
                        MedicineApp.getKitRepository().updateKit(kit);
                        refreshKitSpinner();
                    }
                });
    }

    /**
     * Requires the sync purchase. A kit that already has a form goes straight to the share prompt.
     * Otherwise the account's sync roots are fetched to enforce the shared-kit limit before the
     * kit is uploaded.
     */
    private void shareKit(String account) {
        if (!MedicineApp.getBilling().hasSync()) {
            DialogUtils.showPurchaseRequiredDialog(this);
            return;
        }

        Medication kit = MedicineApp.getCurrentKit();
        if (kit.hasForm()) {
            askToShareKit(kit);
        } else {
            final ProgressDialog progressDialog = createIndeterminateProgressDialog();
            progressDialog.show();

            MedicineApp.getSyncManager(account)
                    .fetchSyncRoots(true)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(users -> {
                        AppUtils.dismissProgress(progressDialog);
                        // no more kits may be shared from this account
                        if (users.size() >= 5) {
                            Snackbar snackbar = Snackbar.make(kitSpinner, R.string.message_sync_shared_kit_limit_reached, Snackbar.LENGTH_LONG);
                            ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(6);
                            snackbar.show();
                        } else {
                            uploadKit(kit, account);
                        }
                    }, throwable -> {
                        AppUtils.dismissProgress(progressDialog);

                        BiReporter.sendErrorWithThrowable("sync", "share_kit", throwable);
                        DialogUtils.showSyncErrorSnackbar(kitSpinner, this, throwable, false);
                    });
        }
    }

    /**
     * The positive button invites a person by picking a contact's email, which leads to
     * inviteUser. The negative button opens a share chooser with text instructions containing the
     * kit's form.
     */
    private void askToShareKit(final Medication kit) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.message_sync_share_kit_question)
                .setPositiveButton(R.string.message_sync_share_kit_question_invite, (dialog, which) -> pickContact())
                .setNegativeButton(R.string.message_sync_share_kit_question_instructions, (dialog, which) -> shareInstructions(kit.getForm()))
                .create().show();

    }

    /**
     * Lists the users of the current shared kit, read through getUsers, which may throw
     * JSONException. Picking one calls inviteUser with a null user to add and that account as the
     * user to remove. Unshared kits are only reported, with no message shown.
     */
    private void removeUser(final String syncUserAccount) {
        if (!MedicineApp.getBilling().hasSync()) {
            DialogUtils.showPurchaseRequiredDialog(this);
            return;
        }
        final Medication kit = MedicineApp.getCurrentKit();

        if (!kit.hasForm()) {
            BiReporter.sendError("sync", "remove_user", "kit is not shared");
            return;
        }

        try {
            KeyGroup users = MedicineApp.getSyncManager(syncUserAccount)
                    .getUsers(kit.getForm());
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.message_sync_remove_user);
            // The array is captured by the click handler, so the clicked index maps back to the
            // exact name shown in the list.
            final String[] items = users.users.toArray(new String[users.users.size()]);


            builder.setItems(items,
                    (dialog, which) -> {
                        dialog.dismiss();
                        inviteUser(syncUserAccount, kit, null, items[which]);
                    })
                    .show();
        } catch (final JSONException e) {
            BiReporter.sendErrorWithThrowable("sync", "remove_user", e);
        }
    }

    /**
     * Only a non-owner may stop syncing. An owner gets an error snackbar, and a JSON failure while
     * reading users aborts with a generic failure message. After confirmation, the kit's form is
     * cleared and saved locally and the share label is redrawn; this method makes no sync-client
     * call.
     */
    private void stopSync() {
        final Medication kit = MedicineApp.getCurrentKit();

        try {
            String syncUserAccount = DialogUtils.getSyncUserAccount(this);

            KeyGroup users = MedicineApp.getSyncManager(syncUserAccount)
                    .getUsers(kit.getForm());

            if (users.owner.equals(syncUserAccount)) {
                Snackbar.make(kitSpinner, R.string.message_sync_owner_stop_sync_error, Snackbar.LENGTH_LONG).show();
                return;
            }

        } catch (JSONException e) {
            BiReporter.sendErrorWithThrowable("sync", "stop_sync", e);
            Snackbar.make(kitSpinner, R.string.shared_operation_failed, Snackbar.LENGTH_LONG).show();
            return;
        }

        new AlertDialog.Builder(this)
                .setMessage(R.string.message_sync_stop_kit_sync_question)
                .setPositiveButton(R.string.dialog_yes, (dialog, which) -> {
                    MedicationBuilder builder = new MedicationBuilder(kit);
                    builder.setForm(null);
                    Medication unsharedKit = builder.build();
                    MedicineApp.getKitRepository().updateKit(unsharedKit);
                    updateShareState(unsharedKit);
                })
                .setNegativeButton(R.string.dialog_no, (dialog, which) -> {
                })
                .create().show();


    }

    /**
     * Exactly one of userToAdd and userToRemove is meant to be non-null, and both go to
     * updateUsers for the kit's form. The horizontal dialog is switched to an indeterminate
     * spinner because this call reports no progress.
     */
    private void inviteUser(final String userAccount, final Medication kit,
                            final String userToAdd,
                            final String userToRemove) {
        final ProgressDialog progressDialog = createHorizontalProgressDialog(
                R.string.message_sync_invite_user_progress, this);

        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        progressDialog.show();

        AppUtils.lockScreenOrientation(this);

        MedicineApp.getSyncManager(userAccount)
                .updateUsers(kit.getForm(), userToAdd, userToRemove)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ignored -> {
                    progressDialog.cancel();
                    // Only an added user triggers the share chooser with instructions. The kit is
                    // re-read by id so the label shows the stored state, and the menu is
                    // invalidated so the remove-user item's visibility is recomputed.
                    if (userToAdd != null) {
                        shareInstructions(kit.getForm());
                    }
                    updateShareState(MedicineApp.getKitById(kit.getId()));
                    invalidateOptionsMenu();

                }, throwable -> {
                    BiReporter.sendErrorWithThrowable("sync", "invite_user", throwable);
                    progressDialog.cancel();
                    DialogUtils.showSyncErrorSnackbar(kitSpinner, this, throwable, false);
                });
    }

    /**
     * After confirmation, an unshared kit, or a shared kit whose current account is not the owner,
     * is only removed locally. An owner first deletes the sync root remotely and removes the kit
     * locally on completion. A SyncRootNotFoundException also removes the kit locally, since the
     * root is already gone. Any exception thrown while reading users is reported and shown as a
     * sync error.
     */
    private void deleteKit() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.message_kit_delete_kit)
                .setPositiveButton(R.string.dialog_yes,
                        (dialog, which) -> {


                            try {
                                final Medication kit = MedicineApp.getCurrentKit();

                                if (kit.hasForm()) {
                                    final String syncAccount = DialogUtils.getSyncUserAccount(this);

                                    final KeyGroup usersInfo = MedicineApp
                                            .getSyncManager(syncAccount)
                                            .getUsers(kit.getForm());

                                    if (syncAccount.equals(usersInfo.owner)) {
                                        final ProgressDialog progressDialog = createIndeterminateProgressDialog();
                                        progressDialog.show();

                                        MedicineApp.getSyncManager(syncAccount)
                                                .deleteSyncRoot(kit.getForm())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(ignored -> {
                                                }, throwable -> {
                                                    if (throwable instanceof SyncRootNotFoundException) {
                                                        removeKit(kit);
                                                    } else if (throwable instanceof InvalidSubscriptionException) {
                                                        if (syncAccount.equals(usersInfo.owner)) {
                                                            DialogUtils.showSyncErrorSnackbar(kitSpinner, this, throwable, false);
                                                        } else {
                                                            removeKit(kit);
                                                        }
                                                    } else {
                                                        BiReporter.sendErrorWithThrowable("sync", "delete_kit", throwable);
                                                        DialogUtils.showSyncErrorSnackbar(kitSpinner, this, throwable, false);
                                                    }
                                                    // Every error path dismisses the dialog after
                                                    // handling the error, and the completion path
                                                    // dismisses it after removeKit.
                                                    AppUtils.dismissProgress(progressDialog);
                                                }, () -> {
                                                    removeKit(kit);
                                                    AppUtils.dismissProgress(progressDialog);
                                                });
                                    } else {
                                        removeKit(kit);
                                    }
                                } else {
                                    removeKit(kit);
                                }


                            } catch (Exception e) {
                                BiReporter.sendErrorWithThrowable("sync", "delete_kit", e);
                                DialogUtils.showSyncErrorSnackbar(kitSpinner, this, e, false);
                            }
                        })
                .setNegativeButton(R.string.dialog_no, (dialog, which) -> {
                })
                .create().show();
    }

    /**
     * Formats the instruction text from a string resource with two arguments, a fixed store
     * address and the kit's root key. It sends the text as plain-text ACTION_SEND through a
     * chooser, so the user picks the app that delivers it.
     */
    private void shareInstructions(String rootKey) {
        String message = getString(
                R.string.message_sync_share_instructions,
                "https://play.google.com/store/apps/details?id=com.drabefen.medicinechest",
                rootKey);

        Intent sendInstructionsIntent = new Intent(Intent.ACTION_SEND);
        sendInstructionsIntent.setType("text/plain");
        sendInstructionsIntent.putExtra(Intent.EXTRA_TEXT, message);

        startActivity(Intent.createChooser(
                sendInstructionsIntent,
                getString(R.string.action_send_instructions_chooser_title)
        ));

    }

    /**
     * Turns the local kit into a shared one. The value emitted by getOwner becomes the kit's form
     * and the root key of its log. The kit is saved with that form before syncAndPush runs, so the
     * repository already records it as shared during the upload. startInitTime feeds the timing
     * report on failure.
     */
    private void uploadKit(final Medication oldKit, final String account) {
        if (DialogUtils.showConflictsWarning(kitSpinner, this, account)) {
            return;
        }

        final long startInitTime = System.nanoTime();

        final ProgressDialog progressDialog = createHorizontalProgressDialog(R.string.message_sync_upload_progress, this);
        final Callback<Triplet> progressListener = progressListener(progressDialog);

        progressDialog.show();

        AppUtils.lockScreenOrientation(this);

        // A one-element array lets the lambdas assign and later read the log that is created
        // inside flatMap.
        final OperationLog[] logs = new OperationLog[1];

        MedicineApp.getSyncManager(account)
                .getOwner()
                .subscribeOn(Schedulers.io())
                .flatMap(rootKey -> {
                    MedicationBuilder builder = new MedicationBuilder(oldKit);
                    builder.setForm(rootKey);
                    Medication newKit = builder.build();
                    logs[0] = new OperationLog(rootKey);
                    MedicineApp.getKitRepository().updateKit(newKit);


                    return KitSyncer.syncAndPush(newKit, account, logs[0], progressListener, this)
                            .observeOn(AndroidSchedulers.mainThread())
                            .map(result -> {
                                // Runs on the main thread for each sync result. It opens the kit
                                // when conflicts were found, refreshes the spinner and menu, and
                                // emits the kit with its new form downstream.
                                if (result.hasConflicts) {
                                    KitSyncer.openKit(result.kit, kitSpinner, this, logs[0]);
                                }
                                refreshKitView();
                                return newKit;
                            });
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(newKit -> {
                    progressDialog.cancel();
                    // Any failed log stops the flow before the share prompt. The failure snackbar
                    // is then shown instead of the question.
                    if (reportSyncErrors(Collections.singletonList(logs[0]), "sync", "upload_kit", kitSpinner)) {
                        return;
                    }

                    askToShareKit(newKit);

                }, throwable -> {
                    BiReporter.sendTimingWithError("activity_init_sync_root", "upload_kit", startInitTime, throwable);
                    BiReporter.sendBatchLogs("sync", "upload_kit", logs[0]);
                    progressDialog.cancel();
                    DialogUtils.showSyncErrorSnackbar(kitSpinner, this, throwable, false);
                });
    }

    /**
     * Offers two paths: import every root on the account, or import one root key typed by the
     * user. The progress dialog and listener are built up front, but the dialog is shown only
     * after a choice is made.
     */
    private void importKit(final String account) {
        if (DialogUtils.showConflictsWarning(kitSpinner, this, account)) {
            return;
        }
        final long startTime = System.nanoTime();

        final ProgressDialog progressDialog = createHorizontalProgressDialog(R.string.message_sync_import_kit_progress, this);
        final Callback<Triplet> progressListener = progressListener(progressDialog);

        new AlertDialog.Builder(this)
                .setMessage(R.string.message_sync_import_kit_question)
                .setPositiveButton(R.string.message_sync_import_kit_question_all, (dialog, which) -> {
                    progressDialog.show();

                    AppUtils.lockScreenOrientation(this);

                    // Holds one log per cloud root key, so conflicts and failures can be matched
                    // back to their kit's form.
                    final Map<String, OperationLog> attempts = new HashMap<>();

                    MedicineApp.getSyncManager(account)
                            .fetchSyncRoots(false)
                            .flatMap(cloudKits -> {
                                List<Observable<KitSyncer.SyncResult>> syncs = new ArrayList<>();

                                // localKits is read once before the loop. A cloud root whose key
                                // matches a local kit's form is synced and pushed, and any other
                                // root is started from its key through startKitSync.
                                Medication[] localKits = MedicineApp.getKitRepository().getAll();
                                for (String rootKey : cloudKits) {
                                    OperationLog log = new OperationLog(rootKey);
                                    attempts.put(rootKey, log);

                                    Medication kit = findKitByRootKey(localKits, rootKey);
                                    if (kit != null) {
                                        syncs.add(KitSyncer.syncAndPush(kit, account, log, progressListener, KitActivity.this));
                                    } else {
                                        syncs.add(KitSyncer.startKitSync(rootKey, account, log, progressListener, KitActivity.this));
                                    }
                                }

                                return Observable.concat(syncs);
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(result -> {
                                if (result.hasConflicts) {
                                    Medication foundKit = result.kit;
                                    KitSyncer.openKit(foundKit, kitSpinner, KitActivity.this, attempts.get(foundKit.getForm()));
                                }
                            }, throwable -> {
                                // Only invalid-subscription errors skip reporting. Every other
                                // error sends timing plus each failed log before the dialog
                                // closes.
                                if (!(throwable instanceof InvalidSubscriptionException)) {
                                    BiReporter.sendTimingWithError("import_kit_all", "resolve_conflicts", startTime, throwable);
                                    //noinspection unchecked
                                    for (OperationLog errorLog : attempts.values()) {
                                        if (errorLog.isFailed()) {
                                            BiReporter.sendBatchLogs("sync", "import_kit_all", errorLog);
                                        }
                                    }
                                }

                                progressDialog.cancel();
                                DialogUtils.showSyncErrorSnackbar(kitSpinner, KitActivity.this, throwable, false);
                            }, () -> {
                                // On completion, all logs are reported and the view is refreshed,
                                // so newly imported kits appear in the spinner.
                                reportSyncErrors(attempts.values(), "sync", "import_kit_all", kitSpinner);

                                progressDialog.cancel();
                                refreshKitView();
                            });
                })
                .setNegativeButton(R.string.message_sync_import_kit_question_specific, (dialog, which) -> {
                    DialogUtils.showTextInput(KitActivity.this,
                            R.string.message_sync_import_kit_question_specific_title, "",
                            rootKey -> {
                                // Null or empty input shows the incorrect-root message. A key
                                // already used as a local kit's form names that kit and starts no
                                // sync.
                                if (rootKey != null && !rootKey.equals("")) {
                                    Medication alreadyImportedKit = findKitByRootKey(MedicineApp.getKitRepository().getAll(), rootKey);
                                    if (alreadyImportedKit != null) {
                                        Snackbar.make(kitSpinner,
                                                getString(R.string.message_sync_import_kit_already_imported, alreadyImportedKit.getName()),
                                                Snackbar.LENGTH_LONG).show();
                                    } else {
                                        final OperationLog log = new OperationLog(rootKey);

                                        progressDialog.show();

                                        AppUtils.lockScreenOrientation(this);

                                        KitSyncer.startKitSync(rootKey, account, log, progressListener, this)
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(importedKit -> {
                                                    if (importedKit.hasConflicts) {
                                                        KitSyncer.openKit(importedKit.kit, kitSpinner, this, log);
                                                    }
                                                    // Logs are reported even on success, so failures
                                                    // recorded inside the log still surface. The spinner
                                                    // is refreshed before the dialog is cancelled.
                                                    reportSyncErrors(Collections.singletonList(log), "sync", "import_kit", kitSpinner);
                                                    refreshKitView();
                                                    progressDialog.cancel();
                                                }, throwable -> {
                                                    // A missing root or an invalid subscription is not
                                                    // reported, but it still closes the dialog and shows
                                                    // the error snackbar.
                                                    if (!(throwable instanceof SyncRootNotFoundException)) {
                                                        if (!(throwable instanceof InvalidSubscriptionException)) {
                                                            BiReporter.sendTimingWithError("sync_import", "resolve_conflicts", startTime, throwable);
                                                            BiReporter.sendBatchLogs("sync", "import_kit", log);
                                                        }
                                                    }

                                                    progressDialog.cancel();
                                                    DialogUtils.showSyncErrorSnackbar(kitSpinner, this, throwable, false);
                                                });
                                    }
                                } else {
                                    Snackbar.make(kitSpinner, R.string.message_sync_root_incorrect, Snackbar.LENGTH_LONG).show();
                                }
                            })
                    ;
                })
                .create()
                .show();

    }

    /**
     * A spinner dialog that back cannot cancel, used for the single requests in shareKit and
     * deleteKit.
     */
    private ProgressDialog createIndeterminateProgressDialog() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.message_sync_indeterminate_progress));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    /**
     * An unshared kit shows the not-shared text. Otherwise the joined user list and the owner fill
     * the format string; for example, users a and b with owner c give "a, b" and "c". On an
     * exception the error is only reported, and the label keeps its previous text.
     */
    private void updateShareState(Medication kit) {
        TextView view = (TextView) findViewById(R.id.content_kit_current_share_state);

        if (!kit.hasForm()) {
            view.setText(R.string.content_kit_share_state_not_shared);
        } else {
            try {
                String syncAccount = DialogUtils.getSyncUserAccount(this);

                KeyGroup userInfo = MedicineApp
                        .getSyncManager(syncAccount)
                        .getUsers(kit.getForm());

                view.setText(getString(R.string.content_kit_share_state_shared,
                        TextUtils.join(", ", userInfo.users),
                        userInfo.owner));
            } catch (Exception e) {
                BiReporter.sendErrorWithThrowable("sync", "get_users_info", e);
            }
        }
    }

    /**
     * Matches by local id, unlike findKitByRootKey, which matches by root key. The current kit must be
     * present in the given array or this throws, which refreshKitSpinner does not catch.
     */
    private Medication findMatchingKit(Medication[] kits, Medication currentKit) {
        for (Medication kit : kits) {
            if (kit.getId() == currentKit.getId()) {
                return kit;
            }
        }
        throw new RuntimeException("Kit not found: " + currentKit.getId());
    }

    /**
     * From API 23, READ_CONTACTS is requested at runtime, and onRequestPermissionsResult either
     * calls this again or falls back to typed email. Older versions skip the runtime check. The
     * picker uses the email content URI, so the returned row has an address column.
     */
    private void pickContact() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.READ_CONTACTS) !=
                        PackageManager.PERMISSION_GRANTED) {


            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                    REQUEST_CONTACTS_PERMISSION);
        } else {
            startActivityForResult(new Intent(Intent.ACTION_PICK,
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI), REQUEST_PICK_CONTACT);
        }
    }

    /**
     * Restricts the chooser to the "com.google" account type without forcing a prompt. requestCode
     * tells onActivityResult which action to resume.
     */
    private void pickSyncAccount(int requestCode) {
        Intent intent = AccountPicker.newChooseAccountIntent(
                null,
                null,
                new String[]{
                        "com.google"
                },
                false, getString(R.string.message_sync_select_sync_account),
                null,
                null,
                null
        );

        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled chooser or picker returns silently for every request code. Other non-OK
        // results show an error and report the code.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        if (requestCode == REQUEST_IMPORT_ACCOUNT ||
                requestCode == REQUEST_SHARE_ACCOUNT ||
                requestCode == REQUEST_SYNC) {
            if (resultCode != RESULT_OK) {
                Snackbar.make(
                        findViewById(R.id.content_kit),
                        R.string.message_sync_select_sync_account_error,
                        Snackbar.LENGTH_INDEFINITE).show();
                BiReporter.sendError("sync", "select_account", "Result code: " + resultCode);
            } else {
                // The account is saved with apply(), which updates the in-memory preferences at
                // once and writes to disk in the background. The sync manager is then reset before
                // the pending action runs with the new account.
                String account = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                preferences.edit()
                        .putString(getString(R.string.key_preferences_sync_user_account),
                                account)
                        .apply();
                MedicineApp.resetSyncManager();

                if (requestCode == REQUEST_IMPORT_ACCOUNT) {
                    importKit(account);
                } else if (requestCode == REQUEST_SHARE_ACCOUNT) {
                    shareKit(account);
                } else if (requestCode == REQUEST_SYNC) {
                    syncKits(account, this, kitSpinner, ignored -> invalidateOptionsMenu());
                }
            }
        } else if (requestCode == REQUEST_PICK_CONTACT) {
            if (resultCode != RESULT_OK) {
                Snackbar.make(
                        findViewById(R.id.content_kit),
                        R.string.message_sync_select_other_user_account_error,
                        Snackbar.LENGTH_INDEFINITE).show();
                BiReporter.sendError("sync", "select_user", "Result code: " + resultCode);
            } else {
                Uri uri = data.getData();
                // Only the address column is queried. An empty cursor shows the no-email snackbar,
                // and the cursor is closed in both branches.
                Cursor cursor = getContentResolver().query(uri, new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    String email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
                    inviteUser(DialogUtils.getSyncUserAccount(this), MedicineApp.getCurrentKit(), email, null);
                } else {
                    Snackbar.make(findViewById(R.id.content_kit),
                            R.string.message_sync_select_other_user_account_no_email,
                            Snackbar.LENGTH_INDEFINITE).show();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kit);

        final long startTime = System.nanoTime();

        // MedicineApp.init must come before refreshKitSpinner, which reads the kit repository and
        // the current kit.
        MedicineApp.init(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        refreshKitSpinner();

        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp));
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // Timing starts after setContentView, so it covers init, toolbar setup and the first
        // spinner build.
        BiReporter.sendTiming("activity_kit_create", startTime);
    }

    /**
     * Hides or shows sync actions. Without an account, remove-user, stop-sync and
     * resolve-conflicts are hidden. For a shared kit, stop-sync shows only to a non-owner, and
     * remove-user stays visible only for an owner whose user list is not empty. An unshared kit
     * hides both, and resolve-conflicts follows hasConflicts. The tutorial call runs on every menu
     * rebuild.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_kit, menu);

        Medication kit = MedicineApp.getCurrentKit();

        String syncAccount = DialogUtils.getSyncUserAccount(this);
        if (syncAccount == null || syncAccount.equals("")) {
            menu.findItem(R.id.action_kit_remove_user).setVisible(false);
            menu.findItem(R.id.action_kit_stop_sync).setVisible(false);
            menu.findItem(R.id.action_kit_resolve_conflicts).setVisible(false);
        } else {
            SyncClient syncClient = MedicineApp.getSyncManager(syncAccount);

            if (kit.hasForm()) {
                try {
                    KeyGroup usersInfo = syncClient.getUsers(kit.getForm());
                    menu.findItem(R.id.action_kit_stop_sync)
                            .setVisible(!usersInfo.owner.equals(syncAccount));
                    if (!usersInfo.owner.equals(syncAccount) ||
                            (usersInfo.users.size() == 0)) {
                        menu.findItem(R.id.action_kit_remove_user).setVisible(false);
                    }
                } catch (Exception e) {
                    menu.findItem(R.id.action_kit_stop_sync).setVisible(false);
                    BiReporter.sendErrorWithThrowable("sync", "get_user_info", e);
                }
            } else {
                menu.findItem(R.id.action_kit_stop_sync).setVisible(false);
                menu.findItem(R.id.action_kit_remove_user).setVisible(false);
            }
            if (syncClient.hasConflicts()) {
                menu.findItem(R.id.action_kit_resolve_conflicts).setVisible(true);
            } else {
                menu.findItem(R.id.action_kit_resolve_conflicts).setVisible(false);
            }
        }


        TutorialShower.showKitTutorial(this);

        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View selectedItemView, int position, long id) {
        // The adapter holds Medication objects, so the selected item becomes the current kit
        // directly. The share label and menu are then updated to match it.
        Medication kit = (Medication) adapterView.getItemAtPosition(position);
        MedicineApp.setCurrentKit(kit);
        updateShareState(kit);
        invalidateOptionsMenu();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The account is read once per click. Share, import and sync treat null as not set and
        // open the account chooser with their own request code instead.
        String syncAccount = DialogUtils.getSyncUserAccount(this);

        switch (id) {
            case R.id.action_kit_add:
                EventLogger.logEvent(TAG, "create");
                addKit();
                return true;
            case R.id.action_kit_delete:
                EventLogger.logEvent(TAG, "delete");
                // Deleting is allowed only while more than one kit exists, so removeKit's
                // loadCurrentKit always has a kit left. With one kit, a message dialog is shown
                // instead.
                if (MedicineApp.getKitRepository().getAll().length > 1) {
                    deleteKit();
                } else {
                    DialogUtils.showMessageDialog(this, getString(R.string.message_kit_cannot_delete));
                }
                return true;
            case R.id.action_kit_rename:
                renameKit();
                return true;
            case R.id.action_kit_add_user:
                EventLogger.logEvent(TAG, "add_user");

                if (syncAccount == null) {
                    pickSyncAccount(REQUEST_SHARE_ACCOUNT);
                } else {
                    shareKit(syncAccount);
                }
                return true;
            case R.id.action_kit_remove_user:
                EventLogger.logEvent(TAG, "remove_user");
                removeUser(syncAccount);
                return true;
            case R.id.action_kit_stop_sync:
                stopSync();
                return true;
            case R.id.action_kit_import:
                EventLogger.logEvent(TAG, "import");
                if (syncAccount == null) {
                    pickSyncAccount(REQUEST_IMPORT_ACCOUNT);
                } else {
                    importKit(syncAccount);
                }
                return true;
            case R.id.action_kit_sync:
                EventLogger.logEvent("sync", "manual_sync");
                if (syncAccount == null) {
                    pickSyncAccount(REQUEST_SYNC);
                } else {
                    syncKits(syncAccount, this, kitSpinner, ignored -> invalidateOptionsMenu());
                }
                return true;
            case R.id.action_kit_resolve_conflicts:
                startActivity(new Intent(this, ConflictsActivity.class));
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The listener is detached while the adapter and selection are replaced and re-attached
     * afterwards. findMatchingKit returns the array's own element for the current kit's id, so
     * getPosition finds it even if the current-kit object is a different instance.
     */
    private void refreshKitSpinner() {
        Medication[] kits = MedicineApp.getKitRepository().getAll();

        kitSpinner = findViewById(R.id.content_kit_current);
        kitSpinner.setOnItemSelectedListener(null);

        ArrayAdapter<Medication> arrayAdapter = new ArrayAdapter<>(this, R.layout.item_spinner, kits);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        kitSpinner.setAdapter(arrayAdapter);
        kitSpinner.setSelection(arrayAdapter.getPosition(findMatchingKit(kits, MedicineApp.getCurrentKit())));
        kitSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Used after changes to the kit list or current kit, so both the spinner entries and the sync
     * menu items are recomputed.
     */
    private void refreshKitView() {
        refreshKitSpinner();
        invalidateOptionsMenu();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // grantResults can be empty when the request is interrupted, which is treated as a denial.
        // A grant calls pickContact again, which now opens the picker.
        if (requestCode == REQUEST_CONTACTS_PERMISSION) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickContact();
            } else {
                DialogUtils.showTextInput(this,
                        R.string.message_sync_share_kit_ask_for_user_account, "",
                        email -> {
                            // Without contact access, the address is typed by hand and must match
                            // Patterns.EMAIL_ADDRESS before inviteUser is called with it.
                            if (email == null
                                    || email.equals("")
                                    || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                                Snackbar.make(kitSpinner,
                                        R.string.message_sync_share_kit_invalid_user_account,
                                        Snackbar.LENGTH_LONG).show();
                            } else {
                                inviteUser(DialogUtils.getSyncUserAccount(KitActivity.this), MedicineApp.getCurrentKit(), email, null);
                            }
                        });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Menu visibility is recomputed each time the activity returns to the foreground, such as
        // after ConflictsActivity closes.
        invalidateOptionsMenu();
    }
}
