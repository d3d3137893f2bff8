/*
 * Robolectric tests of the main medicine list. Each test starts from a fresh main screen and adds
 * medicines through the add button and the form. It then drives the toolbar menu, row context
 * menus, search and dialogs, and checks both the rows the list adapter shows and what the intake
 * tables hold for the current kit. Dialog helpers always read
 * ShadowAlertDialog.getLatestAlertDialog(), so each one must run straight after the click that
 * opens its dialog. Some tests rebuild `main` to prove that a choice outlives the activity.
 */
package com.drabefen.medicinechest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.drabefen.medicinechest.activities.MainActivity;
import com.drabefen.medicinechest.activities.MedicineActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.core.MedicineApp;
import app.core.ThemeColors;
import app.medication.DoseRecord;
import app.medication.Medication;
import app.medication.Medicine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainListTest extends AppTestCase {
    /**
     * Controller of the main screen that every helper reads through main.get(). Tests that rebuild
     * the activity reassign this field, so helpers called afterwards see the new instance.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void startApp() {
        // setup() takes the activity through create, start and resume, so its views and toolbar
        // menu exist before any test touches them.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
    }

    @Test
    public void theFirstLaunchShowsOneTipWhoseDismissalIsKept() {
        MainActivity activity = main.get();
        assertEquals(List.of(activity.getString(R.string.tips_consume_medicine)), snackbars(activity));
        // Clicking the snackbar's action button is what records the dismissal in the default
        // shared preferences under the dismissed-tips key.
        activity.getWindow().getDecorView().findViewById(R.id.snackbar_action).performClick();
        assertEquals("[1]", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(activity.getString(R.string.key_cache_tips_dismissed), null));

        // A second main activity reads that stored dismissal, so it shows no snackbar at all.
        MainActivity again = start(MainActivity.class, new Intent());
        assertEquals(List.of(), snackbars(again));
    }

    @Test
    public void theListShowsBalanceAndExpiryStateAndCanShowAllKits() {
        MainActivity activity = main.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_main_empty_list_text).getVisibility());
        // Two packs of 10 with a dosage of 1 are expected to show as a balance of 20 doses in row
        // 0.
        MedicineActivity form = fill("Aspirin", R.id.content_medicine_boxing_size, "10",
                R.id.content_medicine_boxing_count, "2", R.id.content_medicine_dosage, "1");
        // January 2020 is in the past, so row 0 must show the expired text in red.
        expiry(form, 2020, Calendar.JANUARY);
        saveAndReturn(form, main);
        // With a pack count but no pack size, the balance is shown in packs (3) rather than doses.
        form = fill("Ibuprofen", R.id.content_medicine_boxing_count, "3");
        // A date ten days ahead with the day specified, whose row is expected to use
        // ThemeColors.PRIMARY_COLOR rather than red.
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.DATE, 10);
        form.findViewById(R.id.content_medicine_expiration_dates_add).performClick();
        pickDay(soon.get(Calendar.YEAR), soon.get(Calendar.MONTH), soon.get(Calendar.DAY_OF_MONTH));
        saveAndReturn(form, main);
        // A zero balance yields the "ended" text in red. With no expiry dates, the expiry view is
        // GONE.
        saveAndReturn(fill("Syrup", R.id.content_medicine_boxing_size, "100", R.id.content_medicine_balance, "0",
                R.id.content_medicine_dosage, "5"), main);
        // Plaster is saved into a second kit. Switching back to the first kit and returning to the
        // list leaves it out of the default view.
        Medication travel = MedicineApp.getKitRepository().createKit("Travel");
        MedicineApp.setCurrentKit(travel);
        saveAndReturn(fill("Plaster"), main);
        MedicineApp.setCurrentKit(MedicineApp.getKitRepository().getAll()[0]);
        returnTo(main);

        assertEquals(List.of("Aspirin", "Ibuprofen", "Syrup"), listedNames());
        TextView balance = row(0).findViewById(R.id.item_medicine_amount);
        assertEquals(activity.getString(R.string.item_medicine_balance_title,
                activity.getString(R.string.content_medicine_balance_dosages, 20)), balance.getText().toString());
        TextView expiry = row(0).findViewById(R.id.item_medicine_expiration_date);
        assertEquals(activity.getString(R.string.item_medicine_expiration_date_title,
                activity.getString(R.string.content_medicine_expiration_expired)), expiry.getText().toString());
        assertEquals(Color.RED, expiry.getCurrentTextColor());
        assertEquals(activity.getString(R.string.item_medicine_balance_title,
                activity.getString(R.string.content_medicine_balance_packs, 3)),
                ((TextView) row(1).findViewById(R.id.item_medicine_amount)).getText().toString());
        assertEquals(ThemeColors.PRIMARY_COLOR, ((TextView) row(1).findViewById(R.id.item_medicine_expiration_date)).getCurrentTextColor());
        assertEquals(View.GONE, row(2).findViewById(R.id.item_medicine_expiration_date).getVisibility());
        TextView ended = row(2).findViewById(R.id.item_medicine_amount);
        assertEquals(activity.getString(R.string.item_medicine_balance_title,
                activity.getString(R.string.content_medicine_balance_ended)), ended.getText().toString());
        assertEquals(Color.RED, ended.getCurrentTextColor());

        // Showing all kits adds Plaster. containsAll is used because the order across kits is not
        // asserted.
        menu(R.id.action_main_from_all_kits);
        assertTrue(listedNames().containsAll(List.of("Aspirin", "Ibuprofen", "Syrup", "Plaster")));
        // The activity is rebuilt to prove that the all-kits choice persists: the item stays
        // checked and all 4 rows are listed.
        main.pause().stop().destroy();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertTrue(optionsMenu().findItem(R.id.action_main_from_all_kits).isChecked());
        assertEquals(4, listedNames().size());
        menu(R.id.action_main_from_all_kits);
        assertEquals(List.of("Aspirin", "Ibuprofen", "Syrup"), listedNames());
    }

    @Test
    public void searchFiltersTheListAsTyped() {
        saveAndReturn(fill("Aspirin", R.id.content_medicine_category, "Pain"), main);
        saveAndReturn(fill("Ibuprofen", R.id.content_medicine_category, "Pain"), main);
        saveAndReturn(fill("Vitamin C", R.id.content_medicine_notes, "take in the morning"), main);

        // Matching ignores case and looks at name, category and notes. "PAIN" matches both rows
        // with category Pain, and "morning" matches only the notes of Vitamin C.
        search("asp", 1);
        assertEquals(List.of("Aspirin"), listedNames());
        search("PAIN", 2);
        assertEquals(List.of("Aspirin", "Ibuprofen"), listedNames());
        search("morning", 1);
        assertEquals(List.of("Vitamin C"), listedNames());
        search("zzz", 0);
        assertEquals(List.of(), listedNames());
        // A search with no match leaves the list view visible with zero rows. The empty-list text
        // is not checked here.
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.content_main_medicines).getVisibility());
        search("", 3);
        assertEquals(List.of("Aspirin", "Ibuprofen", "Vitamin C"), listedNames());
    }

    @Test
    public void theChosenSortOrderIsAppliedAndRemembered() {
        // The three rows differ in every sort key: Cetirizine has Allergy, 5 packs, March 2031 and
        // Shelf; aspirin has Pain, 1 pack, March 2029 and Box; Bandage has 3 packs and nothing
        // else. Before any sort, they are listed in insertion order.
        MedicineActivity form = fill("Cetirizine", R.id.content_medicine_category, "Allergy",
                R.id.content_medicine_boxing_count, "5");
        expiry(form, 2031, Calendar.MARCH);
        storage(form, "Shelf");
        saveAndReturn(form, main);
        form = fill("aspirin", R.id.content_medicine_category, "Pain", R.id.content_medicine_boxing_count, "1");
        expiry(form, 2029, Calendar.MARCH);
        storage(form, "Box");
        saveAndReturn(form, main);
        saveAndReturn(fill("Bandage", R.id.content_medicine_boxing_count, "3"), main);
        assertEquals(List.of("Cetirizine", "aspirin", "Bandage"), listedNames());

        // choices and orders are parallel arrays. Name sorting ignores case (aspirin before
        // Bandage). Category, expiry and storage put the medicine lacking that value last. Amount
        // ascends 1, 3, 5. Creation date keeps insertion order.
        int[] choices = {R.id.content_sort_name, R.id.content_sort_category, R.id.content_sort_expiration_date,
                R.id.content_sort_amount, R.id.content_sort_storage, R.id.content_sort_creation_date};
        String[][] orders = {{"aspirin", "Bandage", "Cetirizine"}, {"Cetirizine", "aspirin", "Bandage"},
                {"aspirin", "Cetirizine", "Bandage"}, {"aspirin", "Bandage", "Cetirizine"},
                {"aspirin", "Cetirizine", "Bandage"}, {"Cetirizine", "aspirin", "Bandage"}};
        for (int i = 0; i < choices.length; i++) {
            sortBy(choices[i]);
            assertEquals(List.of(orders[i]), listedNames());
        }
        // Name is chosen last so the menu title names it and so it is the order the restart below
        // must restore.
        sortBy(R.id.content_sort_name);
        assertEquals(main.get().getString(R.string.action_main_sort_title, main.get().getString(R.string.action_main_sort_by_name)),
                optionsMenu().findItem(R.id.action_main_sort).getTitle().toString());

        // After the rebuild, the list is still sorted by name and the sort dialog opens with the
        // name option preselected.
        main.pause().stop().destroy();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertEquals(List.of("aspirin", "Bandage", "Cetirizine"), listedNames());
        menu(R.id.action_main_sort);
        assertTrue(((RadioButton) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.content_sort_name)).isChecked());
    }

    @Test
    public void takingADoseOrACustomAmountLowersTheBalanceWritesHistoryAndOffersToBuy() {
        // Plaster has no pack size or dosage, so the dose, custom-amount and remove-package
        // entries are disabled. Adding it to the shopping list stays enabled.
        saveAndReturn(fill("Plaster"), main);
        saveAndReturn(fill("Aspirin", R.id.content_medicine_boxing_size, "10", R.id.content_medicine_boxing_count, "1",
                R.id.content_medicine_dosage, "5"), main);
        List<MenuItem> plasterEntries = contextEntries(0);
        assertFalse(entry(plasterEntries, 1).isEnabled());
        assertFalse(entry(plasterEntries, 8).isEnabled());
        assertFalse(entry(plasterEntries, 6).isEnabled());
        assertTrue(entry(plasterEntries, 2).isEnabled());
        // Closes the context menu without choosing, so Plaster is untouched.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Taking one dose of 5 from a single pack of 10 opens that pack. The count drops to 0 and
        // 10 − 5 = 5 stays as loose volume, which is 1 more dose.
        contextMenu(1, 1);
        Medicine aspirin = stored()[1];
        assertEquals(Integer.valueOf(0), aspirin.getPackageCount());
        assertEquals(5.0, aspirin.getVolume(), 0.0);
        assertTrue(snackbars(main.get()).contains("Dose taken; balance: 1 doses left"));

        contextMenu(1, 8);
        // A custom amount of 0 leaves the volume at 5. The later history check finds 2 records, so
        // this answer wrote none.
        answerNumber("0");
        assertEquals(5.0, stored()[1].getVolume(), 0.0);
        contextMenu(1, 8);
        // Taking 2.5 leaves 5 − 2.5 = 2.5. Both records together add up to 5 + 2.5 = 7.5 taken.
        answerNumber("2.5");
        assertEquals(2.5, stored()[1].getVolume(), 0.0);
        List<DoseRecord> history = MedicineApp.getDosageTable().getAll(MedicineApp.getCurrentKit());
        assertEquals(2, history.size());
        double taken = history.get(0).getDose().getAmount() + history.get(1).getDose().getAmount();
        assertEquals(7.5, taken, 0.0);
        assertEquals("Aspirin", history.get(0).getName());

        // The last snackbar's action offers to buy. Answering 2 puts Aspirin with 2 packs on the
        // shopping list.
        View buy = lastSnackbarAction(main.get());
        assertEquals(main.get().getString(R.string.message_medicine_buy), ((TextView) buy).getText().toString());
        buy.performClick();
        idle();
        answerNumber("2");
        Medicine[] shopping = MedicineApp.getIntakeTable().shoppingList.getAll(MedicineApp.getCurrentKit());
        assertEquals(1, shopping.length);
        assertEquals("Aspirin", shopping[0].getName());
        assertEquals(Integer.valueOf(2), shopping[0].getPackageCount());
        // Plaster, which no dose touched, still has no loose volume.
        assertNull(stored()[0].getVolume());
    }

    @Test
    public void refillAddsPackagesAndANewExpiryDateAndRemovingAPackageTakesOne() {
        MedicineActivity form = fill("Aspirin", R.id.content_medicine_boxing_size, "10", R.id.content_medicine_boxing_count, "2");
        expiry(form, 2030, Calendar.MAY);
        saveAndReturn(form, main);
        saveAndReturn(fill("Plaster", R.id.content_medicine_boxing_count, "4"), main);

        // The refill entry opens a dialog with a package count and a month picker. 2 + 3 gives 5
        // packs.
        contextMenu(0, 4);
        AlertDialog refill = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) refill.findViewById(R.id.dialog_refill_package_amount)).setText("3");
        refill.findViewById(R.id.dialog_refill_expiration_date).performClick();
        pickMonth(2032, Calendar.FEBRUARY);
        refill.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Medicine aspirin = stored()[0];
        assertEquals(Integer.valueOf(5), aspirin.getPackageCount());
        // Month-only dates are stored as the month's last day, hence 2032-02-29 in that leap year.
        assertEquals(List.of("2030-05-31", "2032-02-29"), days(aspirin.getDates()));

        // Removing a package takes exactly one from each row: 5 to 4 and 4 to 3. Row 0 then shows
        // its balance as 4 packs.
        contextMenu(0, 6);
        contextMenu(1, 6);
        assertEquals(Integer.valueOf(4), stored()[0].getPackageCount());
        assertEquals(Integer.valueOf(3), stored()[1].getPackageCount());
        assertEquals(main.get().getString(R.string.item_medicine_balance_title,
                main.get().getString(R.string.content_medicine_balance_packs, 4)),
                ((TextView) row(0).findViewById(R.id.item_medicine_amount)).getText().toString());
    }

    @Test
    public void addToAndMoveToTheShoppingList() {
        saveAndReturn(fill("Aspirin", R.id.content_medicine_boxing_count, "2", R.id.content_medicine_category, "Pain"), main);
        saveAndReturn(fill("Plaster"), main);

        // Adding to the shopping list copies Aspirin with 3 packs and its category as description,
        // and keeps it in the main list. Moving Plaster takes it out of the main list.
        contextMenu(0, 2);
        answerNumber("3");
        contextMenu(1, 3);
        answerNumber("1");

        assertEquals(List.of("Aspirin"), listedNames());
        Medicine[] shopping = MedicineApp.getIntakeTable().shoppingList.getAll(MedicineApp.getCurrentKit());
        assertEquals(2, shopping.length);
        assertEquals("Aspirin", shopping[0].getName());
        assertEquals("Pain", shopping[0].getDescription());
        assertEquals(Integer.valueOf(3), shopping[0].getPackageCount());
        assertEquals("Plaster", shopping[1].getName());
        // The navigation stats follow both tables: 2 shopping entries and 1 remaining medicine.
        assertEquals("2", ((TextView) main.get().findViewById(R.id.navigation_main_stats_shopping_list_value)).getText().toString());
        assertEquals("1", ((TextView) main.get().findViewById(R.id.navigation_main_stats_medicines_value)).getText().toString());
    }

    @Test
    public void removeExpiredStripsPastDatesAndRemoveEndedDropsUsedUpMedicines() {
        MedicineActivity form = fill("Old");
        expiry(form, 2020, Calendar.JANUARY);
        saveAndReturn(form, main);
        form = fill("Mixed");
        expiry(form, 2020, Calendar.JANUARY);
        expiry(form, 2035, Calendar.JANUARY);
        saveAndReturn(form, main);
        form = fill("Fresh");
        expiry(form, 2035, Calendar.JANUARY);
        saveAndReturn(form, main);
        saveAndReturn(fill("Empty", R.id.content_medicine_boxing_size, "10", R.id.content_medicine_boxing_count, "0",
                R.id.content_medicine_balance, "0", R.id.content_medicine_dosage, "1"), main);

        // Removing expired items deletes Old, whose only date has passed. It keeps Mixed with just
        // its 2035 date, and keeps Fresh and the dateless Empty.
        menu(R.id.action_main_remove_expired);
        confirm();
        assertEquals(List.of("Mixed", "Fresh", "Empty"), listedNames());
        assertEquals(List.of("2035-01-31"), days(stored()[0].getDates()));

        // Empty has 0 packs and a 0 balance, so removing used-up medicines drops it and keeps the
        // others.
        menu(R.id.action_main_remove_ended);
        confirm();
        assertEquals(List.of("Mixed", "Fresh"), listedNames());
    }

    @Test
    public void csvExportIsRefusedUnpaidAndThenSharesTheListedMedicines() throws Exception {
        saveAndReturn(fill("Aspirin", R.id.content_medicine_category, "Pain", R.id.content_medicine_boxing_count, "2"), main);
        saveAndReturn(fill("Ibuprofen", R.id.content_medicine_category, "Fever"), main);
        saveAndReturn(fill("Plaster"), main);
        MainActivity activity = main.get();

        // Without the paid flag, export shows the not-owned message and starts no activity.
        menu(R.id.action_main_export_as_csv);
        assertEquals(activity.getString(R.string.message_in_app_product_is_not_owned),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        MedicineApp.getBilling().setPaid(true);
        // Searching "i" leaves Aspirin and Ibuprofen. The export then contains only these listed
        // rows: a header plus 2 lines.
        search("i", 2);
        menu(R.id.action_main_export_as_csv);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/csv", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.drabefen.medicinechest.fileprovider", uri.getAuthority());
        List<String> lines = new ArrayList<>();
        // The file provider URI path carries a "/ext/" prefix in front of a path relative to the
        // app's external files directory. Stripping it finds the written file.
        File csv = new File(activity.getExternalFilesDir(null), uri.getPath().substring("/ext/".length()));
        try (BufferedReader reader = new BufferedReader(new FileReader(csv))) {
            for (String line; (line = reader.readLine()) != null; ) lines.add(line);
        }
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).startsWith("\"" + activity.getString(R.string.content_medicine_name_hint) + "\","));
        // Every field is quoted. Aspirin's 2 packs appear as a quoted "2" field after its name and
        // category.
        assertTrue(lines.get(1).startsWith("\"Aspirin\",\"Pain\","));
        assertTrue(lines.get(1).contains(",\"2\","));
        assertTrue(lines.get(2).startsWith("\"Ibuprofen\",\"Fever\","));
    }

    /** Opens a new medicine form from the add button and types the name and the given (field id, text) pairs. */
    private MedicineActivity fill(String name, Object... fields) {
        main.get().findViewById(R.id.main_fab_add_medicine).performClick();
        MedicineActivity form = startNext(main.get(), MedicineActivity.class);
        ((TextView) form.findViewById(R.id.content_medicine_name)).setText(name);
        for (int i = 0; i < fields.length; i += 2) {
            ((TextView) form.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        }
        return form;
    }

    /** Adds an expiry date (the last day of the month) with the form's date picker. */
    private static void expiry(MedicineActivity form, int year, int month) {
        form.findViewById(R.id.content_medicine_expiration_dates_add).performClick();
        pickMonth(year, month);
    }

    /** Picks the named storage in the form, creating it through the spinner's "create" entry when new. */
    private static void storage(MedicineActivity form, String name) {
        Spinner spinner = form.findViewById(R.id.content_medicine_storage);
        // Positions 0 and 1 are not storages, so the search for an existing one starts at 2.
        // Position 1 is the entry that opens the create dialog used below.
        for (int i = 2; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(name)) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        spinner.setSelection(1);
        idle();
        AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) create.findViewById(R.id.content_medicine_storage_name)).setText(name);
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void pickMonth(int year, int month) {
        pick(year, month, 1, false);
    }

    private static void pickDay(int year, int month, int day) {
        pick(year, month, day, true);
    }

    /**
     * Idles first so the dialog opened by the preceding click exists before it is fetched. The
     * month uses Calendar's zero-based constants. A day is always passed, but only counts when
     * specifyDay is checked.
     */
    private static void pick(int year, int month, int day, boolean specifyDay) {
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.content_date_spinner_picker_specify_day)).setChecked(specifyDay);
        ((DatePicker) dialog.findViewById(R.id.content_date_spinner_picker)).updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private Menu optionsMenu() {
        idle();
        // The menu is read from the toolbar, where the activity places its options items.
        return ((Toolbar) main.get().findViewById(R.id.activity_main_toolbar)).getMenu();
    }

    private void menu(int id) {
        MenuItem item = optionsMenu().findItem(id);
        // A hidden item fails here with its title, instead of being silently selected.
        assertTrue(item.getTitle() + " is shown", item.isVisible());
        // Selection calls onOptionsItemSelected directly, bypassing any view click.
        main.get().onOptionsItemSelected(item);
        idle();
    }

    private void sortBy(int choice) {
        menu(R.id.action_main_sort);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) dialog.findViewById(choice)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Types into the search box and waits (bounded) for the filter, which runs off the main thread, to list that many rows. */
    private void search(String text, int rows) {
        ((SearchView) optionsMenu().findItem(R.id.action_main_search).getActionView()).setQuery(text, false);
        // At most 100 tries of 20 ms, about 2 seconds. If the count is never reached, the method
        // returns anyway and the caller's assertion shows the mismatch.
        for (int i = 0; i < 100 && listedNames().size() != rows; i++) {
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
            idle();
        }
    }

    private static void answerNumber(String value) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Long-presses a row of the main list and returns the entries of the context menu that opens. */
    private List<MenuItem> contextEntries(int position) {
        ListView list = main.get().findViewById(R.id.content_main_medicines);
        // getChildAt(position) matches the adapter position only while the list is unscrolled, as
        // it is for these short lists.
        list.showContextMenuForChild(list.getChildAt(position));
        idle();
        // The context menu appears as an AlertDialog whose list adapter holds the MenuItems
        // themselves.
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<MenuItem> entries = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) entries.add((MenuItem) items.getAdapter().getItem(i));
        return entries;
    }

    private static MenuItem entry(List<MenuItem> entries, int id) {
        for (MenuItem item : entries) if (item.getItemId() == id) return item;
        throw new AssertionError("no context menu entry " + id);
    }

    private void contextMenu(int position, int itemId) {
        List<MenuItem> entries = contextEntries(position);
        // Entry ids are not list positions, so the click uses the entry's index in the dialog's
        // adapter.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, entries.indexOf(entry(entries, itemId)), 0);
        idle();
    }

    private static Medicine[] stored() {
        return MedicineApp.getIntakeTable().medicines.getAll(MedicineApp.getCurrentKit());
    }

    private View row(int position) {
        ListView list = main.get().findViewById(R.id.content_main_medicines);
        // A null convertView makes the adapter build a fresh row from current data, so rows off
        // screen can be checked too.
        return list.getAdapter().getView(position, null, list);
    }

    private List<String> listedNames() {
        ListView list = main.get().findViewById(R.id.content_main_medicines);
        List<String> names = new ArrayList<>();
        // Reads the adapter, so after a search only the filtered rows are returned.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((Medicine) list.getItemAtPosition(i)).getName());
        return names;
    }

    private static List<String> days(List<Date> dates) {
        List<String> days = new ArrayList<>();
        // The format uses the default time zone, matching how the picked dates were built.
        for (Date date : dates) days.add(new SimpleDateFormat("yyyy-MM-dd").format(date));
        return days;
    }

    /** Texts of the snackbars on the screen. */
    private static List<String> snackbars(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), R.id.snackbar_text, texts, new ArrayList<>());
        return texts;
    }

    private static View lastSnackbarAction(Activity activity) {
        List<View> actions = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), R.id.snackbar_action, new ArrayList<>(), actions);
        // Takes the last action found in depth-first order. It throws IndexOutOfBoundsException if
        // no snackbar is shown.
        return actions.get(actions.size() - 1);
    }

    /**
     * Depth-first walk that adds every view with the id to both lists. Callers pass a throwaway
     * list for the one they don't need. A matching view must be a TextView or the cast fails.
     */
    private static void collect(View view, int id, List<String> texts, List<View> views) {
        if (view.getId() == id) {
            texts.add(((TextView) view).getText().toString());
            views.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, texts, views);
        }
    }
}
