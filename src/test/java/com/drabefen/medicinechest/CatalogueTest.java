/*
 * Drives the medicine catalogue and instruction settings screens through real clicks against a
 * local content server, then checks what ended up in the MedicineDatabase sources, the version
 * tables and the notification manager. Most tests open a screen through main, settings and the
 * matching entry, pick a source with choose, and tap the download button with tapAndWaitForToast,
 * which blocks until a new toast appears and returns its text, so the toast is the completion
 * signal. Tests that change what is served write JSON into the temporary folder and restart the
 * server on it. The server field must always hold the running instance so the @After stop reaches
 * it. Paths that end with nothing visible use settle, which idles for a fixed time.
 */
package com.drabefen.medicinechest;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.drabefen.medicinechest.activities.MainActivity;
import com.drabefen.medicinechest.activities.MedicineActivity;
import com.drabefen.medicinechest.activities.preferences.MedicineDatabaseActivity;
import com.drabefen.medicinechest.activities.preferences.MedicineInstructionPreferencesActivity;
import com.drabefen.medicinechest.activities.preferences.SettingsActivity;
import com.drabefen.medicinechest.notifications.MedicineNotificationManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import app.core.MedicineApp;
import app.medication.MedicineDatabase;
import app.medication.SharedDatabase;
import standin.ContentServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The catalogue and instructions screens, against the stand-in content server, and their update notifications. */
public class CatalogueTest extends AppTestCase {
    /**
     * Holds JSON files that a restarted server serves through
     * startContentServer(folder.getRoot()); JUnit empties it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reassigned whenever a test restarts the server, so stopServer stops the latest instance.
     */
    private ContentServer server;

