/*
 * Robolectric tests drive the reminder list and reminder form through their widgets, then read
 * back what MedicineApp's reminder table stored. Every test starts MainActivity first and then
 * seeds medicines, with reminders inserted straight into the reminder table, so screens open on
 * existing data. The list is locked until MedicineApp.getBilling().setPaid(true); some tests flip
 * that flag partway through to check both the refusal dialog and the opened screen. The private
 * helpers at the end find rule and intake views by their position inside the form's containers,
 * drive the time and date dialogs, and compare dates as year, month and day lists.
 */
package com.drabefen.medicinechest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.drabefen.medicinechest.activities.MainActivity;
import com.drabefen.medicinechest.activities.MedicineActivity;
import com.drabefen.medicinechest.activities.ReminderActivity;
import com.drabefen.medicinechest.activities.ReminderListActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.core.MedicineApp;
import app.medication.Dose;
import app.medication.Medication;
import app.medication.Medicine;
import app.medication.Schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * start, startNext, addMedicine, medicine and idle come from AppTestCase. Everything seeded and
 * read back goes through kit(), so it belongs to the current kit unless a test names another
 * Medication.
 */
public class ReminderTest extends AppTestCase {

    @Test
    public void drawerOpensReminderListWhenPaidWhichListsAndFiltersTheKitsReminders() {
        MainActivity main = start(MainActivity.class, new Intent());
        Medicine aspirin = addMedicine("Aspirin", 10.0);
        Medicine ibuprofen = addMedicine("Ibuprofen", 10.0);
        // Both reminders are enabled, so the filter below is the only thing that changes which
        // rows show.
        addReminder(aspirin, true);
        addReminder(ibuprofen, true);

        clickDrawer(main, "Reminders");
        // getNextStartedActivity returning null proves the unpaid click started nothing; the
        // purchase dialog is shown instead.
        assertNull("unpaid: the list stays closed", shadowOf(main).getNextStartedActivity());
        assertEquals("This feature needs a purchase.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        MedicineApp.getBilling().setPaid(true);
        // The same drawer click, once the billing flag is set, now starts the list.
        clickDrawer(main, "Reminders");
        ReminderListActivity list = startNext(main, ReminderListActivity.class);
        ListView rows = list.findViewById(R.id.content_reminder_list);
        // names builds each row from the adapter, so this checks the rows in adapter order:
        // Aspirin, then Ibuprofen.
        assertEquals(Arrays.asList("Aspirin", "Ibuprofen"), names(rows));
        // addReminder saves a daily rule with a day interval of 1, which the row renders as its
        // repeat text.
        assertEquals("1× per day", rowText(rows, 0, R.id.item_intake_reminder_type));

        // Picking a medicine in the spinner filters the same ListView in place, so rows needs no
        // fresh lookup.
        select(list.findViewById(R.id.content_reminder_list_medicine), "Ibuprofen");
        assertEquals(Arrays.asList("Ibuprofen"), names(rows));
        list.findViewById(R.id.fab_reminder_list_add).performClick();
        Intent add = shadowOf(list).getNextStartedActivity();
        // Mode 0 plus the filtered medicine's id lets the new form open preset on Ibuprofen.
        assertEquals(0, add.getIntExtra("mode", -1));
        assertEquals(ibuprofen.getId(), add.getIntExtra("medicine_id", -1));
        shadowOf(rows).performItemClick(0);
        Intent edit = shadowOf(list).getNextStartedActivity();
        // A row click sends mode 1 and the reminder's id; the expected id is the first reminder
        // the table returns for Ibuprofen.
        assertEquals(1, edit.getIntExtra("mode", -1));
        assertEquals(MedicineApp.getReminderTable().getForMedicine(kit(), ibuprofen.getId())[0].getId(),
                edit.getIntExtra("reminder_id", -1));
    }

    @Test
    public void medicineFormRemindersButtonOpensTheListOfThatMedicine() {
        start(MainActivity.class, new Intent());
        Medicine aspirin = addMedicine("Aspirin", 10.0);
        addReminder(aspirin, true);
        addReminder(addMedicine("Ibuprofen", 10.0), true);
        MedicineActivity form = start(MedicineActivity.class, new Intent()
                .putExtra("medicine_id", aspirin.getId()).putExtra("kit_id", kit().getId()));
        Button reminders = form.findViewById(R.id.content_medicine_reminders);
        // The count covers only this medicine's reminders: the kit holds two, but only one is
        // Aspirin's.
        assertEquals("Reminders: 1", reminders.getText().toString());

        reminders.performClick();
        // The form's button has the same purchase gate as the drawer item.
        assertNull(shadowOf(form).getNextStartedActivity());
        assertEquals("This feature needs a purchase.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        MedicineApp.getBilling().setPaid(true);
        reminders.performClick();
        ReminderListActivity list = startNext(form, ReminderListActivity.class);
        // The list opens with the form's medicine already selected, so only its reminder is
        // listed.
        assertEquals("Aspirin", ((Spinner) list.findViewById(R.id.content_reminder_list_medicine)).getSelectedItem().toString());
        assertEquals(Arrays.asList("Aspirin"), names(list.findViewById(R.id.content_reminder_list)));
    }

    @Test
    public void listMenuRemovesRemindersWithoutMedicineThenDisabledOnes() {
        start(MainActivity.class, new Intent());
        MedicineApp.getBilling().setPaid(true);
        addReminder(addMedicine("Aspirin", 10.0), true);
        addReminder(addMedicine("Ibuprofen", 10.0), false);
        Medicine gone = addMedicine("Old syrup", 10.0);
        addReminder(gone, true);
        // Deleting the medicine after its reminder exists leaves an orphan reminder, which the
        // list labels "Not set".
        MedicineApp.getIntakeTable().medicines.deleteOne(kit(), gone.getId());
        ReminderListActivity list = start(ReminderListActivity.class, new Intent());
        ListView rows = list.findViewById(R.id.content_reminder_list);
        assertEquals(Arrays.asList("Aspirin", "Ibuprofen", "Not set"), names(rows));
        // The disabled marker appears only on the row whose reminder was saved with enabled false.
        assertEquals(View.VISIBLE, row(rows, 1).findViewById(R.id.item_intake_reminder_disabled).getVisibility());
        assertEquals(View.GONE, row(rows, 0).findViewById(R.id.item_intake_reminder_disabled).getVisibility());

        // clickMenu first asserts that the item is visible, so a hidden action fails the test
        // instead of doing nothing.
        clickMenu(list, R.id.action_reminder_list_remove_not_linked);
        // Removal waits for confirmation; confirm checks the question text and presses the
        // positive button.
        confirm("Delete reminders without medicines?");
        assertEquals(Arrays.asList("Aspirin", "Ibuprofen"), names(rows));

        clickMenu(list, R.id.action_reminder_list_remove_disabled);
        confirm("Delete all disabled reminders?");
        assertEquals(Arrays.asList("Aspirin"), names(rows));
        // The table count shows that the removal reached storage, not just the adapter.
        assertEquals(1, MedicineApp.getReminderTable().getAll(kit()).length);
    }

    @Test
    public void listFromAllKitsShowsTheRemindersOfEveryKit() {
        start(MainActivity.class, new Intent());
        MedicineApp.getBilling().setPaid(true);
        addReminder(addMedicine("Aspirin", 10.0), true);
        Medication travel = MedicineApp.getKitRepository().createKit("Travel");
        // The medicine goes straight into the second kit; its long row id is narrowed to int for
        // addReminder.
        long plasters = MedicineApp.getIntakeTable().medicines.insert(travel, medicine("Plasters", 10.0));
        addReminder(travel, (int) plasters, true);
        ReminderListActivity list = start(ReminderListActivity.class, new Intent());
        ListView rows = list.findViewById(R.id.content_reminder_list);
        Spinner medicines = list.findViewById(R.id.content_reminder_list_medicine);
        assertEquals(Arrays.asList("Aspirin"), names(rows));
        // At first the spinner holds two entries and the list shows only the current kit's
        // reminder.
        assertEquals(2, medicines.getCount());

        clickMenu(list, R.id.action_reminder_list_from_all_kits);
        assertEquals(Arrays.asList("Aspirin", "Plasters"), names(rows));
        // After the menu action, the other kit's medicine and reminder join both the list and the
        // spinner: 2 entries become 3.
        assertEquals(3, medicines.getCount());
        select(medicines, "Plasters");
        assertEquals(Arrays.asList("Plasters"), names(rows));
        shadowOf(rows).performItemClick(0);
        // A row from another kit sends that kit's id, so the form opens the reminder inside its
        // own kit.
        assertEquals(travel.getId(), shadowOf(list).getNextStartedActivity().getIntExtra("kit_id", -1));
    }

    @Test
    public void newDailyReminderSavesTimeDoseDatesAndImportunateRepeat() {
        start(MainActivity.class, new Intent());
        MedicineApp.getBilling().setPaid(true);
        Medicine aspirin = addMedicine("Aspirin", 10.0);
        ReminderListActivity list = start(ReminderListActivity.class, new Intent());
        list.findViewById(R.id.fab_reminder_list_add).performClick();
        ReminderActivity form = startNext(list, ReminderActivity.class);
        // A new form defaults to the Daily type with the enabled box checked.
        assertEquals("Daily", ((Spinner) form.findViewById(R.id.content_reminder_type)).getSelectedItem().toString());
        assertTrue(((CheckBox) form.findViewById(R.id.content_reminder_enabled)).isChecked());

        // A new form already holds one rule view with one intake row, so index 0 exists without
        // any add click.
        View rule = rule(form, 0);
        pickTime(form, rule, 8, 30);
        View intake = intake(rule, 0);
        select(intake.findViewById(R.id.item_reminder_intake_medicine), "Aspirin");
        ((EditText) intake.findViewById(R.id.item_reminder_intake_dose)).setText("2");
        ((EditText) intake.findViewById(R.id.item_reminder_intake_dose_form)).setText("tab");
        // Months are Calendar's zero-based constants, which day(Date) below reads back in the same
        // form.
        pickDate(form, R.id.content_reminder_start_date, 2030, Calendar.MARCH, 1);
        pickDate(form, R.id.content_reminder_end_date, 2030, Calendar.APRIL, 30);
        ((CheckBox) form.findViewById(R.id.content_reminder_importunate)).setChecked(true);
        // Checking the importunate box makes the delay field visible before it is filled.
        assertEquals(View.VISIBLE, form.findViewById(R.id.content_reminder_importunate_delay_minutes).getVisibility());
        ((EditText) form.findViewById(R.id.content_reminder_importunate_delay_minutes)).setText("10");
        ((EditText) form.findViewById(R.id.content_reminder_note)).setText("after breakfast");
        form.findViewById(R.id.fab_reminder_save).performClick();
        // Saving finishes the form once the input is accepted.
        assertTrue(form.isFinishing());

        // No reminder was seeded in this test, so index 0 is the one just saved.
        Schedule saved = MedicineApp.getReminderTable().getAll(kit())[0];
        assertEquals(Schedule.RepeatUnit.Day, saved.getUnit());
        Schedule.DailyRule daily = (Schedule.DailyRule) saved.getRules()[0];
        // The test never sets the day interval, so the saved 1 is the form's default.
        assertEquals(Arrays.asList(8, 30, 1), Arrays.asList(daily.getHour(), daily.getMinute(), daily.getDayInterval()));
        Schedule.ScheduledDose dose = daily.getDoses().get(0);
        assertEquals(aspirin.getId(), (int) dose.itemId);
        assertEquals(2.0, dose.dose.getAmount(), 0.001);
        assertEquals("tab", dose.dose.getForm());
        assertEquals(day(2030, Calendar.MARCH, 1), day(saved.getStartDate()));
        assertEquals(day(2030, Calendar.APRIL, 30), day(saved.getEndDate()));
        // The enabled box maps to isActive, the importunate box to isPaused, and the delay of 10
        // minutes to getInterval.
        assertTrue(saved.isActive());
        assertTrue(saved.isPaused());
        assertEquals(10, saved.getInterval());
        assertEquals("after breakfast", saved.getLabel());
    }

    @Test
    public void weeklyMonthlyAndHourlyRemindersSaveTheirOwnRules() {
        // The billing flag is never set here; the form is started directly with newReminderForm
        // rather than through the list.
        start(MainActivity.class, new Intent());
        Medicine aspirin = addMedicine("Aspirin", 10.0);

        ReminderActivity weekly = newReminderForm(aspirin);
        select(weekly.findViewById(R.id.content_reminder_type), "Weekly");
        View rule = rule(weekly, 0);
        // Choosing Weekly hides the daily-only fields of the rule.
        assertEquals(View.GONE, rule.findViewById(R.id.item_reminder_daily_container).getVisibility());
        select(rule.findViewById(R.id.item_reminder_day_of_week), "Friday");
        // Interval spinner entries are two-digit text, so "02" is saved as a week interval of 2.
        select(rule.findViewById(R.id.item_reminder_every_x_week), "02");
        pickTime(weekly, rule, 20, 15);
        weekly.findViewById(R.id.fab_reminder_save).performClick();

        ReminderActivity monthly = newReminderForm(aspirin);
        select(monthly.findViewById(R.id.content_reminder_type), "Monthly");
        select(rule(monthly, 0).findViewById(R.id.item_reminder_day_of_month), "15");
        pickTime(monthly, rule(monthly, 0), 7, 0);
        monthly.findViewById(R.id.fab_reminder_save).performClick();

        ReminderActivity hourly = newReminderForm(aspirin);
        select(hourly.findViewById(R.id.content_reminder_type), "Hourly");
        rule = rule(hourly, 0);
        // Choosing Hourly hides the time picker; the minute comes from a spinner instead.
        assertEquals(View.GONE, rule.findViewById(R.id.item_reminder_time_container).getVisibility());
        select(rule.findViewById(R.id.item_reminder_every_x_hour), "06");
        select(rule.findViewById(R.id.item_reminder_minute), "45");
        hourly.findViewById(R.id.fab_reminder_save).performClick();

        Schedule[] saved = MedicineApp.getReminderTable().getAll(kit());
        // The three saves come back in order: weekly at index 0, monthly at 1, hourly at 2.
        assertEquals(3, saved.length);
        Schedule.WeeklyRule week = (Schedule.WeeklyRule) saved[0].getRules()[0];
        assertEquals(Schedule.Weekday.Friday, week.getWeekday());
        assertEquals(Arrays.asList(2, 20, 15), Arrays.asList(week.getWeekInterval(), week.getHour(), week.getMinute()));
        Schedule.MonthlyRule month = (Schedule.MonthlyRule) saved[1].getRules()[0];
        assertEquals(Arrays.asList(15, 7, 0), Arrays.asList(month.getDayOfMonth(), month.getHour(), month.getMinute()));
        Schedule.HourlyRule hour = (Schedule.HourlyRule) saved[2].getRules()[0];
        assertEquals(Arrays.asList(6, 45), Arrays.asList(hour.getHourInterval(), hour.getMinute()));
        assertEquals(aspirin.getId(), (int) hour.getDoses().get(0).itemId);
    }

    @Test
    public void existingReminderIsEditedClonedAndDeleted() {
        start(MainActivity.class, new Intent());
        MedicineApp.getBilling().setPaid(true);
        Medicine aspirin = addMedicine("Aspirin", 10.0);
        addReminder(aspirin, true);
        // The seeded reminder's id is kept to show later that editing updates it in place and that
        // delete removes the clone.
        int original = MedicineApp.getReminderTable().getAll(kit())[0].getId();
        ReminderListActivity list = start(ReminderListActivity.class, new Intent());
        shadowOf((ListView) list.findViewById(R.id.content_reminder_list)).performItemClick(0);
        ReminderActivity form = startNext(list, ReminderActivity.class);
        // The edit form loads the stored intake, so its medicine spinner is already on Aspirin.
        assertEquals("Aspirin", ((Spinner) intake(rule(form, 0), 0).findViewById(R.id.item_reminder_intake_medicine))
                .getSelectedItem().toString());
        ((EditText) intake(rule(form, 0), 0).findViewById(R.id.item_reminder_intake_dose)).setText("3");
        ((CheckBox) form.findViewById(R.id.content_reminder_enabled)).setChecked(false);
        form.findViewById(R.id.fab_reminder_save).performClick();
        Schedule edited = MedicineApp.getReminderTable().getById(kit(), original);
        assertEquals(3.0, edited.getRules()[0].getDoses().get(0).dose.getAmount(), 0.001);
        assertFalse(edited.isActive());
        // Saving in edit mode overwrites the same reminder: the count stays 1 and
        // getById(original) carries the dose of 3.
        assertEquals(1, MedicineApp.getReminderTable().getAll(kit()).length);

        // The form is reopened with mode 1 by intent to confirm that the disabled state was
        // stored.
        ReminderActivity again = start(ReminderActivity.class, new Intent()
                .putExtra("mode", 1).putExtra("reminder_id", original).putExtra("kit_id", kit().getId()));
        assertFalse(((CheckBox) again.findViewById(R.id.content_reminder_enabled)).isChecked());
        clickMenu(again, R.id.action_reminder_clone);
        // Cloning saves a second reminder at once; both[1] is the copy and keeps the edited dose
        // of 3.
        Schedule[] both = MedicineApp.getReminderTable().getAll(kit());
        assertEquals(2, both.length);
        assertEquals(3.0, both[1].getRules()[0].getDoses().get(0).dose.getAmount(), 0.001);

        // Delete runs on the same form after cloning, and the assertions show that the copy goes
        // and the original stays.
        clickMenu(again, R.id.action_reminder_delete);
        confirm("Delete this reminder?");
        assertTrue(again.isFinishing());
        Schedule[] left = MedicineApp.getReminderTable().getAll(kit());
        assertEquals("the copy is the one deleted", 1, left.length);
        assertEquals(original, left[0].getId());
    }

    @Test
    public void expertModeAddsIntakesAndRulesToOneReminder() {
        start(MainActivity.class, new Intent());
        Medicine aspirin = addMedicine("Aspirin", 10.0);
        Medicine ibuprofen = addMedicine("Ibuprofen", 10.0);
        ReminderActivity form = newReminderForm(aspirin);
        // A new form (mode 0) hides the delete action.
        assertFalse(menu(form).findItem(R.id.action_reminder_delete).isVisible());
        View rule = rule(form, 0);
        // Outside expert mode a rule has no way to add another intake.
        assertEquals(View.GONE, rule.findViewById(R.id.item_reminder_add_intake).getVisibility());

        clickMenu(form, R.id.action_reminder_expert_mode);
        assertTrue(MedicineApp.getSettings().isExpertModeEnabled());
        // Turning on the setting reveals the add-intake button on the rule already shown, with no
        // reopening.
        assertEquals(View.VISIBLE, rule.findViewById(R.id.item_reminder_add_intake).getVisibility());
        rule.findViewById(R.id.item_reminder_add_intake).performClick();
        // Intake 1 is the row just added; intake 0 keeps Aspirin from newReminderForm.
        select(intake(rule, 1).findViewById(R.id.item_reminder_intake_medicine), "Ibuprofen");
        pickTime(form, rule, 8, 0);
        // Cloning copies the rule with both intakes into rule 1, whose time is then changed to
        // 20:00.
        rule.findViewById(R.id.item_reminder_clone_intake).performClick();
        pickTime(form, rule(form, 1), 20, 0);
        form.findViewById(R.id.content_reminder_add_reminder).performClick();
        // Adding a rule and removing it again takes the count 2 → 3 → 2.
        assertEquals(3, rules(form));
        rule(form, 2).findViewById(R.id.item_reminder_remove_reminder).performClick();
        assertEquals(2, rules(form));
        rule(form, 1).findViewById(R.id.item_reminder_add_intake).performClick();
        // An intake added to rule 1 and then removed leaves it with only its two cloned doses.
        intake(rule(form, 1), 2).findViewById(R.id.item_reminder_intake_remove).performClick();
        form.findViewById(R.id.fab_reminder_save).performClick();

        Schedule.ScheduleRule[] saved = MedicineApp.getReminderTable().getAll(kit())[0].getRules();
        assertEquals(2, saved.length);
        assertEquals(Arrays.asList(8, 20), Arrays.asList(
                ((Schedule.DailyRule) saved[0]).getHour(), ((Schedule.DailyRule) saved[1]).getHour()));
        // Each saved rule carries Aspirin's dose first and Ibuprofen's second, matching the intake
        // order in the form.
        for (Schedule.ScheduleRule each : saved) {
            assertEquals(Arrays.asList(aspirin.getId(), ibuprofen.getId()),
                    Arrays.asList(each.getDoses().get(0).itemId, each.getDoses().get(1).itemId));
        }
    }

    private static Medication kit() {
        // This is read again on every call, so lookups follow whichever kit MedicineApp reports as
        // current.
        return MedicineApp.getCurrentKit();
    }

    private static void addReminder(Medicine medicine, boolean enabled) {
        addReminder(kit(), medicine.getId(), enabled);
    }

    /** A daily reminder of one dose at 09:00, saved as the reminder screen saves it. */
    private static void addReminder(Medication kit, int medicineId, boolean enabled) {
        // One dose of 1.0 "tab" of the given medicine, matching the "1× per day" row text checked
        // in the first test.
        ArrayList<Schedule.ScheduledDose> doses = new ArrayList<>();
        doses.add(new Schedule.ScheduledDose(medicineId, new Dose(1.0, "tab")));
        MedicineApp.getReminderTable().insert(kit, new Schedule(-1, kit.getId(), Schedule.RepeatUnit.Day, null, null,
                new Schedule.ScheduleRule[]{new Schedule.DailyRule(null, doses, 9, 0, 1)}, enabled, false, 1, null));
    }

    private static ReminderActivity newReminderForm(Medicine medicine) {
        // Mode 0 with a medicine id opens a blank form preset to that medicine, just as the list's
        // add button does.
        return start(ReminderActivity.class, new Intent().putExtra("mode", 0).putExtra("medicine_id", medicine.getId()));
    }

    private static Menu menu(Activity activity) {
        // The menu items live on the activity's Toolbar, so the helpers act on that menu.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static void clickMenu(Activity activity, int id) {
        assertTrue(menu(activity).findItem(id).isVisible());
        // performIdentifierAction runs the item's handler; idle then lets queued work finish
        // before the caller asserts.
        menu(activity).performIdentifierAction(id, 0);
        idle();
    }

    private static void confirm(String question) {
        // Takes the most recent alert dialog, so it must run right after the action that opened
        // it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(question, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static View row(ListView rows, int position) {
        // Builds a fresh row from the adapter, so it works whether or not the ListView has laid
        // out any children.
        return rows.getAdapter().getView(position, null, rows);
    }

    private static String rowText(ListView rows, int position, int id) {
        return ((TextView) row(rows, position).findViewById(id)).getText().toString();
    }

    private static List<String> names(ListView rows) {
        List<String> names = new ArrayList<>();
        // Reads the name of every adapter position, so filtered-out reminders never appear in the
        // result.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            names.add(rowText(rows, i, R.id.item_intake_reminder_name));
        }
        return names;
    }

    /** Rule views follow the "add reminder" button in the container. */
    private static View rule(ReminderActivity form, int index) {
        return ((ViewGroup) form.findViewById(R.id.content_reminder_container)).getChildAt(index + 1);
    }

    private static int rules(ReminderActivity form) {
        // Subtracting 1 leaves out the add-reminder button, so a fresh form reports 1 rule.
        return ((ViewGroup) form.findViewById(R.id.content_reminder_container)).getChildCount() - 1;
    }

    private static View intake(View rule, int index) {
        // Intake rows are direct children of the rule's intakes container, with index 0 the first.
        return ((ViewGroup) rule.findViewById(R.id.item_reminder_intakes_container)).getChildAt(index);
    }

    private static void pickTime(ReminderActivity form, View rule, int hour, int minute) {
        // The time button opens a TimePickerDialog; updateTime followed by the positive button
        // hands that time to the rule.
        rule.findViewById(R.id.item_reminder_time).performClick();
        idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void pickDate(ReminderActivity form, int viewId, int year, int month, int day) {
        form.findViewById(viewId).performClick();
        // The date field opens an alert dialog holding a DatePicker; the date is set there, then
        // applied by the positive button.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) dialog.findViewById(R.id.content_date_spinner_picker)).updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static List<Integer> day(int year, int month, int day) {
        // Plain lists compare field by field; for example day(2030, Calendar.MARCH, 1) is [2030,
        // 2, 1].
        return Arrays.asList(year, month, day);
    }

    private static List<Integer> day(Date date) {
        // Keeps only year, month and day, so a stored date equals the picked day whatever time of
        // day it holds.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return day(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }
}
