/*
 * Drives the app's backup, restore and database-location features end to end through its own
 * screens. Before each test a local DriveServer is started, and GoogleDriveClient's static root
 * URL and request initializer point every Drive call at it with a fixed bearer header; after each
 * test the sign-in is cleared and both statics are put back. Tests reach the backup screen from
 * the main screen and settings, tap preference rows, and answer the sign-in and document-picker
 * requests by delivering results to the activity. They then poll with waitUntil while background
 * tasks and HTTP round trips finish. Expected content comes from calling BackupManager.writeBackup
 * on the same data, so the assertions compare against bytes the app itself writes.
 */
package com.drabefen.medicinechest;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListAdapter;

import com.drabefen.medicinechest.activities.MainActivity;
import com.drabefen.medicinechest.activities.preferences.BackupPreferenceActivity;
import com.drabefen.medicinechest.activities.preferences.SettingsActivity;
import com.drabefen.medicinechest.clients.GoogleDriveClient;
import com.drabefen.medicinechest.notifications.MedicineNotificationManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Status;
import com.google.api.services.drive.Drive;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.analytics.AppUtils;
import app.analytics.TaskCallback;
import app.core.MedicineApp;
import app.medication.Dose;
import app.medication.Medication;
import app.medication.Measurements;
import app.medication.Medicine;
import app.medication.MedicineStorage;
import app.medication.Package;
import app.medication.Schedule;
import app.medicine.dao.BackupManager;
import standin.DriveServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackupTest extends AppTestCase {
    /**
     * Only its name is used: it goes into the bearer header and into the account put in the
     * sign-in store.
     */
    private static final Account ACCOUNT = new Account("user@example.com", "com.google");
    private DriveServer drive;

    @Before
    public void startDrive() throws Exception {
        drive = DriveServer.start();
        // The root ends in a slash like Drive.DEFAULT_ROOT_URL, which stopDrive puts back.
        GoogleDriveClient.rootUrl = drive.baseUrl() + "/";
        // Every request gets an Authorization header naming the test account, so the server sees
        // requests as coming from that account.
        GoogleDriveClient.requestInitializer = request -> request.getHeaders().setAuthorization("Bearer token-of-" + ACCOUNT.name);
    }

    @After
    public void stopDrive() {
        signInStore().zbd(); // signs out, so no later test backs up to the real Drive
        drive.stop();
        // These statics outlive the test instance and are not reset by freshProcess, so leaving
        // them set would send later tests' Drive calls to a stopped server.
        GoogleDriveClient.rootUrl = Drive.DEFAULT_ROOT_URL;
        GoogleDriveClient.requestInitializer = null;
    }

    @Test
    public void backupUploadsWholeBackupIntoDatedFileInBackupFolder() throws Exception {
        BackupPreferenceActivity screen = openBackupScreen();
        enterData();

        // Tapping upload first asks for a sign-in, which signIn answers; the upload then runs in
        // the background.
        click(screen, R.string.key_preferences_backup_google_drive_upload);
        signIn(screen);
        // The first file is the folder and the second is the backup inside it. Non-null content
        // means the upload finished, not just the creation of the file's entry.
        waitUntil(() -> drive.files().size() == 2 && drive.content(id(drive.files().get(1))) != null);

        JSONObject folder = drive.files().get(0), file = drive.files().get(1);
        assertEquals("MedsWithMe backups", folder.getString("name"));
        assertEquals("application/vnd.google-apps.folder", folder.getString("mimeType"));
        // The name holds today's date in the device's short date format, so the expected name is
        // built with the same DateFormat rather than written out.
        assertEquals("MedsWithMe_" + DateFormat.getDateFormat(screen).format(new Date()) + ".json", file.getString("name"));
        assertEquals(id(folder), file.getJSONArray("parents").getString(0));
        // A fresh backupOfData matches only because nothing changes the stored data between the
        // upload and this line.
        assertEquals(new String(backupOfData()), new String(drive.content(id(file))));

        // Once the upload is seen, the latest dialog is the backup's progress dialog. Progress
        // equal to max shows that every step was reported.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitUntil(() -> !progress.isShowing());
        assertEquals(screen.getString(R.string.preferences_backup_dialog_title_backup), shadowOf(progress).getTitle());
        assertEquals(progress.getMax(), progress.getProgress());
        assertNull(shownText(screen, screen.getString(R.string.preferences_backup_google_drive_error)));
    }

    @Test
    public void backupShowsErrorWhenDriveAnswersWithOne() throws Exception {
        BackupPreferenceActivity screen = openBackupScreen();
        // Every Drive call now goes to a path the server does not serve, so it gets an error
        // answer.
        GoogleDriveClient.rootUrl = drive.baseUrl() + "/missing/";

        click(screen, R.string.key_preferences_backup_google_drive_upload);
        signIn(screen);
        waitUntil(() -> shownText(screen, screen.getString(R.string.preferences_backup_google_drive_error)) != null);
        // Not even the folder was created on the server.
        assertEquals(0, drive.files().size());
    }

    @Test
    public void cancelledBackupStopsWithoutUploadOrMessage() throws Exception {
        List<Runnable> exports = new ArrayList<>();
        // Background tasks are collected in exports instead of being run, so the test decides when
        // the export runs compared with the cancel.
        ShadowPausedAsyncTask.overrideExecutor(exports::add);
        BackupPreferenceActivity screen = openBackupScreen();
        enterData();

        click(screen, R.string.key_preferences_backup_google_drive_upload);
        signIn(screen);
        // Waits until the export task has been handed to the executor; by then the progress dialog
        // is showing.
        waitUntil(() -> exports.size() == 1);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The cancel goes through the dialog's negative button while the export has not run at
        // all.
        progress.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(progress.isShowing());

        // The queued task runs on its own thread, so its HTTP calls can proceed while this thread
        // waits. join gives up after 10 seconds.
        Thread export = new Thread(exports.get(0));
        export.start();
        export.join(10000);
        idle();
        assertEquals(2, drive.files().size());
        // The backup's entry exists without content, and no error is shown: the cancelled task
        // ends quietly.
        assertNull(drive.content(id(drive.files().get(1))));
        assertNull(shownText(screen, screen.getString(R.string.preferences_backup_google_drive_error)));
        // A zero backup date in the preferences means the app recorded no finished backup.
        assertEquals("no backup was made", 0, PreferenceManager.getDefaultSharedPreferences(screen)
                .getLong(screen.getString(R.string.key_cache_backup_changes_date), 0));
    }

    @Test
    public void restoreIntoFreshInstallGivesBackTheBackedUpData() throws Exception {
        start(MainActivity.class, new Intent());
        enterData();
        // Both values are taken before reinstall wipes everything: the bytes to restore and the
        // expected JSON without the image bytes.
        byte[] backup = backupOfData();
        String data = dataWithoutImageBytes();
        reinstall();

        BackupPreferenceActivity screen = openBackupScreen();
        // After reinstall only one kit exists, so restored data cannot be left over from before.
        assertEquals(1, MedicineApp.getKitRepository().getAll().length);
        restore(screen, backup);

        assertEquals(data, dataWithoutImageBytes());
        Medication home = MedicineApp.getCurrentKit();
        // The reminder's dose refers to a medicine by id. Finding Aspirin under that id shows that
        // the reminder and the medicine came back with matching ids.
        Schedule.ScheduledDose dose = MedicineApp.getReminderTable().getAll(home)[0].getRules()[0].getDoses().get(0);
        assertEquals("Aspirin", MedicineApp.getIntakeTable().medicines.getOne(home, dose.itemId).getName());
        Package prescription = MedicineApp.getNoteTable().getAll(home)[0];
        // The photo is looked up by its stored file name. A 4 × 3 bitmap decoding from it shows
        // the image's pixels came back, even if re-encoded.
        String photo = MedicineApp.getSettings().getFilePath(prescription.getItems().iterator().next().name, false);
        Bitmap image = BitmapFactory.decodeFile(photo);
        assertEquals(4, image.getWidth());
        assertEquals(3, image.getHeight());
    }

    @Test
    public void prescriptionWhosePhotoIsGoneIsRestoredWithoutIt() throws Exception {
        start(MainActivity.class, new Intent());
        Medication home = MedicineApp.getCurrentKit();
        // A prescription whose photo name refers to a file that was never written.
        MedicineApp.getNoteTable().insert(home, new Package(0, home.getId(), null, "Dr. Brown", "Aspirin",
                Collections.singletonList(new Package.PackageItem("gone.jpg", null))));
        byte[] backup = backupOfData();
        reinstall();

        BackupPreferenceActivity screen = openBackupScreen();
        restore(screen, backup);
        Package restored = MedicineApp.getNoteTable().getAll(MedicineApp.getCurrentKit())[0];
        assertEquals("Dr. Brown", restored.getName());
        // The prescription is restored with its name but without any image entry.
        assertTrue(restored.getItems().isEmpty());
    }

    @Test
    public void restoreOfUnsupportedVersionShowsItsMessageAndKeepsTheData() throws Exception {
        BackupPreferenceActivity screen = openBackupScreen();
        enterData();
        String data = dataWithoutImageBytes();

        // A minimal backup with an unsupported version number; the message shown must name that
        // number.
        restore(screen, "{\"version\":12,\"kits\":[]}".getBytes(StandardCharsets.UTF_8));

        assertNotNull(shownText(screen, "Unsupported version 12"));
        // The data is unchanged after the refused restore: nothing was wiped or partly replaced.
        assertEquals(data, dataWithoutImageBytes());
    }

    @Test
    public void dailyCheckBacksUpWithSignedInAccountOnceOnWifiWhenWifiOnly() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        BackupPreferenceActivity screen = openBackupScreen();
        enterData();
        // Turning auto backup on asks for a sign-in; after that the wifi-only switch is turned on.
        click(screen, R.string.key_preferences_backup_google_drive_auto_backup_enabled);
        signIn(screen);
        click(screen, R.string.key_preferences_backup_google_drive_auto_backup_over_wifi);

        // An explicit broadcast to MedicineNotificationManager runs the daily check. With no wifi
        // network active, it must not upload anything.
        app.sendBroadcast(new Intent(app, MedicineNotificationManager.class));
        idle();
        // A fixed pause instead of polling, because the expected outcome is that nothing happens.
        Thread.sleep(500);
        idle();
        assertEquals(0, drive.files().size());

        // Makes a connected wifi network the active one. The network-state broadcast then lets the
        // pending backup run.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        waitUntil(() -> drive.files().size() == 2 && drive.content(id(drive.files().get(1))) != null);
        JSONObject folder = drive.files().get(0), file = drive.files().get(1);
        assertEquals("MedsWithMe backups", folder.getString("name"));
        assertEquals(id(folder), file.getJSONArray("parents").getString(0));
        assertEquals(new String(backupOfData()), new String(drive.content(id(file))));
    }

    @Test
    public void databaseMovesToExternalStorageAndBackWithPrescriptionImages() throws Exception {
        start(MainActivity.class, new Intent());
        Context app = RuntimeEnvironment.getApplication();
        MedicineApp.getIntakeTable().medicines.insert(MedicineApp.getCurrentKit(), medicine("Aspirin"));
        // A file under the images folder for argument true, made while the database is still
        // internal. It must end up under the folder for argument false once the database has moved
        // back.
        File image = new File(MedicineApp.getSettings().getPrescriptionImagesPath(true), "photo.jpg");
        image.getParentFile().mkdirs();
        new FileOutputStream(image).close();

        // The first flip moves the database file out of the app's database path and into the
        // external files folder.
        flipDatabaseLocation();
        assertTrue(new File(app.getExternalFilesDir(null), "Medicines").exists());
        assertFalse(app.getDatabasePath("Medicines").exists());
        assertTrue(MedicineApp.getSettings().isDatabaseOnExternalStorage());
        assertEquals("Aspirin", MedicineApp.getIntakeTable().medicines.getAll(MedicineApp.getCurrentKit())[0].getName());

        // The second flip moves it back and takes the image from the argument-true folder to the
        // argument-false one.
        flipDatabaseLocation();
        assertTrue(app.getDatabasePath("Medicines").exists());
        assertFalse(new File(app.getExternalFilesDir(null), "Medicines").exists());
        assertFalse(image.exists());
        assertTrue(new File(MedicineApp.getSettings().getPrescriptionImagesPath(false), "photo.jpg").exists());
        assertEquals("Aspirin", MedicineApp.getIntakeTable().medicines.getAll(MedicineApp.getCurrentKit())[0].getName());
    }

    @Test
    public void databaseMovesBackWithoutAnyPrescriptionImage() throws Exception {
        start(MainActivity.class, new Intent());
        MedicineApp.getIntakeTable().medicines.insert(MedicineApp.getCurrentKit(), medicine("Aspirin"));
        flipDatabaseLocation();
        // Two flips with no image file at all: the move back must not fail because there is
        // nothing to move.
        flipDatabaseLocation();
        assertFalse(MedicineApp.getSettings().isDatabaseOnExternalStorage());
        assertEquals("Aspirin", MedicineApp.getIntakeTable().medicines.getAll(MedicineApp.getCurrentKit())[0].getName());
    }

    @Test
    public void failedDatabaseMoveLeavesTheDatabaseInUse() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        // A folder named like the database file sits in the external folder, so the database
        // cannot be written there and the move fails.
        File inTheWay = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Medicines/file");
        inTheWay.getParentFile().mkdirs();
        new FileOutputStream(inTheWay).close();
        main.onSettingsClick(null);
        SettingsActivity settings = startNext(main, SettingsActivity.class);
        // Here the move fails, so the switch must report it and leave the database where it was.
        click(settings, R.string.id_preference_database_on_external_storage);
        assertEquals(settings.getString(R.string.shared_operation_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(MedicineApp.getSettings().isDatabaseOnExternalStorage());
        // An insert after the failure shows the database is still open and writable.
        MedicineApp.getIntakeTable().medicines.insert(MedicineApp.getCurrentKit(), medicine("Aspirin"));
        assertEquals("Aspirin", MedicineApp.getIntakeTable().medicines.getAll(MedicineApp.getCurrentKit())[0].getName());
    }

    // --- helpers ---

    /**
     * Settings → the database-location switch. The app moves its files, then restarts itself with System.exit, which
     * the test host refuses; the test then starts the app anew from the launch intent the app asked for.
     */
    @SuppressWarnings("removal")
    private void flipDatabaseLocation() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        main.onSettingsClick(null);
        SettingsActivity settings = startNext(main, SettingsActivity.class);
        // The host's manager is kept so the finally block can restore it even when the click
        // throws.
        SecurityManager host = System.getSecurityManager();
        boolean[] exited = {false};
        // checkPermission allows everything so the test itself keeps running; only checkExit
        // refuses, after noting that an exit was asked for.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exited[0] = true;
                // Throwing here is what stops System.exit from ending the JVM that runs the tests.
                throw new SecurityException("the test host keeps running");
            }
        });
        try {
            click(settings, R.string.id_preference_database_on_external_storage);
        } finally {
            System.setSecurityManager(host);
        }
        // Fails if the app never tried to restart, for example because the move failed.
        assertTrue(exited[0]);
        // Clears the static state the old app instance held before relaunching, as a real restart
        // would.
        freshProcess();
        // The relaunch intent was fired from the settings screen, so it is read from there.
        startNext(settings, MainActivity.class);
    }

    private static String id(JSONObject file) {
        return file.optString("id");
    }

    /** Main screen → drawer "Settings" → the backup entry. */
    private static BackupPreferenceActivity openBackupScreen() {
        MainActivity main = start(MainActivity.class, new Intent());
        main.onSettingsClick(null);
        SettingsActivity settings = startNext(main, SettingsActivity.class);
        click(settings, R.string.key_preferences_settings_backup);
        return startNext(settings, BackupPreferenceActivity.class);
    }

    /** Taps the preference's row in the screen's list. */
    private static void click(PreferenceActivity screen, int key) {
        // Rows are matched by identity with the preference object and clicked through the list, so
        // the preference's own click handling runs. A key whose preference is not in the root
        // adapter, such as one in a nested screen, fails.
        Preference preference = screen.findPreference(screen.getString(key));
        ListAdapter rows = screen.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == preference) {
                screen.getListView().performItemClick(rows.getView(i, null, screen.getListView()), i, rows.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no row for " + screen.getString(key));
    }

    /**
     * Stands in for Google's sign-in screen: it keeps the account as the signed-in one, as the library's screen
     * does, and answers with the extras GoogleSignIn.getSignedInAccountFromIntent reads.
     */
    private static void signIn(Activity screen) {
        // The screen must have asked for a result already. The latest for-result intent is taken
        // as the sign-in request without checking its target.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull("no sign-in asked for", request);
        GoogleSignInAccount account = GoogleSignInAccount.fromAccount(ACCOUNT);
        // Storing the account before the result arrives means code that reads the last signed-in
        // account from now on sees the test account.
        signInStore().zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, account);
        Intent result = new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        // The result is delivered with the request's own intent, so onActivityResult gets the
        // request code the screen used.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, result);
        idle();
    }

    /** The sign-in library's store of the signed-in account (GoogleSignIn.getLastSignedInAccount reads it). */
    private static zbn signInStore() {
        return zbn.zbc(RuntimeEnvironment.getApplication());
    }

    /** Two kits with a medicine (one deleted before), a shopping item, a prescription with a photo, a reminder and an intake. */
    private static void enterData() throws Exception {
        Medication home = MedicineApp.getCurrentKit();
        Medication travel = MedicineApp.getKitRepository().createKit("Travel");
        travel.addComponent(new MedicineStorage("Bag", null));
        travel.addTag("Ibuprofen");
        MedicineApp.getKitRepository().updateKit(travel);
        // Old syrup is inserted and then deleted, so the data includes a deleted row and Aspirin
        // does not get the first id. The reminder below refers to that id.
        int oldSyrup = (int) MedicineApp.getIntakeTable().medicines.insert(home, medicine("Old syrup"));
        int aspirin = (int) MedicineApp.getIntakeTable().medicines.insert(home, medicine("Aspirin"));
        MedicineApp.getIntakeTable().medicines.deleteOne(home, oldSyrup);
        MedicineApp.getIntakeTable().medicines.insert(travel, medicine("Ibuprofen"));
        // The shopping list item is built with the same medicine builder as the medicines.
        MedicineApp.getIntakeTable().shoppingList.insert(home, medicine("Plasters"));

        // The photo is written as a real 4 × 3 PNG so a restore can decode it; the prescription
        // stores only the file's name.
        File photo = AppUtils.createPhotoFile(MedicineApp.getAppContext());
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MedicineApp.getNoteTable().insert(home, new Package(0, home.getId(), null, "Dr. Brown", "Aspirin twice a day",
                Collections.singletonList(new Package.PackageItem(photo.getName(), null))));

        ArrayList<Schedule.ScheduledDose> doses = new ArrayList<>();
        doses.add(new Schedule.ScheduledDose(aspirin, new Dose(1.0, "tablet")));
        // The schedule and its daily rule use the same fixed start, so the backup does not depend
        // on today's date.
        Date start = new Date(1767225600000L);
        MedicineApp.getReminderTable().insert(home, new Schedule(0, home.getId(), Schedule.RepeatUnit.Day, start, null,
                new Schedule.ScheduleRule[]{new Schedule.DailyRule(start, doses, 8, 30, 1)}, true, false, 0, "after breakfast"));
        MedicineApp.getDosageTable().insert(home, "Aspirin", new Date(1767261600000L), 1.0, "tablet");
    }

    private static Medicine medicine(String name) {
        // Every date is a fixed timestamp, so two backups of the same data are equal byte for
        // byte.
        ArrayList<Date> expiry = new ArrayList<>(Collections.singletonList(new Date(1798761600000L)));
        ArrayList<Measurements.Measurement> taken = new ArrayList<>();
        taken.add(new Measurements.Measurement(new Date(1767261600000L), new Dose(1.0, "tablet")));
        return new Medicine(name, "Pain", expiry, "tablet", new MedicineStorage("Fridge", 4), 20.0, 2, 30.0,
                new Dose(1.0, "tablet"), true, new ArrayList<>(Collections.singletonList(1)), "kitchen shelf",
                "acetylsalicylic acid", 25, "Bayer", new Date(1767225600000L), 3.5, "City pharmacy", true, 30, 14, true,
                new Measurements(taken), new Date(1767312000000L));
    }

    /** The backup the app writes of the data now stored. */
    private static byte[] backupOfData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The callback never asks to cancel, and both progress and errors are ignored.
        BackupManager.writeBackup(out, MedicineApp.getAppContext(), progress -> {}, new TaskCallback() {
            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public void onError(Throwable error) {
            }
        });
        return out.toByteArray();
    }

    /** Restores from Drive as the user does: download, sign in, confirm, pick the file; waits until it is done. */
    private static void restore(BackupPreferenceActivity screen, byte[] content) throws InterruptedException {
        // Download asks for a sign-in, then shows a dialog whose positive button opens the
        // document picker.
        click(screen, R.string.key_preferences_backup_google_drive_download);
        signIn(screen);
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        // The latest dialog after the pick is the restore's progress dialog; when it closes, the
        // restore is done.
        ProgressDialog progress = pickFile(screen, content);
        waitUntil(() -> !progress.isShowing());
    }

    /** Stands in for the system's document picker: the user picks a file with this content. */
    private static ProgressDialog pickFile(Activity screen, byte[] content) {
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // Any content URI serves here, because the shadow resolver returns the stream registered
        // for it.
        Uri file = Uri.parse("content://com.android.providers.downloads.documents/document/42");
        // A ByteArrayInputStream can be read through only once, so each pick supports one restore.
        shadowOf(screen.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(content));
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
        idle();
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    /** Uninstalls the app and installs it again: its database, files and settings are gone, and it starts anew. */
    private void reinstall() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The database is closed before deleteDatabase, so no open handle points at a file that no
        // longer exists. freshProcess then drops the app's cached state.
        MedicineApp.getDatabase().close();
        app.deleteDatabase("Medicines");
        deleteTree(app.getFilesDir());
        deleteTree(app.getExternalFilesDir(null));
        // commit writes synchronously, so the cleared settings are on disk before the app starts
        // again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        freshProcess();
    }

    private static void deleteTree(File file) {
        // listFiles gives null for a plain file or a missing folder, which ends the recursion
        // there. Children are deleted first, because File.delete removes only empty folders.
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }

    /** The backup of the data now stored, less the images' bytes (a restore stores them re-encoded). */
    private static String dataWithoutImageBytes() throws JSONException {
        // prescription_list maps each kit key to an array of prescriptions, and each prescription
        // has an images array. Only each image's content is removed.
        JSONObject backup = new JSONObject(new String(backupOfData(), StandardCharsets.UTF_8));
        JSONObject prescriptions = backup.getJSONObject("prescription_list");
        for (Iterator<String> kits = prescriptions.keys(); kits.hasNext(); ) {
            JSONArray list = prescriptions.getJSONArray(kits.next());
            for (int i = 0; i < list.length(); i++) {
                JSONArray images = list.getJSONObject(i).getJSONArray("images");
                for (int j = 0; j < images.length(); j++) images.getJSONObject(j).remove("content");
            }
        }
        return backup.toString();
    }

    /** Idles the main looper until done holds (background work and HTTP round trips run meanwhile). */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // At most 300 tries × 20 ms, about six seconds of sleep, plus the time spent idling.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The view on the activity's window (a Snackbar included) that shows the text; null if none. */
    private static View shownText(Activity activity, String text) {
        // The decor view is the root of the whole window, so a Snackbar attached to it is searched
        // too.
        return findText(activity.getWindow().getDecorView(), text);
    }
}
