/*
 * Tests the reminder and daily-check notification flows end to end under Robolectric: each test
 * starts activities, inserts medicines and schedules through the MedicineApp tables, then looks
 * for the alarms those saves put into the shadow AlarmManager. Time never passes on its own; fire
 * drops a one-shot alarm and deliver builds the receiver named in the PendingIntent and calls
 * onReceive directly, then idles, so notifications, toasts and table changes can be checked right
 * away. reboot empties the alarm list, and anHourLater moves the stored last-run time back so the
 * daily check will run again. Reminder tests expect exactly one notification at a time, while
 * daily-check tests read the notifications with ids 1 and 3. Schedule rules are also tested
 * directly through nextDate, using local times built by at.
 */
package com.drabefen.medicinechest;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drabefen.medicinechest.activities.MainActivity;
import com.drabefen.medicinechest.activities.ReminderActivity;
import com.drabefen.medicinechest.activities.StandaloneActivity;
import com.drabefen.medicinechest.notifications.MedicineNotificationManager;
import com.drabefen.medicinechest.notifications.ReminderNotificationManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import app.core.MedicineApp;
import app.medication.Dose;
import app.medication.DoseRecord;
import app.medication.Medication;
import app.medication.Medicine;
import app.medication.MedicineBuilder;
import app.medication.Schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Uses start, idle, addMedicine and medicine from AppTestCase. Every test starts MainActivity
 * first, and the daily-check tests expect the daily alarm to exist right after that start.
 */
public class ReminderAlarmTest extends AppTestCase {
    /**
     * Milliseconds in one minute. Used for expected trigger times, the 61-minute rewind in
     * anHourLater, and the whole-minute check on the first alarm.
     */
    private static final long MINUTE = 60_000L;

