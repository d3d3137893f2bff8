/*
 * Exercises the intake history screen: listing logged doses newest first and filtering them by
 * medicine through a spinner. It also covers editing and deleting an entry from the long-press
 * menu, clearing entries, widening the list to every kit, and exporting as CSV once paid. Doses
 * are logged with take, which goes through AppUtils.logDose, so each intake shows up both in the
 * dosage table and in the medicine's measurements; the tests check that the two stores agree after
 * every change. Rows are read by building adapter views, and menu actions run through the toolbar
 * menu or onContextItemSelected, with idle() after each step so queued UI work finishes before the
 * next check.
 */
package com.drabefen.medicinechest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.drabefen.medicinechest.activities.IntakeHistoryActivity;
import com.drabefen.medicinechest.activities.MainActivity;
import com.drabefen.medicinechest.activities.MedicineActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.analytics.AppUtils;
import app.core.MedicineApp;
import app.medication.Dose;
import app.medication.DoseRecord;
import app.medication.Measurements;
import app.medication.Medication;
import app.medication.Medicine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IntakeHistoryTest extends AppTestCase {

    @Test
    public void drawerOpensHistoryNewestFirstAndFiltersByMedicine() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        Medicine aspirin = addMedicine("Aspirin", 10.0);
        take(aspirin, 1.0);
        take(addMedicine("Ibuprofen", 10.0), 2.0);
        // Aspirin is taken before and after Ibuprofen, so newest first gives Aspirin, Ibuprofen,
        // Aspirin, and the top row is the 0.5 dose.
        take(aspirin, 0.5);

        clickDrawer(main, "Intake history");
        IntakeHistoryActivity history = startNext(main, IntakeHistoryActivity.class);
        ListView rows = history.findViewById(R.id.content_intake_history_entries);
        assertEquals(Arrays.asList("Aspirin", "Ibuprofen", "Aspirin"), names(rows));
        assertEquals("0.5 tab", rowText(rows, 0, R.id.item_intake_history_amount));
        assertTrue(rowText(rows, 0, R.id.item_intake_history_date).startsWith("Taken: "));

        // Picking a medicine in the spinner narrows the rows to it; here only Ibuprofen's single
        // 2.0 dose remains.
        select(history.findViewById(R.id.content_intake_history_medicine), "Ibuprofen");
        assertEquals(Arrays.asList("Ibuprofen"), names(rows));
        assertEquals("2.0 tab", rowText(rows, 0, R.id.item_intake_history_amount));
    }

    @Test
    public void medicineFormMenuOpensTheHistoryOfThatMedicine() throws Exception {
        start(MainActivity.class, new Intent());
        Medicine aspirin = addMedicine("Aspirin", 10.0);
        take(aspirin, 1.0);
        take(addMedicine("Ibuprofen", 10.0), 2.0);
        take(aspirin, 0.5);
        // The form is opened directly for Aspirin in the current kit through the medicine_id and
        // kit_id extras.
        MedicineActivity form = start(MedicineActivity.class, new Intent()
                .putExtra("medicine_id", aspirin.getId()).putExtra("kit_id", kit().getId()));

        // The form's history action must preselect this medicine in the spinner, so only its two
        // doses show, newest first: 0.5 then 1.0.
        clickMenu(form, R.id.activity_medicine_toolbar, R.id.action_medicine_intake_history);
        IntakeHistoryActivity history = startNext(form, IntakeHistoryActivity.class);
        assertEquals("Aspirin", ((Spinner) history.findViewById(R.id.content_intake_history_medicine))
                .getSelectedItem().toString());
        ListView rows = history.findViewById(R.id.content_intake_history_entries);
        assertEquals(Arrays.asList("Aspirin", "Aspirin"), names(rows));
        assertEquals(Arrays.asList("0.5 tab", "1.0 tab"), Arrays.asList(
                rowText(rows, 0, R.id.item_intake_history_amount), rowText(rows, 1, R.id.item_intake_history_amount)));
    }

    @Test
    public void editChangesAmountDateAndTimeOfAnEntry() throws Exception {
        start(MainActivity.class, new Intent());
        Medicine aspirin = addMedicine("Aspirin", 10.0);
        take(aspirin, 1.0);
        IntakeHistoryActivity history = start(IntakeHistoryActivity.class, new Intent());

        // Item 2 edits row 0. The dialog shows the medicine name as its message and prefills the
        // current dose as "1.0".
        contextAction(history, 2, 0);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Aspirin", shadowOf(edit).getMessage().toString());
        EditText dose = edit.findViewById(R.id.dialog_edit_intake_history_entry_dose);
        assertEquals("1.0", dose.getText().toString());
        dose.setText("2.5");
        // Date and time are set through their own pickers, each confirmed and followed by idle so
        // the chosen value reaches the edit dialog before it is saved.
        edit.findViewById(R.id.dialog_edit_intake_history_entry_date).performClick();
        AlertDialog datePicker = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) datePicker.findViewById(R.id.content_date_spinner_picker)).updateDate(2024, Calendar.JANUARY, 15);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        edit.findViewById(R.id.dialog_edit_intake_history_entry_time).performClick();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(7, 45);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Saving must update both stores. The table record gets amount 2.5 and the picked date and
        // time, and the measurement gets the same amount and exactly the same timestamp.
        DoseRecord record = MedicineApp.getDosageTable().getAll(kit()).get(0);
        assertEquals(2.5, record.getDose().getAmount(), 0.001);
        assertEquals(Arrays.asList(2024, Calendar.JANUARY, 15, 7, 45), fields(record.getDate().getTime()));
        Measurements.Measurement measurement = measurements(aspirin).get(0);
        assertEquals(2.5, measurement.getDosage().getAmount(), 0.001);
        assertEquals(record.getDate(), measurement.getDate());
        assertEquals("2.5 tab", rowText(history.findViewById(R.id.content_intake_history_entries), 0,
                R.id.item_intake_history_amount));

        // The same edit made while the list is filtered must still reach the same record; typing
        // "3" is stored as 3.0 in the table and in the measurements.
        select(history.findViewById(R.id.content_intake_history_medicine), "Aspirin");
        contextAction(history, 2, 0);
        edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(R.id.dialog_edit_intake_history_entry_dose)).setText("3");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(3.0, MedicineApp.getDosageTable().getAll(kit()).get(0).getDose().getAmount(), 0.001);
        assertEquals(3.0, measurements(aspirin).get(0).getDosage().getAmount(), 0.001);
    }

    @Test
    public void deleteRemovesTheEntryFromHistoryAndMedicine() throws Exception {
        start(MainActivity.class, new Intent());
        Medicine aspirin = addMedicine("Aspirin", 10.0);
        take(aspirin, 1.0);
        take(aspirin, 0.5);
        IntakeHistoryActivity history = start(IntakeHistoryActivity.class, new Intent());
        ListView rows = history.findViewById(R.id.content_intake_history_entries);

        // Item 1 deletes row 0, the newer 0.5 dose, leaving only the 1.0 dose in the list, the
        // table and the measurements.
        contextAction(history, 1, 0);
        assertEquals(Arrays.asList("1.0 tab"), amounts(rows));
        assertEquals(1, MedicineApp.getDosageTable().getAll(kit()).size());
        assertEquals(1, measurements(aspirin).size());
        assertEquals(1.0, measurements(aspirin).get(0).getDosage().getAmount(), 0.001);

        // Deleting again with Aspirin selected removes its last entry, leaving the list, the table
        // and the measurements empty.
        select(history.findViewById(R.id.content_intake_history_medicine), "Aspirin");
        contextAction(history, 1, 0);
        assertEquals(0, rows.getAdapter().getCount());
        assertEquals(0, MedicineApp.getDosageTable().getAll(kit()).size());
        assertEquals(0, measurements(aspirin).size());
    }

    @Test
    public void cleanUpClearsTheChosenMedicineThenEverything() throws Exception {
        start(MainActivity.class, new Intent());
        Medicine aspirin = addMedicine("Aspirin", 10.0);
        Medicine ibuprofen = addMedicine("Ibuprofen", 10.0);
        take(aspirin, 1.0);
        take(ibuprofen, 2.0);
        IntakeHistoryActivity history = start(IntakeHistoryActivity.class, new Intent());
        ListView rows = history.findViewById(R.id.content_intake_history_entries);
        Spinner medicines = history.findViewById(R.id.content_intake_history_medicine);

        // With a medicine selected, a confirmed clean up clears only that medicine's entries;
        // switching the filter back to "Not set" shows that Ibuprofen's entry survived.
        select(medicines, "Aspirin");
        clickMenu(history, R.id.toolbar, R.id.action_intake_history_clean_up);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, rows.getAdapter().getCount());
        assertEquals(0, measurements(aspirin).size());
        select(medicines, "Not set");
        assertEquals(Arrays.asList("Ibuprofen"), names(rows));

        // With no medicine chosen, clean up clears every entry of the kit, along with the
        // remaining medicine's measurements.
        clickMenu(history, R.id.toolbar, R.id.action_intake_history_clean_up);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, rows.getAdapter().getCount());
        assertEquals(0, MedicineApp.getDosageTable().getAll(kit()).size());
        assertEquals(0, measurements(ibuprofen).size());
    }

    @Test
    public void fromAllKitsListsTheHistoryOfEveryKit() throws Exception {
        start(MainActivity.class, new Intent());
        take(addMedicine("Aspirin", 10.0), 1.0);
        Medication travel = MedicineApp.getKitRepository().createKit("Travel");
        // The second kit gets its medicine straight from the intake table; insert returns the new
        // id as a long, which getOne takes as an int.
        long plasters = MedicineApp.getIntakeTable().medicines.insert(travel, medicine("Plasters", 10.0));
        take(MedicineApp.getIntakeTable().medicines.getOne(travel, (int) plasters), 1.0);
        IntakeHistoryActivity history = start(IntakeHistoryActivity.class, new Intent());
        ListView rows = history.findViewById(R.id.content_intake_history_entries);
        Spinner medicines = history.findViewById(R.id.content_intake_history_medicine);
        // By default only the current kit's doses show; the spinner's two items grow to three once
        // the other kit's medicine joins.
        assertEquals(Arrays.asList("Aspirin"), names(rows));
        assertEquals(2, medicines.getCount());

        // From all kits adds the other kit's entries to the list newest first, and adds its
        // medicine to the spinner so it can be used as a filter.
        clickMenu(history, R.id.toolbar, R.id.action_intake_history_from_all_kits);
        assertEquals(Arrays.asList("Plasters", "Aspirin"), names(rows));
        assertEquals(3, medicines.getCount());
        select(medicines, "Plasters");
        assertEquals(Arrays.asList("Plasters"), names(rows));
    }

    @Test
    public void exportNeedsPurchaseThenSharesTheHistoryAsCsv() throws Exception {
        start(MainActivity.class, new Intent());
        take(addMedicine("Aspirin", 10.0), 1.0);
        IntakeHistoryActivity history = start(IntakeHistoryActivity.class, new Intent());

        // Without a purchase, export only shows a dialog and starts no activity.
        clickMenu(history, R.id.toolbar, R.id.action_intake_history_export);
        assertEquals("This feature needs a purchase.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(history).getNextStartedActivity());

        // Once paid, export starts a chooser that wraps an ACTION_SEND of text/csv, whose stream
        // is a URI from the app's file provider.
        MedicineApp.getBilling().setPaid(true);
        clickMenu(history, R.id.toolbar, R.id.action_intake_history_export);
        Intent chooser = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/csv", send.getType());
        Uri csv = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.drabefen.medicinechest.fileprovider", csv.getAuthority());
        // The file is located by taking the URI path after "/ext/" under the app's external files
        // directory, then read line by line.
        File shared = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                csv.getPath().substring("/ext/".length()));
        List<String> lines = Files.readAllLines(shared.toPath());
        // The file holds one quoted header line plus one line per entry. Only the end of the data
        // line is checked, because its date and time depend on when the test runs.
        assertEquals("\"Date\",\"Time\",\"Medicine name\",\"Dose\",\"Dosage form\"", lines.get(0));
        assertEquals(2, lines.size());
        assertTrue(lines.get(1), lines.get(1).endsWith(",\"Aspirin\",\"1.0\",\"tab\""));
    }

    private static Medication kit() {
        return MedicineApp.getCurrentKit();
    }

    /** Logs a dose as taking it from the list or a reminder does; entries a few ms apart sort newest first. */
    private static void take(Medicine medicine, double amount) throws InterruptedException {
        // The medicine is looked up by id in its own kit, so logDose gets the kit that actually
        // holds it, which matters for medicines outside the current kit.
        Medication kit = MedicineApp.getKitOf(medicine);
        AppUtils.logDose(kit, MedicineApp.getIntakeTable().medicines.getOne(kit, medicine.getId()), new Dose(amount, "tab"));
        Thread.sleep(5);
    }

    /**
     * Reloads the medicine from the current kit on each call so the result reflects what is saved
     * now; medicines of other kits are not found here.
     */
    private static List<Measurements.Measurement> measurements(Medicine medicine) {
        return new ArrayList<>(MedicineApp.getIntakeTable().medicines.getOne(kit(), medicine.getId())
                .getMeasurements().getMeasurements());
    }

    /**
     * Splits a timestamp into year, zero-based month, day, hour and minute in the default time
     * zone, so it can be compared with the values picked in the dialogs.
     */
    private static List<Integer> fields(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return Arrays.asList(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    /** Picks an item of the entry list's long-press menu: 1 deletes, 2 edits. */
    private static void contextAction(IntakeHistoryActivity history, int itemId, int position) {
        ListView rows = history.findViewById(R.id.content_intake_history_entries);
        // A bare RoboMenuItem carries no menu info, so getMenuInfo is overridden to hand the
        // activity the row's position and adapter id, as a real long press would.
        history.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(rows, position, rows.getAdapter().getItemId(position));
            }
        });
        idle();
    }

    /**
     * Fails if the item is hidden, then runs it the way the toolbar menu would and lets queued
     * work finish.
     */
    private static void clickMenu(Activity activity, int toolbarId, int itemId) {
        Menu menu = ((Toolbar) activity.findViewById(toolbarId)).getMenu();
        assertTrue(menu.findItem(itemId).isVisible());
        menu.performIdentifierAction(itemId, 0);
        idle();
    }

    private static String rowText(ListView rows, int position, int id) {
        // Builds a fresh row view from the adapter rather than reading the ListView's children, so
        // it works whether or not the list has laid out its rows.
        View row = rows.getAdapter().getView(position, null, rows);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Collects the medicine name column across all rows in adapter order, which is the order the
     * screen shows.
     */
    private static List<String> names(ListView rows) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            names.add(rowText(rows, i, R.id.item_intake_history_medicine_name));
        }
        return names;
    }

    /**
     * Collects the amount column, such as "1.0 tab", across all rows in adapter order.
     */
    private static List<String> amounts(ListView rows) {
        List<String> amounts = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            amounts.add(rowText(rows, i, R.id.item_intake_history_amount));
        }
        return amounts;
    }
}
