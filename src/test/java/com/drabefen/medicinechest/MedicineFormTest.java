/*
 * Robolectric tests of the medicine form reached from the main list. They cover saving new and
 * edited medicines, cloning, deleting, moving between kits, storages with a temperature, expiry
 * dates, state kept across recreation, and the opened date. Each test opens the form from a fresh
 * main screen, either through the add button or by tapping a row. It types into the form's views,
 * saves, and then checks both the listed names and the stored Medicine objects of the current kit.
 */
package com.drabefen.medicinechest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.drabefen.medicinechest.activities.MainActivity;
import com.drabefen.medicinechest.activities.MedicineActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.core.MedicineApp;
import app.medication.Medication;
import app.medication.Medicine;
import app.medication.MedicineStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MedicineFormTest extends AppTestCase {
    /**
     * Controller of the main screen that every form is opened from and returned to.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void startApp() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
    }

    @Test
    public void addedMedicinesAreListedAndABlankNameIsRefused() {
        MedicineActivity form = openNewForm();
        // A name of only spaces is refused: the form stays open and nothing is stored. The same
        // form is then reused.
        type(form, R.id.content_medicine_name, "   ");
        form.onSaveButtonClick(null);
        idle();
        assertFalse(form.isFinishing());
        assertEquals(0, stored().length);

        type(form, R.id.content_medicine_name, "Aspirin");
        type(form, R.id.content_medicine_category, "Pain");
        saveAndReturn(form, main);
        MedicineActivity second = openNewForm();
        type(second, R.id.content_medicine_name, "Ibuprofen");
        saveAndReturn(second, main);

        assertEquals(List.of("Aspirin", "Ibuprofen"), listedNames());
        // The category typed in the form is read back as the description.
        assertEquals("Pain", stored()[0].getDescription());
        assertEquals(View.GONE, main.get().findViewById(R.id.content_main_empty_list_text).getVisibility());
    }

    @Test
    public void tappingARowOpensTheFilledFormAndSavingKeepsTheChanges() {
        // fields and values are parallel arrays. Reopening the row must show each value exactly as
        // typed, e.g. "20.5" and "1.5".
        int[] fields = {R.id.content_medicine_name, R.id.content_medicine_category, R.id.content_medicine_dosage_form,
                R.id.content_medicine_active_drug_substance, R.id.content_medicine_storage_temperature,
                R.id.content_medicine_boxing_size, R.id.content_medicine_boxing_count, R.id.content_medicine_balance,
                R.id.content_medicine_dosage, R.id.content_medicine_dose_form, R.id.content_medicine_notes,
                R.id.content_medicine_acquire_price, R.id.content_medicine_acquire_place,
                R.id.content_medicine_acquire_manufacturer, R.id.content_medicine_expiration_opened_boxing,
                R.id.content_medicine_notification_shelf_life_days_before_notification_value};
        String[] values = {"Aspirin", "Pain", "Tablets", "Acetylsalicylic acid", "4", "20.5", "3", "12.5", "1.5", "pcs",
                "after meals", "2.5", "Corner pharmacy", "Bayer", "90", "14"};
        MedicineActivity form = openNewForm();
        for (int i = 0; i < fields.length; i++) type(form, fields[i], values[i]);
        saveAndReturn(form, main);
        addNamed("Plaster");

        MedicineActivity edit = openRow(0);
        for (int i = 0; i < fields.length; i++) assertEquals(values[i], text(edit, fields[i]));
        type(edit, R.id.content_medicine_name, "Aspirin forte");
        type(edit, R.id.content_medicine_notes, "before sleep");
        saveAndReturn(edit, main);

        assertEquals(List.of("Aspirin forte", "Plaster"), listedNames());
        Medicine saved = stored()[0];
        // As stored, the notes come back through getLocation and the dosage form through getNote.
        assertEquals("before sleep", saved.getLocation());
        assertEquals("Tablets", saved.getNote());
        assertEquals(1.5, saved.getDosage().getAmount(), 0.0);
        assertEquals("pcs", saved.getDosage().getForm());
        assertEquals(Integer.valueOf(3), saved.getPackageCount());
    }

    @Test
    public void cloneAddsACopyThatLaterSavesChange() {
        addNamed("Aspirin");
        addNamed("Plaster");
        MedicineActivity edit = openRow(0);
        // Cloning stores a copy at once while the form stays open. Saving afterwards renames the
        // copy, leaving the original Aspirin and adding "Aspirin copy" last.
        menu(edit, R.id.action_medicine_clone);
        assertEquals(3, stored().length);
        type(edit, R.id.content_medicine_name, "Aspirin copy");
        saveAndReturn(edit, main);

        assertEquals(List.of("Aspirin", "Plaster", "Aspirin copy"), listedNames());
    }

    @Test
    public void deleteFromTheFormMenuAndFromTheListContextMenu() {
        addNamed("Aspirin");
        addNamed("Plaster");
        addNamed("Zinc");

        MedicineActivity edit = openRow(0);
        // Deleting needs a confirmation, after which the form finishes and the row is gone.
        menu(edit, R.id.action_medicine_delete);
        confirm();
        assertTrue(edit.isFinishing());
        returnTo(main);
        assertEquals(List.of("Plaster", "Zinc"), listedNames());

        // The context-menu delete also needs a confirmation.
        contextMenu(1, 5);
        confirm();
        assertEquals(List.of("Plaster"), listedNames());
    }

    @Test
    public void moveToAnotherKitFromTheFormMenuAndFromTheListContextMenu() {
        // Travel is created but never made current. Position 1 in the kit dialog is expected to be
        // Travel, as the final check shows.
        Medication travel = MedicineApp.getKitRepository().createKit("Travel");
        addNamed("Aspirin");
        addNamed("Plaster");
        addNamed("Zinc");

        MedicineActivity edit = openRow(0);
        menu(edit, R.id.action_medicine_move);
        chooseInDialog(1);
        returnTo(main);
        // After Aspirin moved, Plaster is row 0, and it is moved the same way from the context
        // menu.
        contextMenu(0, 7);
        chooseInDialog(1);

        assertEquals(List.of("Zinc"), listedNames());
        List<String> moved = new ArrayList<>();
        for (Medicine medicine : MedicineApp.getIntakeTable().medicines.getAll(travel)) moved.add(medicine.getName());
        assertEquals(List.of("Aspirin", "Plaster"), moved);
    }

    @Test
    public void createdStorageIsKeptInTheKitAndLimitsTheMinimumTemperature() {
        MedicineActivity form = openNewForm();
        type(form, R.id.content_medicine_name, "Insulin");
        Spinner storage = form.findViewById(R.id.content_medicine_storage);
        // Position 1 of the storage spinner opens the create dialog.
        storage.setSelection(1);
        idle();
        AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) create.findViewById(R.id.content_medicine_storage_name)).setText("Fridge");
        ((EditText) create.findViewById(R.id.content_medicine_storage_temperature)).setText("8");
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The new storage becomes the selection and is saved into the current kit's components,
        // compared by name and temperature.
        assertEquals(new MedicineStorage("Fridge", 8).toString(), storage.getSelectedItem().toString());
        assertTrue(MedicineApp.getKitRepository().getById(MedicineApp.getCurrentKit().getId())
                .getComponents().contains(new MedicineStorage("Fridge", 8)));

        // A storage temperature of 5, below the Fridge's 8, is refused and nothing is stored. A
        // value of 8 then saves.
        type(form, R.id.content_medicine_storage_temperature, "5");
        form.onSaveButtonClick(null);
        idle();
        assertFalse(form.isFinishing());
        assertEquals(0, stored().length);
        type(form, R.id.content_medicine_storage_temperature, "8");
        saveAndReturn(form, main);

        MedicineActivity second = openNewForm();
        type(second, R.id.content_medicine_name, "Vaccine");
        Spinner secondStorage = second.findViewById(R.id.content_medicine_storage);
        // A later form lists the kit's storage at position 2, the first real storage entry.
        assertEquals(new MedicineStorage("Fridge", 8).toString(), secondStorage.getItemAtPosition(2).toString());
        secondStorage.setSelection(2);
        idle();
        saveAndReturn(second, main);

        assertEquals("Fridge", stored()[0].getStorage().getName());
        assertEquals(Integer.valueOf(8), stored()[0].getMinTemperature());
        assertEquals("Fridge", stored()[1].getStorage().getName());
    }

    @Test
    public void expirationDatesAreAddedAndRemovedWithTheDatePicker() {
        MedicineActivity form = openNewForm();
        type(form, R.id.content_medicine_name, "Aspirin");
        form.findViewById(R.id.content_medicine_expiration_dates_add).performClick();
        // One month-only date and one specific day. Two dates are shown joined by ", ".
        pickDate(2030, Calendar.MAY, null);
        form.findViewById(R.id.content_medicine_expiration_dates_add).performClick();
        pickDate(2031, Calendar.JANUARY, 15);
        assertTrue(text(form, R.id.content_medicine_expiration_dates).contains(", "));

        form.findViewById(R.id.content_medicine_expiration_dates_remove).performClick();
        idle();
        AlertDialog remove = ShadowAlertDialog.getLatestAlertDialog();
        // The remove dialog wraps its checkboxes in a ScrollView and a LinearLayout: 3 children
        // for the 2 dates. Checking child 1 removes the May 2030 date and leaves 2031-01-15.
        LinearLayout boxes = (LinearLayout) ((ScrollView) shadowOf(remove).getView()).getChildAt(0);
        assertEquals(3, boxes.getChildCount());
        ((CheckBox) boxes.getChildAt(1)).setChecked(true);
        remove.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(text(form, R.id.content_medicine_expiration_dates).contains(", "));
        saveAndReturn(form, main);
        addNamed("Plaster");

        assertEquals(1, stored()[0].getDates().size());
        assertEquals("2031-01-15", day(stored()[0].getDates().get(0)));
        // A medicine without dates stores an empty list, not null.
        assertEquals(List.of(), stored()[1].getDates());
    }

    @Test
    public void aRotatedNewFormKeepsItsAddedDatesAndNotificationChoice() {
        main.get().findViewById(R.id.main_fab_add_medicine).performClick();
        // The form gets its own controller from the started intent so recreate() can rebuild it
        // like a rotation.
        ActivityController<MedicineActivity> form = Robolectric.buildActivity(MedicineActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        idle();
        type(form.get(), R.id.content_medicine_name, "Aspirin");
        form.get().findViewById(R.id.content_medicine_expiration_dates_add).performClick();
        pickDate(2031, Calendar.JANUARY, 15);
        CheckBox amount = form.get().findViewById(R.id.content_medicine_notification_amount);
        // Flipping the current state makes the check independent of the checkbox's default.
        boolean chosen = !amount.isChecked();
        amount.setChecked(chosen);

        form.recreate();
        idle();
        assertEquals(chosen, ((CheckBox) form.get().findViewById(R.id.content_medicine_notification_amount)).isChecked());
        saveAndReturn(form.get(), main);
        assertEquals(1, stored()[0].getDates().size());
        assertEquals("2031-01-15", day(stored()[0].getDates().get(0)));
        assertEquals(chosen, stored()[0].isAmountNotification());
    }

    @Test
    public void openedDateAndShelfLifeAreSavedAndAnOverdueOpenedDateShowsRed() {
        MedicineActivity form = openNewForm();
        type(form, R.id.content_medicine_name, "Eye drops");
        String unset = text(form, R.id.content_medicine_boxing_last_open_date);
        form.findViewById(R.id.content_medicine_boxing_last_open_date_container).performClick();
        // An opened date in 2099 lies in the future and is rejected, so the shown text stays
        // unset.
        pickDate(2099, Calendar.JANUARY, 1);
        assertEquals(unset, text(form, R.id.content_medicine_boxing_last_open_date));
        form.findViewById(R.id.content_medicine_boxing_last_open_date_container).performClick();
        pickDate(2024, Calendar.MARCH, 10);
        type(form, R.id.content_medicine_expiration_opened_boxing, "30");
        saveAndReturn(form, main);
        addNamed("Plaster");

        assertEquals("2024-03-10", day(stored()[0].getOpenedDate()));
        assertEquals(Integer.valueOf(30), stored()[0].getShelfLifeDays());
        MedicineActivity edit = openRow(0);
        TextView opened = edit.findViewById(R.id.content_medicine_boxing_last_open_date);
        assertFalse(opened.getText().toString().equals(unset));
        // An opened date plus 30 days of shelf life that has already passed shows the date in red.
        assertEquals(Color.RED, opened.getCurrentTextColor());
        assertEquals("30", text(edit, R.id.content_medicine_expiration_opened_boxing));
    }

    private MedicineActivity openNewForm() {
        main.get().findViewById(R.id.main_fab_add_medicine).performClick();
        return startNext(main.get(), MedicineActivity.class);
    }

    private MedicineActivity openRow(int position) {
        ListView list = main.get().findViewById(R.id.content_main_medicines);
        // A null view is enough for the list's item click to open the edit form for that position.
        list.performItemClick(null, position, 0);
        return startNext(main.get(), MedicineActivity.class);
    }

    private void addNamed(String name) {
        MedicineActivity form = openNewForm();
        type(form, R.id.content_medicine_name, name);
        saveAndReturn(form, main);
    }

    private static void menu(Activity activity, int id) {
        // Clicks the form's options item by id through the activity shadow.
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** Long-presses a row of the main list and picks an entry of its context menu. */
    private void contextMenu(int position, int itemId) {
        chooseContextEntry(main.get().findViewById(R.id.content_main_medicines), position, itemId);
    }

    private static void chooseInDialog(int position) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Selects the list position, then confirms with the positive button.
        dialog.getListView().performItemClick(null, position, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Sets the open date picker dialog; a null day picks the whole month. */
    private static void pickDate(int year, int month, Integer day) {
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.content_date_spinner_picker_specify_day)).setChecked(day != null);
        ((DatePicker) dialog.findViewById(R.id.content_date_spinner_picker)).updateDate(year, month, day == null ? 1 : day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String day(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Medicine[] stored() {
        return MedicineApp.getIntakeTable().medicines.getAll(MedicineApp.getCurrentKit());
    }

    private List<String> listedNames() {
        ListView list = main.get().findViewById(R.id.content_main_medicines);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((Medicine) list.getItemAtPosition(i)).getName());
        return names;
    }
}