    @Test
    public void savedReminderAlarmShowsNotificationWhenPaidAndTakenLogsTheDose() throws Exception {
        start(MainActivity.class, new Intent());
        Medicine aspirin = addMedicine("Aspirin", 10.0);
        // Mode 0 with only a medicine id opens a blank form for that medicine. The edit in
        // alarmOfARuleRemovedByAnEditShowsNothing uses mode 1 and also passes reminder_id and
        // kit_id.
        ReminderActivity form = start(ReminderActivity.class, new Intent()
                .putExtra("mode", 0).putExtra("medicine_id", aspirin.getId()));
        ((EditText) form.findViewById(R.id.item_reminder_intake_dose_form)).setText("tab");
        form.findViewById(R.id.fab_reminder_save).performClick();
        // Lets the work posted by the save finish before the alarm list is read.
        idle();

        ScheduledAlarm alarm = reminderAlarm();
        assertNotNull("saving a new reminder sets its alarm", alarm);
        long untilAlarm = alarm.triggerAtTime - System.currentTimeMillis();
        // For example, at 10:37:12 the alarm must be at 11:00:00, which is 22m48s ahead, and its
        // epoch time must be a whole number of minutes.
        assertTrue("at the next full hour", untilAlarm > 0 && untilAlarm <= 60 * MINUTE && alarm.triggerAtTime % MINUTE == 0);

        // While unpaid, the receiver still runs but posts nothing.
        fire(alarm);
        assertEquals("unpaid: no reminder is shown", 0, shadowOf(notifications()).getAllNotifications().size());

        // deliver only reads the saved intent, so the same alarm can be fired again once billing
        // reports paid.
        MedicineApp.getBilling().setPaid(true);
        fire(alarm);
        Notification notification = onlyNotification();
        assertEquals("Time to take medicine", notification.extras.getString(Notification.EXTRA_TITLE));
        // The amount 1.0 is shown as "1", followed by the "tab" form typed into the reminder form.
        assertEquals("Take Aspirin: 1 tab", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Snooze", notification.actions[0].title.toString());
        assertEquals("Taken", notification.actions[1].title.toString());
        // fire cancelled the original alarm, so any plain reminder alarm found here must have been
        // set by the receiver for the next occurrence.
        assertNotNull("the next occurrence is scheduled", reminderAlarm());
        // Tapping the notification opens the saved reminder in the form, with the enabled box
        // checked and the dose form kept.
        ReminderActivity opened = start(ReminderActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
        assertTrue(((CheckBox) opened.findViewById(R.id.content_reminder_enabled)).isChecked());
        assertEquals("tab", ((EditText) opened.findViewById(R.id.item_reminder_intake_dose_form)).getText().toString());

        // actions[1] is Taken. Taking the dose lowers the stock from 10 to 9, writes one dose
        // record and clears the notification.
        deliver(notification.actions[1].actionIntent);
        Medication kit = MedicineApp.getCurrentKit();
        assertEquals(9.0, MedicineApp.getIntakeTable().medicines.getOne(kit, aspirin.getId()).getVolume(), 0.001);
        List<DoseRecord> history = MedicineApp.getDosageTable().getAll(kit);
        assertEquals(1, history.size());
        assertEquals("Aspirin", history.get(0).getName());
        assertEquals(1.0, history.get(0).getDose().getAmount(), 0.001);
        assertEquals("All medicines taken", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void snoozeRealarmsInFifteenMinutesAndSecondSnoozeAsksForMinutes() throws Exception {
        start(MainActivity.class, new Intent());
        MedicineApp.getBilling().setPaid(true);
        addReminder(addMedicine("Aspirin", 10.0), false);
        fire(reminderAlarm());

        // The time is taken just before pressing, so assertNear's 5-second window covers the time
        // the receiver needs.
        long pressed = System.currentTimeMillis();
        // actions[0] is Snooze. The first snooze uses the fixed 15 minutes.
        deliver(onlyNotification().actions[0].actionIntent);
        assertEquals("Snoozed for 15 minutes", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
        ScheduledAlarm snooze = snoozeAlarm();
        assertNear(pressed + 15 * MINUTE, snooze.triggerAtTime);

        fire(snooze);
        deliver(onlyNotification().actions[0].actionIntent);
        // The second snooze sets no alarm itself. It starts StandaloneActivity to ask for the
        // number of minutes.
        assertNull("a second snooze sets no alarm by itself", snoozeAlarm());
        Intent asked = shadowOf(app()).getNextStartedActivity();
        assertEquals(StandaloneActivity.class.getName(), asked.getComponent().getClassName());
        StandaloneActivity ask = start(StandaloneActivity.class, asked);
        EditText minutes = ask.findViewById(R.id.standalone_activity_value);
        // The minutes field is pre-filled with 15.
        assertEquals("15", minutes.getText().toString());
        minutes.setText("40");
        pressed = System.currentTimeMillis();
        // Presses the dialog's OK button, found by its text.
        clickText(ask.getWindow().getDecorView(), "OK");
        assertTrue(ask.isFinishing());
        assertEquals("Snoozed for 40 minutes", ShadowToast.getTextOfLatestToast());
        // The chosen 40 minutes are counted from the moment OK was pressed.
        assertNear(pressed + 40 * MINUTE, snoozeAlarm().triggerAtTime);
    }

    @Test
    public void snoozeMinutesTooLargeForANumberFallBackToTheOfferedFifteen() throws Exception {
        start(MainActivity.class, new Intent());
        MedicineApp.getBilling().setPaid(true);
        addReminder(addMedicine("Aspirin", 10.0), false);
        fire(reminderAlarm());
        deliver(onlyNotification().actions[0].actionIntent);
        fire(snoozeAlarm());
        deliver(onlyNotification().actions[0].actionIntent);
        StandaloneActivity ask = start(StandaloneActivity.class, shadowOf(app()).getNextStartedActivity());
        ((EditText) ask.findViewById(R.id.standalone_activity_value)).setText("99999999999");
        long pressed = System.currentTimeMillis();
        clickText(ask.getWindow().getDecorView(), "OK");
        assertTrue(ask.isFinishing());
        assertEquals("Snoozed for 15 minutes", ShadowToast.getTextOfLatestToast());
        assertNear(pressed + 15 * MINUTE, snoozeAlarm().triggerAtTime);
    }

    @Test
    public void importunateReminderRepeatsUntilTaken() throws Exception {
        start(MainActivity.class, new Intent());
        MedicineApp.getBilling().setPaid(true);
        // true makes the reminder importunate. addReminder passes 10 to Schedule, which matches
        // the 10-minute repeat expected below.
        addReminder(addMedicine("Aspirin", 10.0), true);
        fire(reminderAlarm());
        onlyNotification();

        // A repeat alarm has the repeated flag set and the snoozed flag clear.
        ScheduledAlarm repeat = repeatAlarm();
        assertNear(System.currentTimeMillis() + 10 * MINUTE, repeat.triggerAtTime);
        fire(repeat);
        Notification again = onlyNotification();
        // Firing the repeat while the dose is not taken sets another repeat.
        assertNotNull("it repeats again while not taken", repeatAlarm());

        deliver(again.actions[1].actionIntent);
        // Taken cancels the pending repeat, and only one dose is logged for both notifications.
        assertNull("taking it stops the repeats", repeatAlarm());
        assertEquals(1, MedicineApp.getDosageTable().getAll(MedicineApp.getCurrentKit()).size());
    }

    @Test
    public void takenWithoutEnoughLeftLogsNothingAndSaysWhy() throws Exception {
        start(MainActivity.class, new Intent());
        MedicineApp.getBilling().setPaid(true);
        // With 0 left, Taken reports the medicine as used up.
        Medicine usedUp = addMedicine("Aspirin", 0.0);
        addReminder(usedUp, false);
        fire(reminderAlarm());
        deliver(onlyNotification().actions[1].actionIntent);
        assertEquals("Used up: Aspirin", ShadowToast.getTextOfLatestToast());

        // With no amount at all, the message is "Not enough left of" instead.
        Medicine unknown = addMedicine("Syrup", null);
        addReminder(unknown, false);
        // The first reminder's next occurrence is still pending, so the alarm is picked by
        // medicine rather than by reminderAlarm().
        fire(reminderAlarm(unknown));
        deliver(onlyNotification().actions[1].actionIntent);
        assertEquals("Not enough left of: Syrup", ShadowToast.getTextOfLatestToast());
        // Neither failed Taken wrote a dose record.
        assertEquals(0, MedicineApp.getDosageTable().getAll(MedicineApp.getCurrentKit()).size());
    }

    @Test
    public void startAndEndDatesBoundTheAlarm() throws Exception {
        start(MainActivity.class, new Intent());
        Medicine aspirin = addMedicine("Aspirin", 10.0);
        Calendar start = Calendar.getInstance();
        // The start is three days ahead at midnight. Seconds and milliseconds stay as they are
        // now, yet the alarm must still be at exactly 09:00:00.000 on that day.
        start.add(Calendar.DAY_OF_YEAR, 3);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        addReminder(aspirin, start.getTime(), null);
        start.set(Calendar.HOUR_OF_DAY, 9);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        assertEquals("it starts on its start date", start.getTimeInMillis(), reminderAlarm().triggerAtTime);

        // Clears the first reminder's alarm so that reminderAlarm() can only find one for the
        // second reminder.
        reboot();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        // A reminder whose end date was yesterday is saved with no start date.
        addReminder(aspirin, null, yesterday.getTime());
        assertNull("an ended reminder sets no alarm", reminderAlarm());
        // Index 1 is the second reminder inserted into the current kit.
        Schedule ended = MedicineApp.getReminderTable().getAll(MedicineApp.getCurrentKit())[1];
        assertFalse("it is switched off instead", ended.isActive());
        // Its end date is cleared as well as being switched off.
        assertNull(ended.getEndDate());
    }

    @Test
    public void reminderOfTwoMedicinesListsBothAndTakenLogsBoth() throws Exception {
        start(MainActivity.class, new Intent());
        MedicineApp.getBilling().setPaid(true);
        Medicine aspirin = addMedicine("Aspirin", 10.0);
        Medicine ibuprofen = addMedicine("Ibuprofen", 10.0);
        Medication kit = MedicineApp.getCurrentKit();
        addReminderOfTwo(aspirin, ibuprofen);
        fire(reminderAlarm());
        Notification notification = onlyNotification();
        String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // The text starts with the count, then lists each medicine with its own dose, ending each
        // entry with a semicolon.
        assertTrue(text, text.startsWith("Take 2 medicines: Aspirin: 1 tab;") && text.contains("Ibuprofen: 2 tab;"));
        deliver(notification.actions[1].actionIntent);
        // Each medicine goes down by its own dose: 10 - 1 = 9 and 10 - 2 = 8, giving one record
        // for each.
        assertEquals(9.0, MedicineApp.getIntakeTable().medicines.getOne(kit, aspirin.getId()).getVolume(), 0.001);
        assertEquals(8.0, MedicineApp.getIntakeTable().medicines.getOne(kit, ibuprofen.getId()).getVolume(), 0.001);
        assertEquals(2, MedicineApp.getDosageTable().getAll(kit).size());
    }

    @Test
    public void takenAfterOneMedicineWasDeletedLogsTheOthers() throws Exception {
        start(MainActivity.class, new Intent());
        MedicineApp.getBilling().setPaid(true);
        Medicine aspirin = addMedicine("Aspirin", 10.0);
        Medicine ibuprofen = addMedicine("Ibuprofen", 10.0);
        Medication kit = MedicineApp.getCurrentKit();
        addReminderOfTwo(aspirin, ibuprofen);
        fire(reminderAlarm());
        Notification shown = onlyNotification();

        // The first medicine is deleted after the notification is shown and before Taken is
        // pressed.
        MedicineApp.getIntakeTable().medicines.deleteOne(kit, aspirin.getId());
        deliver(shown.actions[1].actionIntent);
        // Only the remaining medicine is taken and logged, and the success toast is still shown.
        assertEquals(8.0, MedicineApp.getIntakeTable().medicines.getOne(kit, ibuprofen.getId()).getVolume(), 0.001);
        assertEquals(1, MedicineApp.getDosageTable().getAll(kit).size());
        assertEquals("All medicines taken", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alarmOfARuleRemovedByAnEditShowsNothing() throws Exception {
        start(MainActivity.class, new Intent());
        MedicineApp.getBilling().setPaid(true);
        Medicine aspirin = addMedicine("Aspirin", 10.0);
        // The two rules are one hour before and one hour after now. At 14:xx they are 13:00 and
        // 15:00, so the next alarm is today's 15:00 from the second rule. At hour 0 they are 23:00
        // and 01:00, and 01:00 is still the sooner one.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        ArrayList<Schedule.ScheduledDose> doses = new ArrayList<>();
        doses.add(new Schedule.ScheduledDose(aspirin.getId(), new Dose(1.0, "tab")));
        Medication kit = MedicineApp.getCurrentKit();
        long id = MedicineApp.getReminderTable().insert(kit, new Schedule(-1, kit.getId(), Schedule.RepeatUnit.Day,
                null, null, new Schedule.ScheduleRule[]{new Schedule.DailyRule(null, doses, (hour + 23) % 24, 0, 1),
                new Schedule.DailyRule(null, doses, (hour + 1) % 24, 0, 1)}, true, false, 1, null));
        // The only alarm at this point belongs to the second rule.
        ScheduledAlarm secondRule = reminderAlarm();

        ReminderActivity form = start(ReminderActivity.class, new Intent()
                .putExtra("mode", 1).putExtra("reminder_id", (int) id).putExtra("kit_id", kit.getId()));
        ((ViewGroup) form.findViewById(R.id.content_reminder_container)).getChildAt(2)
                .findViewById(R.id.item_reminder_remove_reminder).performClick();
        form.findViewById(R.id.fab_reminder_save).performClick();
        assertEquals(1, MedicineApp.getReminderTable().getById(kit, (int) id).getRules().length);

        // The stale alarm of the removed rule posts nothing.
        fire(secondRule);
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
        // The save set a new alarm for the remaining rule, and that one still notifies.
        fire(reminderAlarm());
        onlyNotification();
    }

    @Test
    public void bootAndPackageReplacementRescheduleAllAlarmsWhenPaid() throws Exception {
        start(MainActivity.class, new Intent());
        addReminder(addMedicine("Aspirin", 10.0), false);
        addReminder(addMedicine("Ibuprofen", 10.0), false);

        // The boot broadcast is sent after the alarm list has been emptied, as after a real
        // restart.
        reboot();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // Without payment no reminder alarms come back, but the daily check does.
        assertEquals("unpaid: reminders stay off", 0, alarmsFor(ReminderNotificationManager.class).size());
        assertEquals("the daily check comes back", 1, alarmsFor(MedicineNotificationManager.class).size());

        MedicineApp.getBilling().setPaid(true);
        // Starting the app after paying sets both reminders' alarms.
        start(MainActivity.class, new Intent());
        assertEquals("the first paid start sets them", 2, alarmsFor(ReminderNotificationManager.class).size());

        reboot();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(2, alarmsFor(ReminderNotificationManager.class).size());

        reboot();
        // Replacing the package restores the same alarms as a boot does: two reminders and one
        // daily check.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        idle();
        assertEquals(2, alarmsFor(ReminderNotificationManager.class).size());
        assertEquals(1, alarmsFor(MedicineNotificationManager.class).size());
    }

    @Test
    public void dailyCheckWarnsOfExpiredAndLowMedicinesOpensSortedListAndDismisses() throws Exception {
        // Both daily-check tests clear the active network before the app starts.
        offline();
        start(MainActivity.class, new Intent());
        // The daily check repeats once a day, so it is delivered without fire and stays scheduled.
        ScheduledAlarm daily = alarmsFor(MedicineNotificationManager.class).get(0);
        assertEquals(AlarmManager.INTERVAL_DAY, daily.interval);
        Medicine plenty = addMedicine("Ibuprofen", 20.0);
        Medicine low = addMedicine("Aspirin", 2.0);
        // The expiry dates are 10 days past, then 20 and 100 days ahead. Only the first two are
        // reported below, so the default warning window falls between those two values.
        Medicine expired = withExpiry(addMedicine("Old syrup", 20.0), -10);
        Medicine soon = withExpiry(addMedicine("Nasal spray", 20.0), 20);
        withExpiry(addMedicine("Vitamin C", 20.0), 100);
        Medication travel = MedicineApp.getKitRepository().createKit("Travel");
        // A medicine in a second kit is still checked.
        MedicineApp.getIntakeTable().medicines.insert(travel, medicine("Plasters", 1.0));

        deliver(daily.operation);
        // Id 1 is the expiry notification and id 3 is the low-amount one.
        Notification expiredNote = shadowOf(notifications()).getNotification(1);
        assertEquals("Expired medicines", expiredNote.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Some medicines have expired.: Old syrup, Nasal spray",
                expiredNote.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Notification lowNote = shadowOf(notifications()).getNotification(3);
        // The low list has the 2-unit medicine and the other kit's 1-unit one. The 20-unit
        // medicines are not included.
        assertEquals("Some medicines are running out.: Aspirin, Plasters",
                lowNote.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent tap = shadowOf(lowNote.contentIntent).getSavedIntent();
        MainActivity sorted = start(MainActivity.class, tap);
        ListView list = sorted.findViewById(R.id.content_main_medicines);
        // The list holds all six medicines from both kits, lowest amount first.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals(Arrays.asList("Plasters", "Aspirin"), Arrays.asList(
                ((Medicine) list.getAdapter().getItem(0)).getName(), ((Medicine) list.getAdapter().getItem(1)).getName()));
        Intent tapExpired = shadowOf(expiredNote.contentIntent).getSavedIntent();
        assertEquals(MainActivity.SortOrder.ExpirationDate.ordinal(), tapExpired.getIntExtra("sort_order", -1));
        // The expiry tap asks for expiration-date order across all kits.
        assertTrue(tapExpired.getBooleanExtra("all_kits", false));

        // Dismissing the expiry warning turns off expiry notifications for both listed medicines.
        deliver(expiredNote.actions[0].actionIntent);
        assertEquals("Dismissed for: Old syrup, Nasal spray", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(notifications()).getNotification(1));
        Medication kit = MedicineApp.getCurrentKit();
        assertFalse(MedicineApp.getIntakeTable().medicines.getOne(kit, expired.getId()).isNotifiable());
        assertFalse(MedicineApp.getIntakeTable().medicines.getOne(kit, soon.getId()).isNotifiable());
        // Dismissing the low warning turns off amount notifications for the listed medicine only.
        // The 20-unit one keeps them.
        deliver(lowNote.actions[0].actionIntent);
        assertFalse(MedicineApp.getIntakeTable().medicines.getOne(kit, low.getId()).isAmountNotification());
        assertTrue(MedicineApp.getIntakeTable().medicines.getOne(kit, plenty.getId()).isAmountNotification());

        // Without this rewind, the check just run would block the next one.
        anHourLater();
        deliver(daily.operation);
        assertNull("dismissed medicines are not reported again", shadowOf(notifications()).getNotification(1));
        assertNull(shadowOf(notifications()).getNotification(3));
    }

    @Test
    public void dailyCheckFollowsTheSettingsAndRunsAtMostHourly() throws Exception {
        offline();
        start(MainActivity.class, new Intent());
        ScheduledAlarm daily = alarmsFor(MedicineNotificationManager.class).get(0);
        withExpiry(addMedicine("Nasal spray", 20.0), 20);
        // Inserts a medicine dated 8 days ahead with 20.0 left.
        MedicineApp.getIntakeTable().medicines.insert(MedicineApp.getCurrentKit(), new Medicine("Eye drops", null,
                inDays(8), null, null, null, null, 20.0, new Dose(1.0, "tab"), false, new ArrayList<>(), null, null,
                null, null, null, null, null, true, 10, null, true, null, null));
        addMedicine("Aspirin", 4.0);
        // The syrup has 40.0 left of a weight of 100.0, which is 40 percent.
        Medicine halfLeft = new MedicineBuilder(medicine("Syrup", 40.0)).setWeight(100.0).build();
        MedicineApp.getIntakeTable().medicines.insert(MedicineApp.getCurrentKit(), halfLeft);
        // Sets days before expiry, intakes before running out, percent left, and the two on/off
        // switches, in that order.
        settings("5", "3", "50", true, true);

        deliver(daily.operation);
        // With these values the 8-day medicine is reported and the 20-day one is not. The syrup at
        // 40 percent is under 50 and counts as running out, while the 4-unit medicine does not.
        assertEquals("Some medicines have expired.: Eye drops", text(1));
        assertEquals("Some medicines are running out.: Syrup", text(3));

        notifications().cancelAll();
        // This second run is within an hour of the first, so nothing is posted.
        deliver(daily.operation);
        assertNull("a second run within the hour does nothing", shadowOf(notifications()).getNotification(1));

        settings("30", "5", "10", false, true);
        anHourLater();
        deliver(daily.operation);
        assertNull("expiry warnings are off", shadowOf(notifications()).getNotification(1));
        // With the limits changed from 3 to 5 intakes and from 50 to 10 percent, the 4-unit
        // medicine is reported and the 40-percent syrup is not.
        assertEquals("Some medicines are running out.: Aspirin", text(3));

        notifications().cancelAll();
        settings("30", "5", "50", true, false);
        anHourLater();
        deliver(daily.operation);
        // A 30-day window takes in the 20-day medicine as well.
        assertEquals("Some medicines have expired.: Nasal spray, Eye drops", text(1));
        assertNull("low-amount warnings are off", shadowOf(notifications()).getNotification(3));
    }

    @Test
    public void intervalRulesCountDaysAndWeeksOnTheClockOverADaylightSavingChange() {
        TimeZone zone = TimeZone.getDefault();
        // Changes the JVM default zone, which Calendar.getInstance uses both in at and in the
        // rules. It is put back in finally so other tests keep their zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            // Clocks go forward on 29 March 2026, so that day has 23 hours.
            Schedule.DailyRule everyOtherDay = new Schedule.DailyRule(at(2026, 3, 28, 9), new ArrayList<>(), 9, 0, 2);
            // Asked one hour after the shortened day's 9:00, the rule answers two calendar days
            // after its start at 09:00 local time. It is not 48 elapsed hours, which would give
            // 10:00.
            assertEquals(at(2026, 3, 30, 9), everyOtherDay.nextDate(at(2026, 3, 29, 10)));
            Schedule.WeeklyRule everyOtherMonday = new Schedule.WeeklyRule(at(2026, 3, 16, 9), new ArrayList<>(),
                    Schedule.Weekday.Monday, 9, 0, 2);
            // A Monday asked one hour after its 9:00 gives 09:00 on the Monday two weeks after the
            // start, across the same change.
            assertEquals(at(2026, 3, 30, 9), everyOtherMonday.nextDate(at(2026, 3, 23, 10)));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void monthlyRuleOnThe31stFallsOnTheLastDayOfShorterMonths() {
        Schedule.MonthlyRule rule = new Schedule.MonthlyRule(null, new ArrayList<>(), 31, 9, 0);
        // A 30-day month has no 31st, so the rule falls on the 30th.
        assertEquals(at(2026, 4, 30, 9), rule.nextDate(at(2026, 4, 10, 12)));
        // Once the 30th's 9:00 has passed, the next date is the following month's 31st.
        assertEquals(at(2026, 5, 31, 9), rule.nextDate(at(2026, 4, 30, 10)));
        // Starting from January's 31st, the next date is February's last day, the 28th.
        assertEquals(at(2026, 2, 28, 9), rule.nextDate(at(2026, 1, 31, 10)));
    }

    private static Date at(int year, int month, int day, int hour) {
        Calendar date = Calendar.getInstance();
        // clear sets seconds and milliseconds to zero, so results compare equal to nextDate's
        // whole-hour dates.
        date.clear();
        // Calendar months start at 0, so month 3 is stored as 2.
        date.set(year, month - 1, day, hour, 0);
        return date.getTime();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static AlarmManager alarms() {
        return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    }

    private static Notification onlyNotification() {
        // Fails unless exactly one notification is posted, which also checks that earlier ones
        // were cleared.
        List<Notification> all = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    private static String text(int notificationId) {
        Notification notification = shadowOf(notifications()).getNotification(notificationId);
        // Fails with the id when that notification is missing.
        assertNotNull("notification " + notificationId, notification);
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static void assertNear(long expected, long actual) {
        // Allows 5 seconds either way for the time between reading the clock and the receiver
        // setting the alarm.
        assertTrue("expected about " + new Date(expected) + " but was " + new Date(actual),
                Math.abs(expected - actual) < 5_000);
    }

    private static void clickText(View view, String text) {
        // Buttons are TextViews, so they match by their label.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            // Clicks every match in the tree, not only the first.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) clickText(((ViewGroup) view).getChildAt(i), text);
        }
    }

    private static void offline() {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Leaves no active network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    private static void anHourLater() {
        String key = app().getString(R.string.key_last_notification_manager_run);
        // Stores a last run 61 minutes ago, one minute past the hour limit, so the next delivery
        // runs the check.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putLong(key, System.currentTimeMillis() - 61 * MINUTE).commit();
    }

    private static void settings(String daysBefore, String intakesBefore, String percentLeft,
                                 boolean expiredOn, boolean endedOn) {
        // The three limits are stored as strings. commit writes them before the next delivery
        // reads them.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(app().getString(R.string.key_preferences_notifications_expired_medicines_days_before), daysBefore)
                .putString(app().getString(R.string.key_preferences_notifications_ended_medicines_intakes_before), intakesBefore)
                .putString(app().getString(R.string.key_preferences_notifications_ended_medicines_percent_left), percentLeft)
                .putBoolean(app().getString(R.string.key_preferences_notifications_expired_medicines_enabled), expiredOn)
                .putBoolean(app().getString(R.string.key_preferences_notifications_ended_medicines_enabled), endedOn)
                .commit();
    }

    private static ArrayList<Date> inDays(int days) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_YEAR, days);
        // The extra hour places the date past the whole-day mark. For example, inDays(20) at 10:00
        // gives 11:00 twenty days later.
        date.add(Calendar.HOUR_OF_DAY, 1);
        return new ArrayList<>(Arrays.asList(date.getTime()));
    }

    private static Medicine withExpiry(Medicine medicine, int days) {
        // Builds a copy with the new dates and stores it in the current kit. The caller gets the
        // copy.
        Medicine dated = new MedicineBuilder(medicine).setDates(inDays(days)).build();
        MedicineApp.getIntakeTable().medicines.update(MedicineApp.getCurrentKit(), dated);
        return dated;
    }

    private static void addReminder(Medicine medicine, boolean importunate) {
        addReminder(medicine, importunate, null, null);
    }

    private static void addReminder(Medicine medicine, Date start, Date end) {
        addReminder(medicine, false, start, end);
    }

    /** A daily reminder of one dose at 09:00, saved as the reminder screen saves it. */
    private static void addReminder(Medicine medicine, boolean importunate, Date start, Date end) {
        ArrayList<Schedule.ScheduledDose> doses = new ArrayList<>();
        doses.add(new Schedule.ScheduledDose(medicine.getId(), new Dose(1.0, "tab")));
        Medication kit = MedicineApp.getCurrentKit();
        // The start date is both the schedule's start and the rule's start. The end date is set
        // only on the schedule.
        MedicineApp.getReminderTable().insert(kit, new Schedule(-1, kit.getId(), Schedule.RepeatUnit.Day, start, end,
                new Schedule.ScheduleRule[]{new Schedule.DailyRule(start, doses, 9, 0, 1)}, true, importunate, 10, null));
    }

    /** A daily 9:00 reminder in the current kit: 1 tab of the first medicine and 2 tab of the second. */
    private static void addReminderOfTwo(Medicine first, Medicine second) {
        ArrayList<Schedule.ScheduledDose> doses = new ArrayList<>();
        doses.add(new Schedule.ScheduledDose(first.getId(), new Dose(1.0, "tab")));
        doses.add(new Schedule.ScheduledDose(second.getId(), new Dose(2.0, "tab")));
        Medication kit = MedicineApp.getCurrentKit();
        // Unlike addReminder, this passes 1 where addReminder passes 10.
        MedicineApp.getReminderTable().insert(kit, new Schedule(-1, kit.getId(), Schedule.RepeatUnit.Day, null, null,
                new Schedule.ScheduleRule[]{new Schedule.DailyRule(null, doses, 9, 0, 1)}, true, false, 1, null));
    }

    /** Live alarms aimed at the given receiver; a cancelled PendingIntent no longer fires. */
    private static List<ScheduledAlarm> alarmsFor(Class<? extends BroadcastReceiver> receiver) {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (!shadowOf(alarm.operation).isCanceled()
                    && intent.getComponent().getClassName().equals(receiver.getName())) {
                // Matches keep the shadow's order, so the reminderAlarm lookups return the first
                // match.
                found.add(alarm);
            }
        }
        return found;
    }

    private static ScheduledAlarm reminderAlarm(int snoozed, int repeated) {
        for (ScheduledAlarm alarm : alarmsFor(ReminderNotificationManager.class)) {
            ReminderNotificationManager.ReminderId id = ReminderNotificationManager.ReminderId.decode(
                    shadowOf(alarm.operation).getSavedIntent().getIntExtra("reminderId", -1));
            // Returns the first alarm whose snoozed and repeated flags both match, or null when
            // none does.
            if ((id.snoozed ? 1 : 0) == snoozed && (id.repeated ? 1 : 0) == repeated) return alarm;
        }
        return null;
    }

    private static ScheduledAlarm reminderAlarm() {
        return reminderAlarm(0, 0);
    }

    private static ScheduledAlarm snoozeAlarm() {
        return reminderAlarm(1, 0);
    }

    private static ScheduledAlarm repeatAlarm() {
        return reminderAlarm(0, 1);
    }

    /** The alarm of the reminder that gives this medicine a dose. */
    private static ScheduledAlarm reminderAlarm(Medicine medicine) {
        for (ScheduledAlarm alarm : alarmsFor(ReminderNotificationManager.class)) {
            int id = ReminderNotificationManager.ReminderId.decode(
                    shadowOf(alarm.operation).getSavedIntent().getIntExtra("reminderId", -1)).id;
            // Loads the schedule named by the decoded id in the current kit.
            Schedule reminder = MedicineApp.getReminderTable().getById(MedicineApp.getCurrentKit(), id);
            // Only the first dose of the first rule is compared. That is enough for the one-dose
            // reminders built by addReminder.
            if (reminder.getRules()[0].getDoses().get(0).itemId == medicine.getId()) return alarm;
        }
        return null;
    }

    /** The system forgets every alarm on a reboot. */
    private static void reboot() {
        // The list is copied so that cancelling does not change the list being looped over.
        for (ScheduledAlarm alarm : new ArrayList<>(shadowOf(alarms()).getScheduledAlarms())) {
            alarms().cancel(alarm.operation);
        }
    }

    /** The system drops a one-shot alarm when it goes off, then delivers its intent. */
    private static void fire(ScheduledAlarm alarm) throws Exception {
        // The alarm is cancelled before delivery. If it were cancelled after, any alarm the
        // receiver set with an equal PendingIntent would be wiped out as well.
        alarms().cancel(alarm.operation);
        deliver(alarm.operation);
    }

    /** Delivers a broadcast PendingIntent to the receiver it names, as the system does. */
    private static void deliver(PendingIntent pendingIntent) throws Exception {
        Intent intent = shadowOf(pendingIntent).getSavedIntent();
        // The receiver class is built by reflection, so it must have a no-argument constructor.
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(intent.getComponent().getClassName())
                .getDeclaredConstructor().newInstance();
        receiver.onReceive(app(), intent);
        // Runs the work onReceive posted, such as toasts and started activities, before the caller
        // checks results.
        idle();
    }
}
