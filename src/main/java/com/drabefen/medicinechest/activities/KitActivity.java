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

import lib.chest.app.DataManager;
import lib.chest.app.model.Kit;
import lib.chest.app.model.KitBuilder;
import lib.chest.app.sync.KitSync;
import lib.chest.app.ui.ScreenHelper;
import lib.chest.app.util.Analytics;
import lib.chest.app.util.AppLog;
import lib.chest.app.util.ProgressUtils;
import lib.chest.app.util.UiUtils;
import lib.chest.cloud.log.SyncLog;
import c.e.a.sync.SyncClient;
import sync.error.InvalidSubscriptionException;
import sync.error.SyncRootNotFoundException;
import sync.model.KeyGroup;
import lib.chest.cloud.task.Listener;
import lib.chest.cloud.task.Progress;

import com.google.android.material.snackbar.Snackbar;
import com.drabefen.medicinechest.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class KitActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    private static final int REQUEST_IMPORT_ACCOUNT = 0;

    private static final int REQUEST_SHARE_ACCOUNT = 1;

    private static final int REQUEST_SYNC = 2;

    private static final int REQUEST_PICK_CONTACT = 3;

    private static final int REQUEST_CONTACTS_PERMISSION = 4;

    private static final String TAG = "kit";

    private Spinner kitSpinner;

    /**
     * Mirrors progress into the dialog. A null message keeps the previous text.
     */
    private static Listener<Progress> progressListener(final ProgressDialog progressDialog) {
        return new Listener<Progress>() {
            @Override
            public void onEvent(Progress state) {
                progressDialog.setMax(state.max);
                progressDialog.setProgress(state.progress);
                if (state.message != null) {
                    progressDialog.setMessage(state.message);
                }
            }
        };
    }

    /**
     * Matches on root key, not local id. Returns null when no kit has that key. id must be
     * non-null because equals is called on it.
     */
    private static Kit findKitById(Kit[] kits, String id) {
        for (Kit kit : kits) {
            if (id.equals(kit.getRootKey())) {
                return kit;
            }
        }
        return null;
    }

    /**
     * Neither back nor outside taps close it, so only code can dismiss it.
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
     * Returns before showing any dialog when sync is unavailable. Only kits that are already
     * shared take part.
     */
    static void syncKits(final String account, final Activity activity, final View view, final Listener callback) {
        if (UiUtils.isSyncUnavailable(view, activity, account)) {
            return;
        }

        final ProgressDialog progressDialog = createHorizontalProgressDialog(R.string.message_sync_sync_progress, activity);
        final Listener<Progress> progressListener = progressListener(progressDialog);
        progressDialog.show();

        ProgressUtils.begin(activity);

        //noinspection unchecked,unchecked
        new AsyncTask<Void, Progress, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                List maybeKits = new ArrayList<>();
                Map<String, SyncLog> logs = new HashMap<>();

                // Read inside doInBackground, so the store lookup runs off the UI thread. With no
                // shared kits the list stays empty.
                Kit[] kits = DataManager.getKitStore().getAll();
                for (Kit kit : kits) {
                    if (kit.isShared()) {
                        SyncLog log = new SyncLog(kit.getRootKey());
                        logs.put(kit.getRootKey(), log);
                        maybeKits.add(KitSync.sync(kit, account, log, progressListener, activity));
                    }
                }

                // One entry per shared kit. A result with hasConflicts opens the conflict view
                // with that kit's own log, looked up by root key, so the logs map must be filled
                // before this runs.
                f.c_2.a(maybeKits)
                        .v(f.o.a.b())
                        .n(f.i.b.a.b())
                        .u(kit -> {
                            if (kit.hasConflicts) {
                                Kit foundKit = kit.kit;
                                KitSync.showConflicts(foundKit, view, activity, logs.get(foundKit.getRootKey()));
                            }
                        }, throwable -> {
                            // Missing-root and invalid-subscription failures are not logged as
                            // errors. The dialog is still closed and the error is still shown to
                            // the user.
                            if (!(throwable instanceof SyncRootNotFoundException)) {
                                if (!(throwable instanceof InvalidSubscriptionException)) {
                                    AppLog.error("sync", "sync_kits", throwable);
                                    //noinspection unchecked
                                    for (SyncLog errorLog : logs.values()) {
                                        if (errorLog.hasErrors()) {
                                            AppLog.logOperation("sync", "sync_kits", errorLog);
                                        }
                                    }
                                }
                            }
                            progressDialog.cancel();
                            UiUtils.showError(view, activity, throwable, false);
                        }, () -> {
                            // The callback runs only on completion, with null. On error it is not
                            // called, so callers must not rely on it to refresh state.
                            reportSyncErrors(logs.values(), "sync", "sync_kits", view);

                            progressDialog.cancel();
                            callback.onEvent(null);
                        });
                return null;
            }
        }.execute();
    }

    /**
     * Every log is written with logOperation whether it failed or not; only the flag differs. The
     * result is true when at least one log has errors, and then an indefinite snackbar is shown.
     * uploadKit uses that result to skip the share prompt.
     */
    private static boolean reportSyncErrors(
            Collection<SyncLog> logs, String category, String action,
            View view
    ) {
        boolean errorsFound = false;
        for (SyncLog log : logs) {
            if (log.hasErrors()) {
                AppLog.logOperation(category, action, log);
                errorsFound = true;
            } else {
                AppLog.logOperation(category, action, log);
            }
        }
        if (errorsFound) {
            Snackbar.make(view, R.string.shared_operation_failed, Snackbar.LENGTH_INDEFINITE).show();
            AppLog.warn(category, action, "Error found in batch logs");
        }
        return errorsFound;
    }

    private void addKit() {
        UiUtils.askForText(this,
                R.string.content_kit_enter_kit_name, "",
                name -> {
                    // Only null or empty names are rejected. A name of spaces is accepted.
                    if (name == null || name.equals("")) {
                        Snackbar.make(kitSpinner, R.string.message_kit_incorrect_name, Snackbar.LENGTH_LONG).show();
                    } else {
                        Kit newKit = DataManager.getKitStore().create(name);
                        DataManager.setCurrentKit(newKit);
                        refreshKitView();
                    }
                });
    }

    /**
     * The current kit is reset before refreshing. Otherwise findMatchingKit would look for the
     * removed kit and throw.
     */
    private void removeKit(Kit kit) {
        DataManager.getKitStore().remove(kit);
        DataManager.resetCurrentKit();
        refreshKitView();
    }

    private void renameKit() {
        UiUtils.askForText(this,
                R.string.content_kit_enter_kit_name,
                DataManager.getCurrentKit().getName(),
                name -> {
                    if (name == null || name.equals("")) {
                        Snackbar.make(kitSpinner, R.string.message_kit_incorrect_name, Snackbar.LENGTH_LONG).show();
                    } else {
                        // The current kit is read again when the dialog returns. The builder
                        // produces a new instance that replaces it in the store.
                        Kit kit = DataManager.getCurrentKit();
                        KitBuilder builder = new KitBuilder(kit);
                        builder.setName(name);
                        kit = builder.build();
                        DataManager.getKitStore().update(kit);
                        refreshKitSpinner();
                    }
                });
    }

    private void shareKit(String account) {
        if (!DataManager.getAccountState().isSyncAllowed()) {
            UiUtils.showSyncNotAllowed(this);
            return;
        }

        Kit kit = DataManager.getCurrentKit();
        // An already shared kit skips the root listing and upload and goes straight to the
        // invite/instructions choice.
        if (kit.isShared()) {
            askToShareKit(kit);
        } else {
            final ProgressDialog progressDialog = createIndeterminateProgressDialog();
            progressDialog.show();

            DataManager.getSyncClient(account)
                    .listRoots(true)
                    .n(f.i.b.a.b())
                    .t(users -> {
                        ProgressUtils.dismiss(progressDialog);
                        // no more kits may be shared from this account
                        if (users.size() >= 5) {
                            Snackbar snackbar = Snackbar.make(kitSpinner, R.string.message_sync_shared_kit_limit_reached, Snackbar.LENGTH_LONG);
                            ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(6);
                            snackbar.show();
                        } else {
                            uploadKit(kit, account);
                        }
                    }, throwable -> {
                        ProgressUtils.dismiss(progressDialog);

                        AppLog.error("sync", "share_kit", throwable);
                        UiUtils.showError(kitSpinner, this, throwable, false);
                    });
        }
    }

    private void askToShareKit(final Kit kit) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.message_sync_share_kit_question)
                .setPositiveButton(R.string.message_sync_share_kit_question_invite, (dialog1, which) -> pickContact())
                .setNegativeButton(R.string.message_sync_share_kit_question_instructions, (dialog12, which) -> shareInstructions(kit.getRootKey()))
                .create().show();

    }

    /**
     * The menu offers this only to the owner of a shared kit that has at least one user.
     */
    private void removeUser(final String syncUserAccount) {
        if (!DataManager.getAccountState().isSyncAllowed()) {
            UiUtils.showSyncNotAllowed(this);
            return;
        }
        final Kit kit = DataManager.getCurrentKit();

        if (!kit.isShared()) {
            AppLog.warn("sync", "remove_user", "kit is not shared");
            return;
        }

        try {
            KeyGroup users = DataManager.getSyncClient(syncUserAccount)
                    .getKeyGroup(kit.getRootKey());
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.message_sync_remove_user);
            // The array is captured so the tapped index maps back to the same account string.
            final String[] items = users.users.toArray(new String[users.users.size()]);


            builder.setItems(items,
                    (dialog, which) -> {
                        dialog.dismiss();
                        // Removal goes through the same update call as invites, with no user to
                        // add.
                        inviteUser(syncUserAccount, kit, null, items[which]);
                    })
                    .show();
        } catch (final JSONException e) {
            AppLog.error("sync", "remove_user", e);
        }
    }

    /**
     * The owner cannot stop syncing their own kit; only members get the confirmation dialog.
     */
    private void stopSync() {
        final Kit kit = DataManager.getCurrentKit();

        try {
            String syncUserAccount = UiUtils.getSyncAccount(this);

            KeyGroup users = DataManager.getSyncClient(syncUserAccount)
                    .getKeyGroup(kit.getRootKey());

            if (users.owner.equals(syncUserAccount)) {
                Snackbar.make(kitSpinner, R.string.message_sync_owner_stop_sync_error, Snackbar.LENGTH_LONG).show();
                return;
            }

        } catch (JSONException e) {
            AppLog.error("sync", "stop_sync", e);
            Snackbar.make(kitSpinner, R.string.shared_operation_failed, Snackbar.LENGTH_LONG).show();
        }

        new AlertDialog.Builder(this)
                .setMessage(R.string.message_sync_stop_kit_sync_question)
                .setPositiveButton(R.string.dialog_yes, (dialog, which) -> {
                    KitBuilder builder = new KitBuilder(kit);
                    // Only the local kit loses its root key here; nothing is sent to the sync
                    // service.
                    builder.setRootKey(null);
                    Kit unsharedKit = builder.build();
                    DataManager.getKitStore().update(unsharedKit);
                    updateShareState(unsharedKit);
                })
                .setNegativeButton(R.string.dialog_no, (dialog, which) -> {
                })
                .create().show();


    }

    /**
     * Callers pass exactly one of userToAdd and userToRemove; the other is null. Instructions are
     * sent only when a user is added.
     */
    private void inviteUser(final String userAccount, final Kit kit,
                            final String userToAdd,
                            final String userToRemove) {
        final ProgressDialog progressDialog = createHorizontalProgressDialog(
                R.string.message_sync_invite_user_progress, this);

        // Reuses the horizontal factory for its title and non-cancelable setup, then switches to a
        // spinner because no progress count is reported.
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        progressDialog.show();

        ProgressUtils.begin(this);

        DataManager.getSyncClient(userAccount)
                .updateUsers(kit.getRootKey(), userToAdd, userToRemove)
                .v(f.o.a.b())
                .n(f.i.b.a.b())
                .t(moved -> {
                    progressDialog.cancel();
                    if (userToAdd != null) {
                        shareInstructions(kit.getRootKey());
                    }
                    // Reloads the kit by id instead of using the instance passed in, so the share
                    // text reflects the stored kit.
                    updateShareState(DataManager.getKit(kit.getId()));
                    invalidateOptionsMenu();

                }, throwable -> {
                    AppLog.error("sync", "invite_user", throwable);
                    progressDialog.cancel();
                    UiUtils.showError(kitSpinner, this, throwable, false);
                });
    }

    /**
     * Only the owner deletes the remote root; a member only removes the local copy. Local removal
     * happens on completion, or when the root is already gone remotely.
     */
    private void deleteKit() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.message_kit_delete_kit)
                .setPositiveButton(R.string.dialog_yes,
                        (dialog, which) -> {


                            try {
                                final Kit kit = DataManager.getCurrentKit();

                                if (kit.isShared()) {
                                    final String syncAccount = UiUtils.getSyncAccount(this);

                                    final KeyGroup usersInfo = DataManager
                                            .getSyncClient(syncAccount)
                                            .getKeyGroup(kit.getRootKey());

                                    if (syncAccount.equals(usersInfo.owner)) {
                                        final ProgressDialog progressDialog = createIndeterminateProgressDialog();
                                        progressDialog.show();

                                        DataManager.getSyncClient(syncAccount)
                                                .deleteRoot(kit.getRootKey())
                                                .n(f.i.b.a.b())
                                                .u(iFoo -> {
                                                }, throwable -> {
                                                    // The root no longer exists remotely, so only the
                                                    // local kit remains to be removed.
                                                    if (throwable instanceof SyncRootNotFoundException) {
                                                        removeKit(kit);
                                                    } else if (throwable instanceof InvalidSubscriptionException) {
                                                        if (syncAccount.equals(usersInfo.owner)) {
                                                            UiUtils.showError(kitSpinner, this, throwable, false);
                                                        } else {
                                                            removeKit(kit);
                                                        }
                                                    } else {
                                                        AppLog.error("sync", "delete_kit", throwable);
                                                        UiUtils.showError(kitSpinner, this, throwable, false);
                                                    }
                                                    ProgressUtils.dismiss(progressDialog);
                                                }, () -> {
                                                    removeKit(kit);
                                                    ProgressUtils.dismiss(progressDialog);
                                                });
                                    } else {
                                        removeKit(kit);
                                    }
                                } else {
                                    removeKit(kit);
                                }


                            } catch (Exception e) {
                                AppLog.error("sync", "delete_kit", e);
                                UiUtils.showError(kitSpinner, this, e, false);
                            }
                        })
                .setNegativeButton(R.string.dialog_no, (dialog, which) -> {
                })
                .create().show();
    }

    /**
     * The argument is the kit's root key. It is placed in the message so the recipient can enter
     * it in the specific-import prompt.
     */
    private void shareInstructions(String kit) {
        String message = getString(
                R.string.message_sync_share_instructions,
                "https://play.google.com/store/apps/details?id=com.drabefen.medicinechest",
                kit);

        Intent sendInstructionsIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendInstructionsIntent.setType("text/plain");
        sendInstructionsIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);

        startActivity(Intent.createChooser(
                sendInstructionsIntent,
                getString(R.string.action_send_instructions_chooser_title)
        ));

    }

    /**
     * A new root is created, and the kit is saved with that root key before its first sync starts.
     * A later sync failure therefore still leaves the kit stored with the key.
     */
    private void uploadKit(final Kit oldKit, final String account) {
        if (UiUtils.isSyncUnavailable(kitSpinner, this, account)) {
            return;
        }

        // Start time for timedError when the upload fails.
        final long startInitTime = System.nanoTime();

        final ProgressDialog progressDialog = createHorizontalProgressDialog(R.string.message_sync_upload_progress, this);
        final Listener<Progress> progressListener = progressListener(progressDialog);

        progressDialog.show();

        ProgressUtils.begin(this);

        // A one-element array lets the lambdas below fill in the log after the root key arrives.
        final SyncLog[] logs = new SyncLog[1];

        DataManager.getSyncClient(account)
                .createRoot()
                .v(f.o.a.b())
                .g(rootKey -> {
                    KitBuilder builder = new KitBuilder(oldKit);
                    builder.setRootKey(rootKey);
                    Kit newKit = builder.build();
                    logs[0] = new SyncLog(rootKey);
                    DataManager.getKitStore().update(newKit);


                    return KitSync.sync(newKit, account, logs[0], progressListener, this)
                            .n(f.i.b.a.b())
                            .l(kit -> {
                                if (kit.hasConflicts) {
                                    KitSync.showConflicts(kit.kit, kitSpinner, this, logs[0]);
                                }
                                refreshKitView();
                                // Hands on the kit that carries the new root key, not the sync
                                // result, so askToShareKit offers that key.
                                return newKit;
                            });
                })
                .n(f.i.b.a.b())
                .t(newKit -> {
                    progressDialog.cancel();
                    // Errors in the upload log stop the flow here, and the user is not asked to
                    // share.
                    if (reportSyncErrors(Collections.singletonList(logs[0]), "sync", "upload_kit", kitSpinner)) {
                        return;
                    }

                    askToShareKit(newKit);

                }, throwable -> {
                    AppLog.timedError("activity_init_sync_root", "upload_kit", startInitTime, throwable);
                    AppLog.logOperation("sync", "upload_kit", logs[0]);
                    progressDialog.cancel();
                    UiUtils.showError(kitSpinner, this, throwable, false);
                });
    }

    /**
     * Two paths are offered. "All" syncs every remote root: kits already present locally by root
     * key are synced, the rest are downloaded. "Specific" downloads one root key the user types.
     */
    private void importKit(final String account) {
        if (UiUtils.isSyncUnavailable(kitSpinner, this, account)) {
            return;
        }
        final long startTime = System.nanoTime();

        // Created once and shared by both choices, but shown only on the path the user picks.
        final ProgressDialog progressDialog = createHorizontalProgressDialog(R.string.message_sync_import_kit_progress, this);
        final Listener<Progress> progressListener = progressListener(progressDialog);

        new AlertDialog.Builder(this)
                .setMessage(R.string.message_sync_import_kit_question)
                .setPositiveButton(R.string.message_sync_import_kit_question_all, (dialog, which) -> {
                    progressDialog.show();

                    ProgressUtils.begin(this);

                    // Keyed by root key, so the conflict handler can find the log for each result.
                    final Map<String, SyncLog> attempts = new HashMap<>();

                    DataManager.getSyncClient(account)
                            .listRoots(false)
                            .g(cloudKits -> {
                                List kitsToUpload = new ArrayList<>();

                                Kit[] localKits = DataManager.getKitStore().getAll();
                                for (String rootKey : cloudKits) {
                                    SyncLog log = new SyncLog(rootKey);
                                    attempts.put(rootKey, log);

                                    Kit kit = findKitById(localKits, rootKey);
                                    if (kit != null) {
                                        kitsToUpload.add(KitSync.sync(kit, account, log, progressListener, KitActivity.this));
                                    } else {
                                        kitsToUpload.add(KitSync.download(rootKey, account, log, progressListener, KitActivity.this));
                                    }
                                }

                                return f.c_2.a(kitsToUpload);
                            })
                            .n(f.i.b.a.b())
                            .u(kit -> {
                                if (kit.hasConflicts) {
                                    Kit foundKit = kit.kit;
                                    KitSync.showConflicts(foundKit, kitSpinner, KitActivity.this, attempts.get(foundKit.getRootKey()));
                                }
                            }, throwable -> {
                                // Invalid-subscription failures are shown but not logged as
                                // errors.
                                if (!(throwable instanceof InvalidSubscriptionException)) {
                                    AppLog.timedError("import_kit_all", "resolve_conflicts", startTime, throwable);
                                    //noinspection unchecked
                                    for (SyncLog errorLog : attempts.values()) {
                                        if (errorLog.hasErrors()) {
                                            AppLog.logOperation("sync", "import_kit_all", errorLog);
                                        }
                                    }
                                }

                                progressDialog.cancel();
                                UiUtils.showError(kitSpinner, KitActivity.this, throwable, false);
                            }, () -> {
                                reportSyncErrors(attempts.values(), "sync", "import_kit_all", kitSpinner);

                                progressDialog.cancel();
                                refreshKitView();
                            });
                })
                .setNegativeButton(R.string.message_sync_import_kit_question_specific, (dialog, which) -> {
                    UiUtils.askForText(KitActivity.this,
                            R.string.message_sync_import_kit_question_specific_title, "",
                            rootKey -> {
                                // An empty or null key is rejected. A key that is already present
                                // locally is refused, with the name of the existing kit.
                                if (rootKey != null && !rootKey.equals("")) {
                                    Kit alreadyImportedKit = findKitById(DataManager.getKitStore().getAll(), rootKey);
                                    if (alreadyImportedKit != null) {
                                        Snackbar.make(kitSpinner,
                                                getString(R.string.message_sync_import_kit_already_imported, alreadyImportedKit.getName()),
                                                Snackbar.LENGTH_LONG).show();
                                    } else {
                                        final SyncLog log = new SyncLog(rootKey);

                                        progressDialog.show();

                                        ProgressUtils.begin(this);

                                        KitSync.download(rootKey, account, log, progressListener, this)
                                                .v(f.o.a.b())
                                                .n(f.i.b.a.b())
                                                .t(importedKit -> {
                                                    if (importedKit.hasConflicts) {
                                                        KitSync.showConflicts(importedKit.kit, kitSpinner, this, log);
                                                    }
                                                    reportSyncErrors(Collections.singletonList(log), "sync", "import_kit", kitSpinner);
                                                    refreshKitView();
                                                    progressDialog.cancel();
                                                }, throwable -> {
                                                    // Missing-root and invalid-subscription failures
                                                    // skip error logging but are still shown.
                                                    if (!(throwable instanceof SyncRootNotFoundException)) {
                                                        if (!(throwable instanceof InvalidSubscriptionException)) {
                                                            AppLog.timedError("sync_import", "resolve_conflicts", startTime, throwable);
                                                            AppLog.logOperation("sync", "import_kit", log);
                                                        }
                                                    }

                                                    progressDialog.cancel();
                                                    UiUtils.showError(kitSpinner, this, throwable, false);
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
     * Used where no progress count is available.
     */
    private ProgressDialog createIndeterminateProgressDialog() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.message_sync_indeterminate_progress));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    /**
     * If loading the users fails, the error is only logged and the label keeps its previous text.
     */
    private void updateShareState(Kit kit) {
        TextView view = (TextView) findViewById(R.id.content_kit_current_share_state);

        if (!kit.isShared()) {
            view.setText(R.string.content_kit_share_state_not_shared);
        } else {
            try {
                String syncAccount = UiUtils.getSyncAccount(this);

                KeyGroup userInfo = DataManager
                        .getSyncClient(syncAccount)
                        .getKeyGroup(kit.getRootKey());

                view.setText(getString(R.string.content_kit_share_state_shared,
                        TextUtils.join(", ", userInfo.users),
                        userInfo.owner));
            } catch (Exception e) {
                AppLog.error("sync", "get_users_info", e);
            }
        }
    }

    /**
     * Matches by local id, unlike findKitById, which matches by root key. The current kit must be
     * present in the given array or this throws, which refreshKitSpinner does not catch.
     */
    private Kit findMatchingKit(Kit[] kits, Kit currentKit) {
        for (Kit kit : kits) {
            if (kit.getId() == currentKit.getId()) {
                return kit;
            }
        }
        throw new RuntimeException("Kit not found: " + currentKit.getId());
    }

    /**
     * On API 23 and later, the contacts permission is requested first. onRequestPermissionsResult
     * calls back here once it is granted.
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
     * Restricts the picker to "com.google" accounts. The result comes back through
     * onActivityResult under requestCode.
     */
    private void pickSyncAccount(int requestCode) {
        Intent intent = c.c.b.a.c.a.a(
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
        // A cancelled picker is ignored silently for every request code.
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
                AppLog.warn("sync", "select_account", "Result code: " + resultCode);
            } else {
                // The chosen account is saved and the sync client reset before the follow-up
                // action runs, so that action uses the new choice.
                String account = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                preferences.edit()
                        .putString(getString(R.string.key_preferences_sync_user_account),
                                account)
                        .apply();
                DataManager.resetSyncClient();

                // The request code decides which action resumes with the newly selected account.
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
                AppLog.warn("sync", "select_user", "Result code: " + resultCode);
            } else {
                Uri uri = data.getData();
                // Only the address column is requested, and only the first row is used. The cursor
                // is closed on both paths.
                Cursor cursor = getContentResolver().query(uri, new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    String email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
                    inviteUser(UiUtils.getSyncAccount(this), DataManager.getCurrentKit(), email, null);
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

        // Must run before refreshKitSpinner, which reads the kit store.
        DataManager.init(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Also assigns kitSpinner, which the snackbars elsewhere use as their anchor view.
        refreshKitSpinner();

        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp));
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        AppLog.timing("activity_kit_create", startTime);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_kit, menu);

        Kit kit = DataManager.getCurrentKit();

        String syncAccount = UiUtils.getSyncAccount(this);
        // With no sync account, every sync-only item is hidden.
        if (syncAccount == null || syncAccount.equals("")) {
            menu.findItem(R.id.action_kit_remove_user).setVisible(false);
            menu.findItem(R.id.action_kit_stop_sync).setVisible(false);
            menu.findItem(R.id.action_kit_resolve_conflicts).setVisible(false);
        } else {
            SyncClient syncClient = DataManager.getSyncClient(syncAccount);

            if (kit.isShared()) {
                try {
                    KeyGroup usersInfo = syncClient.getKeyGroup(kit.getRootKey());
                    // Stop-sync is offered only to members. Remove-user is offered only to the
                    // owner, and only when the kit has users.
                    menu.findItem(R.id.action_kit_stop_sync)
                            .setVisible(!usersInfo.owner.equals(syncAccount));
                    if (!usersInfo.owner.equals(syncAccount) ||
                            (usersInfo.users.size() == 0)) {
                        menu.findItem(R.id.action_kit_remove_user).setVisible(false);
                    }
                } catch (Exception e) {
                    menu.findItem(R.id.action_kit_stop_sync).setVisible(false);
                    AppLog.error("sync", "get_user_info", e);
                }
            } else {
                menu.findItem(R.id.action_kit_stop_sync).setVisible(false);
                menu.findItem(R.id.action_kit_remove_user).setVisible(false);
            }
            // The conflicts item follows the client's conflict state whether or not the current
            // kit is shared.
            if (syncClient.hasConflicts()) {
                menu.findItem(R.id.action_kit_resolve_conflicts).setVisible(true);
            } else {
                menu.findItem(R.id.action_kit_resolve_conflicts).setVisible(false);
            }
        }


        ScreenHelper.onMenuReady(this);

        return true;
    }

    /**
     * The spinner selection becomes the current kit. Share text and menu are then recomputed for
     * it.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View selectedItemView, int position, long id) {
        Kit kit = (Kit) adapterView.getItemAtPosition(position);
        DataManager.setCurrentKit(kit);
        updateShareState(kit);
        invalidateOptionsMenu();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        String syncAccount = UiUtils.getSyncAccount(this);

        switch (id) {
            case R.id.action_kit_add:
                Analytics.event(TAG, "create");
                addKit();
                return true;
            case R.id.action_kit_delete:
                Analytics.event(TAG, "delete");
                // The last remaining kit cannot be deleted.
                if (DataManager.getKitStore().getAll().length > 1) {
                    deleteKit();
                } else {
                    UiUtils.showMessage(this, getString(R.string.message_kit_cannot_delete));
                }
                return true;
            case R.id.action_kit_rename:
                renameKit();
                return true;
            case R.id.action_kit_add_user:
                Analytics.event(TAG, "add_user");

                // Without a stored account, the picker runs first and onActivityResult continues
                // the action.
                if (syncAccount == null) {
                    pickSyncAccount(REQUEST_SHARE_ACCOUNT);
                } else {
                    shareKit(syncAccount);
                }
                return true;
            case R.id.action_kit_remove_user:
                Analytics.event(TAG, "remove_user");
                removeUser(syncAccount);
                return true;
            case R.id.action_kit_stop_sync:
                stopSync();
                return true;
            case R.id.action_kit_import:
                Analytics.event(TAG, "import");
                if (syncAccount == null) {
                    pickSyncAccount(REQUEST_IMPORT_ACCOUNT);
                } else {
                    importKit(syncAccount);
                }
                return true;
            case R.id.action_kit_sync:
                Analytics.event("sync", "manual_sync");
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

    private void refreshKitSpinner() {
        Kit[] kits = DataManager.getKitStore().getAll();

        kitSpinner = findViewById(R.id.content_kit_current);
        // The listener is removed before the adapter is swapped and restored only after the
        // selection points at the current kit.
        kitSpinner.setOnItemSelectedListener(null);

        ArrayAdapter<Kit> arrayAdapter = new ArrayAdapter<>(this, R.layout.item_spinner, kits);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        kitSpinner.setAdapter(arrayAdapter);
        kitSpinner.setSelection(arrayAdapter.getPosition(findMatchingKit(kits, DataManager.getCurrentKit())));
        kitSpinner.setOnItemSelectedListener(this);
    }

    private void refreshKitView() {
        refreshKitSpinner();
        invalidateOptionsMenu();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CONTACTS_PERMISSION) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickContact();
            } else {
                // Without the permission, the user types the address instead. It must match
                // Patterns.EMAIL_ADDRESS.
                UiUtils.askForText(this,
                        R.string.message_sync_share_kit_ask_for_user_account, "",
                        email -> {
                            if (email == null
                                    || email.equals("")
                                    || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                                Snackbar.make(kitSpinner,
                                        R.string.message_sync_share_kit_invalid_user_account,
                                        Snackbar.LENGTH_LONG).show();
                            } else {
                                inviteUser(UiUtils.getSyncAccount(KitActivity.this), DataManager.getCurrentKit(), email, null);
                            }
                        });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Menu visibility is recomputed on return, for example after conflicts are resolved in
        // ConflictsActivity.
        invalidateOptionsMenu();
    }
}