    @Before
    public void startServer() throws Exception {
        // Started before every test, so each screen opened below already has content to download.
        server = startContentServer();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void catalogueDownloadedFromSettingsFillsCatalogueAndIndexAndNamesAutocomplete() {
        MedicineDatabaseActivity screen = openCatalogueScreen();
        Button download = screen.findViewById(R.id.content_medicine_database_download);
        // Before any source is chosen there is nothing to download, so the button stays hidden.
        assertEquals(View.INVISIBLE, download.getVisibility());
        choose(screen.findViewById(R.id.content_medicine_database_current), screen.getString(R.string.shared_database_russian));
        // Nothing is installed yet for this source, so the button offers a first download rather
        // than an update.
        assertEquals(screen.getString(R.string.shared_database_download), download.getText().toString());

        // The toast appears only when the download has finished, so by then the progress dialog
        // must be closed.
        assertEquals(screen.getString(R.string.medicine_database_database_updated), tapAndWaitForToast(download));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(4, MedicineDatabase.russian.getAll().length);
        // The lookup is given one of the entry's codes, not its name, and still resolves to the
        // full name.
        assertEquals("Фебрилан 500 мг таблетки", MedicineDatabase.russian.findByName("4600001000024").getName());
        // The catalogue version installed for this source is recorded under the "v2" key as 3.
        assertEquals(3, MedicineApp.getMedicineTable().getVersion(MedicineDatabase.russian.getId(), "v2", true));
        // Once a version is installed, the same button turns into an update check.
        assertEquals(screen.getString(R.string.shared_database_update), download.getText().toString());

        MedicineActivity form = openNewMedicineForm();
        AutoCompleteTextView name = form.findViewById(R.id.content_medicine_name);
        // The name field's suggestion adapter is attached asynchronously, so the test waits for it
        // before typing.
        idleUntil(() -> name.getAdapter() != null);
        name.requestFocus();
        name.setText("Кардо");
        // The prefix "Кардо" must filter the downloaded names down to exactly one suggestion
        // before it is committed.
        idleUntil(() -> name.getAdapter().getCount() == 1);
        name.showDropDown();
        // A short idle lets the drop-down lay out so that committing position 0 picks the single
        // match.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        name.onCommitCompletion(new CompletionInfo(0, 0, null));
        // Committing the suggestion fills the name with the dosage form in parentheses and also
        // copies category, dosage form, notes and the prescription flag into the form.
        assertEquals("Кардоцинол 10 мг капсулы (капсулы)", name.getText().toString());
        assertEquals("Сердечно-сосудистые", text(form, R.id.content_medicine_category));
        assertEquals("капсулы", text(form, R.id.content_medicine_dosage_form));
        assertEquals("Хранить в защищённом от света месте.", text(form, R.id.content_medicine_notes));
        assertTrue(((CheckBox) form.findViewById(R.id.content_medicine_prescription_required)).isChecked());
    }

    @Test
    public void lowMemoryDownloadStreamsTheCatalogue() {
        MedicineDatabaseActivity screen = openCatalogueScreen();
        choose(screen.findViewById(R.id.content_medicine_database_current), screen.getString(R.string.shared_database_usa));
        ((CheckBox) screen.findViewById(R.id.content_medicine_database_low_memory_consumption)).setChecked(true);

        assertEquals(screen.getString(R.string.medicine_database_database_updated),
                tapAndWaitForToast(screen.findViewById(R.id.content_medicine_database_download)));
        // In this mode the test expects the progress dialog to be indeterminate rather than
        // showing a count.
        assertTrue(((ProgressDialog) ShadowDialog.getLatestDialog()).isIndeterminate());
        assertEquals(3, MedicineDatabase.usa.getAll().length);
        assertEquals("Relivane 200 mg capsules", MedicineDatabase.usa.findByName("0312345000036").getName());
        assertEquals("Discard 28 days after opening.", MedicineDatabase.usa.findByName("0312345000043").getNotes());
        // The US source records version 2 under the same "v2" key.
        assertEquals(2, MedicineApp.getMedicineTable().getVersion(MedicineDatabase.usa.getId(), "v2", true));
    }

    @Test
    public void checkForUpdatesFindsNoneThenTheNewerVersionAndInstallsIt() throws Exception {
        MedicineDatabaseActivity screen = openCatalogueScreen();
        choose(screen.findViewById(R.id.content_medicine_database_current), screen.getString(R.string.shared_database_ukraine));
        Button button = screen.findViewById(R.id.content_medicine_database_download);
        // The first tap installs the currently served version; the second tap finds that same
        // version and reports that no update is available.
        tapAndWaitForToast(button);
        assertEquals(screen.getString(R.string.medicine_database_update_is_not_available), tapAndWaitForToast(button));

        // The server now offers version 5 with the same entries, so only the version number
        // differs.
        serveCatalogueVersion("ukraine", 5);
        // Checking finds the newer version and relabels the button back to download; the next tap
        // installs it, and the version becomes 5 while the entry count stays 2.
        assertEquals(screen.getString(R.string.shared_database_update_available), tapAndWaitForToast(button));
        assertEquals(screen.getString(R.string.shared_database_download), button.getText().toString());
        assertEquals(screen.getString(R.string.medicine_database_database_updated), tapAndWaitForToast(button));
        assertEquals(5, MedicineApp.getMedicineTable().getVersion(MedicineDatabase.ukraine.getId(), "v2", true));
        assertEquals(2, MedicineDatabase.ukraine.getAll().length);
    }

    @Test
    public void catalogueWhoseOnlyDrugHasNoCodesIsInstalled() throws Exception {
        // A catalogue whose only entry has an empty national_id list; the file name follows the
        // same pattern serveCatalogueVersion uses, so the Ukrainian source downloads this file.
        Files.write(new File(folder.getRoot(), "medicine_database_ukraine.json").toPath(), ("{\"version\":1,\"content\":"
                + "[{\"name\":\"Plaster\",\"dosage_form\":\"patch\",\"national_id\":[]}]}").getBytes(StandardCharsets.UTF_8));
        server.stop();
        // Restarted on the folder so that this file is what gets served.
        server = startContentServer(folder.getRoot());
        MedicineDatabaseActivity screen = openCatalogueScreen();
        choose(screen.findViewById(R.id.content_medicine_database_current), screen.getString(R.string.shared_database_ukraine));
        assertEquals(screen.getString(R.string.medicine_database_database_updated),
                tapAndWaitForToast(screen.findViewById(R.id.content_medicine_database_download)));
        // An entry without any code still installs and keeps its name.
        assertEquals("Plaster", MedicineDatabase.ukraine.getAll()[0].getName());
    }

    @Test
    public void cancelledOrFailedDownloadLeavesNoCatalogue() {
        MedicineDatabaseActivity screen = openCatalogueScreen();
        choose(screen.findViewById(R.id.content_medicine_database_current), screen.getString(R.string.shared_database_russian));
        Button download = screen.findViewById(R.id.content_medicine_database_download);

        download.performClick();
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        // A cancel shows no toast to wait for, so the test idles for a fixed time instead.
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, ShadowToast.shownToastCount());
        // After a cancel nothing is stored, no toast is shown, and the button still offers a
        // download.
        assertEquals(0, MedicineDatabase.russian.getAll().length);
        assertEquals(screen.getString(R.string.shared_database_download), download.getText().toString());

        // With the server stopped, the next download can only fail.
        server.stop();
        choose(screen.findViewById(R.id.content_medicine_database_current), screen.getString(R.string.shared_database_usa));
        assertEquals(screen.getString(R.string.shared_operation_failed), tapAndWaitForToast(download));
        settle();
        // The count is 1 overall because the cancel earlier showed no toast, so the failure toast
        // is shown exactly once.
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, MedicineDatabase.usa.getAll().length);
        // A failure leaves no catalogue, just like a cancel, and the button keeps its download
        // label.
        assertEquals(screen.getString(R.string.shared_database_download), download.getText().toString());
    }

    @Test
    public void instructionsDownloadedPageByPageFromSettings() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        main.onSettingsClick(null);
        SettingsActivity settings = startNext(main, SettingsActivity.class);
        click(settings, R.string.key_preferences_settings_medicine_instructions);
        MedicineInstructionPreferencesActivity screen = startNext(settings, MedicineInstructionPreferencesActivity.class);
        Button button = screen.findViewById(R.id.content_medicine_instructions_download);
        assertEquals(View.INVISIBLE, button.getVisibility());

        // Instruction sources are labelled with the offline suffix, see offlineRussianLabel; the
        // button appears only once one is chosen.
        choose(screen.findViewById(R.id.content_medicine_instructions_current), offlineRussianLabel(screen));
        assertEquals(View.VISIBLE, button.getVisibility());
        server.stop();
        // The first attempt runs against a stopped server and must fail with a single toast.
        assertEquals(screen.getString(R.string.shared_operation_failed), tapAndWaitForToast(button));
        settle();
        assertEquals(1, ShadowToast.shownToastCount());

        server = startContentServer();
        // With the server back, instructions download page by page; afterwards there are 7 ids,
        // the first labelled "Витамакс", and version 2 is recorded under "v1".
        assertEquals(screen.getString(R.string.medicine_database_database_updated), tapAndWaitForToast(button));
        assertEquals(7, SharedDatabase.russia.createInfo().getAllIds().length);
        assertEquals("Витамакс", SharedDatabase.russia.createInfo().getAllIds()[0].getLabel());
        assertEquals(2, MedicineApp.getInstructionVersions().getVersion(SharedDatabase.russia.getId(), "v1", true));
        // A second tap at the same version reports that no update is available.
        assertEquals(screen.getString(R.string.medicine_database_update_is_not_available), tapAndWaitForToast(button));
    }

    @Test
    public void dailyCheckNotifiesCatalogueUpdateAndTheNotificationOpensTheCatalogueScreen() {
        MedicineDatabaseActivity screen = openCatalogueScreen();
        choose(screen.findViewById(R.id.content_medicine_database_current), screen.getString(R.string.shared_database_russian));

        // The test expects catalogue updates under notification id 2 and instruction updates under
        // id 5; with only the catalogue chosen, only 2 appears.
        NotificationManager notifications = runDailyCheck(screen, 2);
        assertNull(shadowOf(notifications).getNotification(5));
        Notification notification = shadowOf(notifications).getNotification(2);
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                .contains(screen.getString(R.string.shared_database_russian)));

        // The notification's saved content intent opens the catalogue screen with the source
        // already selected and the download button ready.
        MedicineDatabaseActivity opened = start(MedicineDatabaseActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals(opened.getString(R.string.shared_database_russian),
                ((Spinner) opened.findViewById(R.id.content_medicine_database_current)).getSelectedItem().toString());
        assertEquals(opened.getString(R.string.shared_database_download),
                ((Button) opened.findViewById(R.id.content_medicine_database_download)).getText().toString());
    }

    @Test
    public void dailyCheckNotifiesInstructionUpdateOnlyWhereChecksAreOn() {
        MedicineDatabaseActivity catalogue = openCatalogueScreen();
        choose(catalogue.findViewById(R.id.content_medicine_database_current), catalogue.getString(R.string.shared_database_russian));
        // Toggles the catalogue's update-check box; the null assertion on id 2 below shows that
        // the catalogue is then left out of the daily check.
        catalogue.findViewById(R.id.content_medicine_database_check_for_updates).performClick();
        MedicineInstructionPreferencesActivity instructions = start(MedicineInstructionPreferencesActivity.class, new Intent());
        choose(instructions.findViewById(R.id.content_medicine_instructions_current), offlineRussianLabel(instructions));

        // Only the instruction source still has checks on, so the daily run posts id 5 and not id
        // 2.
        NotificationManager notifications = runDailyCheck(instructions, 5);
        assertNull(shadowOf(notifications).getNotification(2));
        Notification notification = shadowOf(notifications).getNotification(5);
        MedicineInstructionPreferencesActivity opened =
                start(MedicineInstructionPreferencesActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
        // Opening the notification restores the offline Russian instruction source and a download
        // label.
        assertEquals(offlineRussianLabel(opened),
                ((Spinner) opened.findViewById(R.id.content_medicine_instructions_current)).getSelectedItem().toString());
        assertEquals(opened.getString(R.string.shared_database_download),
                ((Button) opened.findViewById(R.id.content_medicine_instructions_download)).getText().toString());
    }

    /** Main screen, drawer "Settings", then the catalogue entry. */
    private static MedicineDatabaseActivity openCatalogueScreen() {
        MainActivity main = start(MainActivity.class, new Intent());
        main.onSettingsClick(null);
        SettingsActivity settings = startNext(main, SettingsActivity.class);
        click(settings, R.string.key_preferences_settings_medicine_database);
        return startNext(settings, MedicineDatabaseActivity.class);
    }

    private static MedicineActivity openNewMedicineForm() {
        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.main_fab_add_medicine).performClick();
        return startNext(main, MedicineActivity.class);
    }

    /** Taps the preference's row in the settings list. */
    private static void click(PreferenceActivity settings, int key) {
        // The preference is matched by identity against the rows of the root adapter, and its list
        // position is then clicked; if no row matches, nothing is clicked.
        Preference preference = settings.findPreference(settings.getString(key));
        ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == preference) settings.getListView().performItemClick(null, i, rows.getItemId(i));
        }
        // Drains the main looper so that the click's activity start is queued before startNext
        // reads it.
        idle();
    }

    private static void choose(Spinner spinner, String label) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // If several items share the label, the last one wins; if none match, the assertion
            // below fails and shows the expected label.
            if (spinner.getItemAtPosition(i).toString().equals(label)) spinner.setSelection(i);
        }
        // Spinner delivers the selection callback later, so the screen reacts only after this
        // idle.
        idle();
        assertEquals(label, spinner.getSelectedItem().toString());
    }

    private static String offlineRussianLabel(Context context) {
        // Builds the instruction spinner label, for example the Russian name followed by the
        // offline word in parentheses.
        return context.getString(R.string.shared_database_russian) + " ("
                + context.getString(R.string.preferences_settings_medicine_instructions_offline) + ")";
    }

    private static String text(MedicineActivity form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    private static String tapAndWaitForToast(View button) {
        // The count is taken before the click so that a toast from an earlier step is not mistaken
        // for this one.
        int shown = ShadowToast.shownToastCount();
        button.performClick();
        idleUntil(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Fires the daily alarm that the main screen scheduled, and waits for the notification {@code id}. */
    private static NotificationManager runDailyCheck(Context context, int id) {
        // The main screen scheduled the daily alarm; the scan keeps the last alarm whose saved
        // intent targets MedicineNotificationManager.
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        Intent daily = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(MedicineNotificationManager.class.getName())) daily = intent;
        }
        // The receiver is invoked directly with the alarm's intent rather than by advancing the
        // clock.
        new MedicineNotificationManager().onReceive(RuntimeEnvironment.getApplication(), daily);
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // The check posts its notification asynchronously, so the test waits for the expected id
        // to appear.
        idleUntil(() -> shadowOf(notifications).getNotification(id) != null);
        return notifications;
    }

    /** The server now offers {@code version} of the catalogue (same content). */
    private void serveCatalogueVersion(String source, int version) throws Exception {
        // Reads the JSON the running server currently serves and changes only its version, so this
        // must be called while the server is up.
        JSONObject file = server.file("medicine_database_" + source).put("version", version);
        Files.write(new File(folder.getRoot(), "medicine_database_" + source + ".json").toPath(),
                file.toString().getBytes(StandardCharsets.UTF_8));
        // The server is restarted on the folder so that the rewritten file replaces the original
        // one.
        server.stop();
        server = startContentServer(folder.getRoot());
    }

    /** Lets work in flight end where nothing shows when it does. */
    private static void settle() {
        // 40 rounds of idling and a 25 ms sleep give background work roughly one second to finish.
        for (int i = 0; i < 40; i++) pause();
    }

    private static void pause() {
        idle();
        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of letting it continue with work still
            // unfinished.
            throw new AssertionError(e);
        }
    }
}
