/*
 * Drives the app's settings screen through Robolectric and checks that each preference changes
 * what other screens and the daily notification run do: list marks, new-medicine defaults,
 * notification channel sound and vibration, tips and tutorial, reminder controls, kit filtering,
 * automatic sync and paid features. Most tests begin with openSettings, which fills the main and
 * settings fields that the tap, type, preference and newReminder helpers read. Preference rows are
 * tapped through the settings ListView. Effects are read by starting fresh activities, or by
 * calling dailyCheck, which hands the scheduled daily alarm's intent straight to
 * MedicineNotificationManager. The sync test points the static SyncClient.baseUrl at a local
 * SyncServer, and stopServer puts it back after each test.
 */
package com.drabefen.medicinechest;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.drabefen.medicinechest.activities.MainActivity;
import com.drabefen.medicinechest.activities.MedicineActivity;
import com.drabefen.medicinechest.activities.PurchaseActivity;
import com.drabefen.medicinechest.activities.ReminderActivity;
import com.drabefen.medicinechest.activities.ReminderListActivity;
import com.drabefen.medicinechest.activities.ShoppingListActivity;
import com.drabefen.medicinechest.activities.preferences.BackupPreferenceActivity;
import com.drabefen.medicinechest.activities.preferences.MedicineDatabaseActivity;
import com.drabefen.medicinechest.activities.preferences.MedicineInstructionPreferencesActivity;
import com.drabefen.medicinechest.activities.preferences.SettingsActivity;
import com.drabefen.medicinechest.notifications.MedicineNotificationManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import app.core.MedicineApp;
import app.core.ThemeColors;
import app.medication.Dose;
import app.medication.MedicationBuilder;
import app.medication.Medicine;
import c.e.a.sync.SyncClient;
import standin.SyncServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestCase {
    /**
     * One day in milliseconds, 86,400,000. Being a long keeps products such as 45 * DAY
     * (3,888,000,000, above the int maximum of 2,147,483,647) from overflowing.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Read when JUnit builds the instance for a test, before any test changes the static URL, so
     * stopServer can restore it.
     */
    private final String syncBaseUrl = SyncClient.baseUrl;
    /**
     * Set only by the sync test and null otherwise, which stopServer checks.
     */
    private SyncServer syncServer;
    private MainActivity main;
    private SettingsActivity settings;

    @After
    public void stopServer() {
        // Restoring the static URL keeps later tests in the same JVM from using a server that is
        // about to stop.
        SyncClient.baseUrl = syncBaseUrl;
        if (syncServer != null) syncServer.stop();
    }

    @Test
    public void settingsHoldEveryPreferenceAndTheirEntriesOpenTheOtherScreens() {
        openSettings();
        // Every key must resolve to a preference on the settings screen. The key's own string is
        // the failure message, so a missing entry is named.
        for (int key : new int[]{R.string.key_preferences_show_medicines_from_all_kits, R.string.id_preference_tips_enabled,
                R.string.id_preference_tutorial_mode_enabled, R.string.id_preference_reminder_expert_mode,
                R.string.id_preference_default_medicine_storage, R.string.id_preference_default_medicine_notification_expired,
                R.string.id_preference_default_medicine_notification_ended,
                R.string.key_preferences_notifications_expired_medicines_enabled,
                R.string.key_preferences_notifications_expired_medicines_days_before,
                R.string.key_preferences_notifications_ended_medicines_enabled,
                R.string.key_preferences_notifications_ended_medicines_intakes_before,
                R.string.key_preferences_notifications_ended_medicines_percent_left,
                R.string.key_preferences_notifications_sound_enabled, R.string.key_preferences_notifications_sound_ringtone,
                R.string.key_preferences_notifications_vibrate_enabled,
                R.string.key_preferences_medicine_database_check_for_updates,
                R.string.key_preferences_medicine_instructions_check_for_updates, R.string.id_preference_sync_enabled,
                R.string.id_preference_sync_over_wifi, R.string.id_preference_database_on_external_storage}) {
            assertNotNull(settings.getString(key), preference(key));
        }

        // Tapping the two check-for-updates rows toggles them. The checkboxes on the catalogue and
        // instruction screens are then expected to be unchecked, which shows those screens read
        // the same stored values.
        tap(R.string.key_preferences_medicine_database_check_for_updates);
        tap(R.string.key_preferences_medicine_instructions_check_for_updates);
        tap(R.string.key_preferences_settings_medicine_database);
        // startNext takes the activity that the tap asked to launch and starts it, so the
        // assertions run against a real instance.
        MedicineDatabaseActivity catalogue = startNext(settings, MedicineDatabaseActivity.class);
        assertFalse(((CheckBox) catalogue.findViewById(R.id.content_medicine_database_check_for_updates)).isChecked());
        tap(R.string.key_preferences_settings_medicine_instructions);
        MedicineInstructionPreferencesActivity instructions = startNext(settings, MedicineInstructionPreferencesActivity.class);
        assertFalse(((CheckBox) instructions.findViewById(R.id.content_medicine_instructions_check_for_updates)).isChecked());
        tap(R.string.key_preferences_settings_backup);
        assertNotNull(startNext(settings, BackupPreferenceActivity.class).getPreferenceScreen());
    }

    @Test
    public void warningDaysAndLowAmountThresholdsChangeListMarksAndNotifications() throws Exception {
        openSettings();
        // Syrup expires in 45 days and has no amount. Drops has a box of 100, a balance of 40, a
        // 10 ml dose and no expiry date. Each medicine therefore exercises only one of the two
        // thresholds.
        addMedicine(medicine("Syrup", new Date(System.currentTimeMillis() + 45 * DAY), null, null, null));
        addMedicine(medicine("Drops", null, 100d, 40d, new Dose(10d, "ml")));
        // Under the default settings the two rows start with opposite colours, and after the
        // thresholds change both colours flip.
        assertNotEquals(ThemeColors.PRIMARY_COLOR, listRow("Syrup", R.id.item_medicine_expiration_date).getCurrentTextColor());
        assertEquals(ThemeColors.PRIMARY_COLOR, listRow("Drops", R.id.item_medicine_amount).getCurrentTextColor());

        // With 60 warning days, the 45-day expiry of Syrup falls inside the window. Drops has 40
        // left at 10 per dose, which is 4 intakes or 40 percent of the box. Both are above the new
        // limits of 2 intakes and 30 percent, so its low-amount mark is expected to go.
        type(R.string.key_preferences_notifications_expired_medicines_days_before, "60");
        type(R.string.key_preferences_notifications_ended_medicines_intakes_before, "2");
        type(R.string.key_preferences_notifications_ended_medicines_percent_left, "30");
        assertEquals(ThemeColors.PRIMARY_COLOR, listRow("Syrup", R.id.item_medicine_expiration_date).getCurrentTextColor());
        assertNotEquals(ThemeColors.PRIMARY_COLOR, listRow("Drops", R.id.item_medicine_amount).getCurrentTextColor());

        // The daily run is made with no active network.
        shadowOf(system(ConnectivityManager.class)).setActiveNetworkInfo(null);
        dailyCheck();
        // Notification 1 carries the expiry notice, whose text is expected to end with the name of
        // the medicine found.
        Notification expired = shadowOf(system(NotificationManager.class)).getNotification(1);
        assertTrue(expired.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith(": Syrup"));
        assertNull(shadowOf(system(NotificationManager.class)).getNotification(3));
    }

    @Test
    public void newMedicineDefaultsComeFromSettings() {
        openSettings();
        // The first form shows the built-in defaults: both notification boxes ticked and the first
        // storage selected.
        main.findViewById(R.id.main_fab_add_medicine).performClick();
        MedicineActivity form = startNext(main, MedicineActivity.class);
        assertTrue(((CheckBox) form.findViewById(R.id.content_medicine_notification_shelf_life)).isChecked());
        assertTrue(((CheckBox) form.findViewById(R.id.content_medicine_notification_amount)).isChecked());
        Spinner storage = form.findViewById(R.id.content_medicine_storage);
        assertEquals(0, storage.getSelectedItemPosition());
        // Selecting position 1 of the storage spinner opens a dialog for a new storage name.
        // button1 is its positive button, which creates "Fridge".
        storage.setSelection(1);
        idle();
        Dialog create = ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.content_medicine_storage_name)).setText("Fridge");
        create.findViewById(android.R.id.button1).performClick();
        idle();

        // A new SettingsActivity is started after the storage exists. Item 1 of the storage
        // preference's list dialog is then expected to be Fridge, as the last assertion shows.
        settings = start(SettingsActivity.class, new Intent());
        // Each tap toggles one of the two notification defaults off, starting from the ticked
        // state seen above.
        tap(R.string.id_preference_default_medicine_notification_expired);
        tap(R.string.id_preference_default_medicine_notification_ended);
        tap(R.string.id_preference_default_medicine_storage);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        idle();

        main.findViewById(R.id.main_fab_add_medicine).performClick();
        MedicineActivity next = startNext(main, MedicineActivity.class);
        assertFalse(((CheckBox) next.findViewById(R.id.content_medicine_notification_shelf_life)).isChecked());
        assertFalse(((CheckBox) next.findViewById(R.id.content_medicine_notification_amount)).isChecked());
        assertEquals("Fridge", ((Spinner) next.findViewById(R.id.content_medicine_storage)).getSelectedItem().toString());
    }

    @Test
    public void pickedRingtoneAndVibrateOffShapeTheNotificationChannel() throws Exception {
        openSettings();
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        tap(R.string.key_preferences_notifications_sound_ringtone);
        // Tapping the ringtone row launches the system picker for a result. The test answers it as
        // the picker would, with RESULT_OK and the chosen URI in the picked-URI extra.
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        shadowOf(settings).receiveResult(picker, android.app.Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        // Vibration starts on, as the sound-off test shows, so this tap turns it off.
        tap(R.string.key_preferences_notifications_vibrate_enabled);

        // The channel is read only after a notification is posted, so it reflects the settings at
        // that moment.
        NotificationChannel channel = expiryNotificationChannel();
        assertEquals(tone, channel.getSound());
        assertFalse(channel.shouldVibrate());
    }

    @Test
    public void soundOffMakesTheNotificationChannelSilent() throws Exception {
        openSettings();
        // Turning sound off also disables the ringtone row, so no tone can be picked while sound
        // is off.
        tap(R.string.key_preferences_notifications_sound_enabled);
        assertFalse(preference(R.string.key_preferences_notifications_sound_ringtone).isEnabled());

        NotificationChannel channel = expiryNotificationChannel();
        assertNull(channel.getSound());
        assertTrue(channel.shouldVibrate());
    }

    @Test
    public void tipsAndTutorialSwitchesTurnThemOff() throws Exception {
        openSettings();
        // A fresh main screen shows a tip snackbar before the switches are turned off.
        assertNotNull(tip(main));
        tap(R.string.id_preference_tips_enabled);
        tap(R.string.id_preference_tutorial_mode_enabled);

        // Both switches are checked by activities started after freshProcess, not by the ones
        // already open.
        freshProcess();
        MainActivity restarted = start(MainActivity.class, new Intent());
        assertNull(tip(restarted));
        restarted.onShoppingListClick(null);
        ShoppingListActivity shopping = startNext(restarted, ShoppingListActivity.class);
        assertNull(shopping.findViewById(R.id.tutorial_title));
    }

    @Test
    public void reminderExpertModeSettingShowsTheExpertControls() {
        openSettings();
        // Unpaid, opening reminders asks for a purchase instead, as
        // paidJobsAskForAPurchaseWhoseYesOpensPurchases shows. Billing is therefore marked paid to
        // reach the reminder form.
        MedicineApp.getBilling().setPaid(true);
        // Without expert mode the form hides its add-reminder control. After the tap, both expert
        // controls are visible on a new form.
        assertEquals(View.GONE, newReminder().findViewById(R.id.content_reminder_add_reminder).getVisibility());

        tap(R.string.id_preference_reminder_expert_mode);
        ReminderActivity reminder = newReminder();
        assertEquals(View.VISIBLE, reminder.findViewById(R.id.content_reminder_add_reminder).getVisibility());
        assertEquals(View.VISIBLE, reminder.findViewById(R.id.item_reminder_add_intake).getVisibility());
    }

    @Test
    public void showMedicinesFromAllKitsListsOtherKitsOnTheMainScreen() {
        openSettings();
        // Aspirin goes into the first kit. Switching to the new Travel kit leaves the main list
        // empty until the setting shows all kits.
        addMedicine(medicine("Aspirin", null, null, null, null));
        MedicineApp.setCurrentKit(MedicineApp.getKitRepository().createKit("Travel"));
        assertEquals(0, mainList().getAdapter().getCount());

        tap(R.string.key_preferences_show_medicines_from_all_kits);
        assertEquals(1, mainList().getAdapter().getCount());
    }

    @Test
    public void autoSyncRunsOnlyWhenEnabledAndOnAnAllowedNetwork() throws Exception {
        syncServer = SyncServer.start();
        SyncClient.baseUrl = syncServer.baseUrl();
        openSettings();
        // the kit was shared from an account whose shared copy is gone; the device is on mobile data
        preferences().edit().putString(settings.getString(R.string.key_preferences_sync_user_account), "me@example.com").commit();
        // The sync manager is reset after the account is written, so the new manager is built with
        // the account in place.
        MedicineApp.resetSyncManager();
        MedicineApp.getKitRepository().updateKit(new MedicationBuilder(MedicineApp.getCurrentKit()).setForm("root-gone").build());
        shadowOf(system(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));

        // Sync over Wi-Fi starts on, so on mobile data no sync notice is expected. syncErrorNotice
        // waits its full time before returning null.
        dailyCheck();
        assertNull(syncErrorNotice());

        // Turning the Wi-Fi restriction off lets the next run sync over mobile data, and syncing
        // the kit set up above posts notification 7.
        tap(R.string.id_preference_sync_over_wifi);
        dailyCheck();
        assertNotNull(syncErrorNotice());

        // Clearing notifications first means a notice after the next run could only come from that
        // run.
        system(NotificationManager.class).cancelAll();
        // With sync disabled, the run is expected to post nothing, whatever the network.
        tap(R.string.id_preference_sync_enabled);
        dailyCheck();
        assertNull(syncErrorNotice());
    }

    @Test
    public void purchasesListTheSubscriptionNotAcquiredAndTappingItLeavesTheAppUnpaid() {
        openSettings();
        main.onInAppPurchaseClick(null);
        PurchaseActivity purchases = startNext(main, PurchaseActivity.class);
        ListView list = purchases.findViewById(R.id.content_purchase_list);
        // Exactly one product is listed. Its status is the subscription price text filled with the
        // price-unavailable string.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(purchases.getString(R.string.purchase_synchronization_title), text(row, R.id.item_purchase_title));
        assertEquals(purchases.getString(R.string.item_purchase_subscription_price, purchases.getString(R.string.purchase_price_unavailable)),
                text(row, R.id.item_purchase_status));

        // Tapping the row is expected to start no activity and to leave both billing flags false.
        list.performItemClick(row, 0, 0);
        idle();
        assertNull(shadowOf(purchases).getNextStartedActivity());
        assertFalse(MedicineApp.getBilling().isPurchased());
        assertFalse(MedicineApp.getBilling().hasSync());
    }

    @Test
    public void paidJobsAskForAPurchaseWhoseYesOpensPurchases() {
        openSettings();
        // Unpaid, the reminder list is not opened; a dialog asks for the purchase instead, and its
        // positive button leads to PurchaseActivity.
        main.onReminderListClick(null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.message_in_app_product_is_not_owned), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        startNext(main, PurchaseActivity.class);

        // CSV export is gated the same way. A new dialog is shown, and its negative button leaves
        // main without starting anything.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_main_export_as_csv));
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotEquals(ask, again);
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Opens the app and its settings from the drawer, as a new user does. */
    private void openSettings() {
        // Sets both main and settings, which the other helpers read, so tests call this before
        // them.
        main = start(MainActivity.class, new Intent());
        main.onSettingsClick(null);
        settings = startNext(main, SettingsActivity.class);
    }

    private Preference preference(int key) {
        // Preferences are found by the string a key resource holds, so the resource ids used in
        // the tests are turned into strings first.
        return settings.findPreference(settings.getString(key));
    }

    /** Taps a row of the settings list. */
    private void tap(int key) {
        // Rows are matched by identity against the adapter's items, so only preferences listed on
        // this screen can be tapped. Any other key ends in the AssertionError below.
        Preference preference = preference(key);
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                // The row view comes from getView with no view to reuse. idle then runs what the
                // click posted, such as a dialog or a started activity.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError(settings.getString(key) + " is not listed");
    }

    /** Taps a text setting, types the value into its dialog and confirms. */
    private void type(int key, String value) {
        // The tap opens the preference's dialog. The text is set on the preference's own EditText,
        // and the latest dialog's positive button stores it, so this relies on that dialog being
        // the newest one.
        tap(key);
        ((EditTextPreference) preference(key)).getEditText().setText(value);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static Medicine medicine(String name, Date expiry, Double boxSize, Double balance, Dose dose) {
        // Only the name, expiry, box size, balance and dose vary; every other constructor argument
        // is fixed. A null expiry gives an empty date list and a date is wrapped in a new
        // ArrayList, so the list is never null.
        return new Medicine(name, null, expiry == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(expiry)), null, null,
                boxSize, null, balance, dose, false, new ArrayList<>(), null, null, null, null,
                null, null, null, true, null, null, true, null, null);
    }

    private static void addMedicine(Medicine medicine) {
        // The medicine is written straight into the current kit's table with no form involved.
        // Screens see it the next time they load.
        MedicineApp.getIntakeTable().medicines.insert(MedicineApp.getCurrentKit(), medicine);
    }

    /** The main list as the app shows it when the user comes back to it. */
    private static ListView mainList() {
        // Each call starts a new MainActivity, so the list shows current data and settings;
        // earlier activities are left as they were.
        return start(MainActivity.class, new Intent()).findViewById(R.id.content_main_medicines);
    }

    private static TextView listRow(String name, int field) {
        // Rows are built fresh with getView and matched on their name text. The first match wins,
        // and a missing name fails the test.
        ListView list = mainList();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(text(row, R.id.item_medicine_name))) return row.findViewById(field);
        }
        throw new AssertionError(name + " is not listed");
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The text of the tip snackbar over the main list, or null. */
    private static String tip(MainActivity activity) {
        // Searches the whole window, so a snackbar anywhere in the decor view counts.
        return snackbarText(activity.getWindow().getDecorView());
    }

    private static String snackbarText(View view) {
        // Depth-first: a view with the snackbar text id is returned at once, and the first child
        // subtree holding one wins.
        if (view.getId() == R.id.snackbar_text) return ((TextView) view).getText().toString();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String found = snackbarText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private ReminderActivity newReminder() {
        // Opens the reminder list, taps its add button and returns the new reminder form. Billing
        // must be marked paid first, or a purchase dialog appears instead of the list.
        main.onReminderListClick(null);
        ReminderListActivity list = startNext(main, ReminderListActivity.class);
        list.findViewById(R.id.fab_reminder_list_add).performClick();
        return startNext(list, ReminderActivity.class);
    }

    /** Posts the expiry notification for a medicine that expires tomorrow and returns its channel. */
    private NotificationChannel expiryNotificationChannel() throws Exception {
        // Expiry one day ahead is expected to fall inside the default warning window, so the run
        // posts notification 1, whose channel is returned.
        addMedicine(medicine("Syrup", new Date(System.currentTimeMillis() + DAY), null, null, null));
        shadowOf(system(ConnectivityManager.class)).setActiveNetworkInfo(null);
        dailyCheck();
        NotificationManager notifications = system(NotificationManager.class);
        return notifications.getNotificationChannel(shadowOf(notifications).getNotification(1).getChannelId());
    }

    private Notification syncErrorNotice() {
        // Polls up to 50 times, idling the looper and sleeping 50 ms each time. It thus waits
        // about 2.5 seconds for work that one idle does not finish, and returning null always
        // costs the full wait.
        for (int i = 0; i < 50; i++) {
            Notification notice = shadowOf(system(NotificationManager.class)).getNotification(7);
            if (notice != null) return notice;
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return null;
    }

    /** Delivers the daily alarm to its receiver, as the system does; a new day lets it run again. */
    private static void dailyCheck() throws Exception {
        // Removing the last-run time is what lets the receiver run again within the same test.
        preferences().edit().remove(app().getString(R.string.key_last_notification_manager_run)).commit();
        // Only the alarm whose saved intent names MedicineNotificationManager is delivered. The
        // receiver is a new instance given the application context, and idle runs what it posts.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(system(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(MedicineNotificationManager.class.getName())) {
                BroadcastReceiver receiver = new MedicineNotificationManager();
                receiver.onReceive(app(), intent);
                idle();
                return;
            }
        }
        throw new AssertionError("no daily alarm");
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static android.content.SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    private static <T> T system(Class<T> type) {
        return app().getSystemService(type);
    }
}
