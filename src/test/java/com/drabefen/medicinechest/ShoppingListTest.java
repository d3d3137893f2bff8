/*
 * Exercises the shopping list through Robolectric: adding and editing items with the medicine
 * form, moving items into a kit or removing them, and the all-kits menu filter. startApp builds
 * the main screen before each test. openFromDrawer then opens the list from the drawer and stores
 * its controller in shopping, which openNewItem, menu, contextMenu and listedNames read. Results
 * are checked both on screen, through the list adapter, and in the shoppingList and medicines
 * tables of MedicineApp's intake table.
 */
package com.drabefen.medicinechest;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.drabefen.medicinechest.activities.MainActivity;
import com.drabefen.medicinechest.activities.MedicineActivity;
import com.drabefen.medicinechest.activities.ShoppingListActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.core.MedicineApp;
import app.medication.Medication;
import app.medication.Medicine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShoppingListTest extends AppTestCase {
    private ActivityController<MainActivity> main;
    private ActivityController<ShoppingListActivity> shopping;

    @Before
    public void startApp() {
        // setup takes the activity through create, start and resume. With the looper paused, idle
        // is then needed to run posted work.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
    }

    @Test
    public void theDrawerOpensTheListWhereItemsAreAddedAndEdited() {
        openFromDrawer();
        assertEquals(View.VISIBLE, shopping.get().findViewById(R.id.content_shopping_list_empty_list_text).getVisibility());
        MedicineActivity form = openNewItem();
        // Text is set straight on the form fields, and saveAndReturn saves and brings the shopping
        // list back.
        type(form, R.id.content_medicine_name, "Aspirin");
        type(form, R.id.content_medicine_boxing_count, "2");
        saveAndReturn(form, shopping);
        form = openNewItem();
        // Forms opened from the shopping list hide the storage choice.
        assertEquals(View.GONE, form.findViewById(R.id.content_medicine_storage_container).getVisibility());
        saveAndReturn(typed(form, "Plaster"), shopping);
        assertEquals(List.of("Aspirin", "Plaster"), listedNames());
        assertEquals(View.GONE, shopping.get().findViewById(R.id.content_shopping_list_empty_list_text).getVisibility());

        ListView list = shopping.get().findViewById(R.id.content_shopping_list);
        // Clicking position 0 with no row view is enough to open the editor for the first item.
        list.performItemClick(null, 0, 0);
        MedicineActivity edit = startNext(shopping.get(), MedicineActivity.class);
        assertEquals("Aspirin", ((TextView) edit.findViewById(R.id.content_medicine_name)).getText().toString());
        assertEquals("2", ((TextView) edit.findViewById(R.id.content_medicine_boxing_count)).getText().toString());
        // idle runs posted work before the toolbar menu is read.
        idle();
        Toolbar toolbar = edit.findViewById(R.id.activity_medicine_toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_medicine_delete).isVisible());
        assertFalse(toolbar.getMenu().findItem(R.id.action_medicine_move).isVisible());
        type(edit, R.id.content_medicine_boxing_count, "4");
        saveAndReturn(edit, shopping);

        // The edit changed the stored package count to 4, and nothing was added to the kit's
        // medicines.
        assertEquals(Integer.valueOf(4), items(MedicineApp.getCurrentKit())[0].getPackageCount());
        assertEquals(List.of("Aspirin", "Plaster"), listedNames());
        assertEquals(0, MedicineApp.getIntakeTable().medicines.getAll(MedicineApp.getCurrentKit()).length);
    }

    @Test
    public void movingAnItemToTheKitAddsItsPackagesToTheSameMedicineOrAddsItAsNew() {
        // The kit first holds one Aspirin package, added through the main screen.
        main.get().findViewById(R.id.main_fab_add_medicine).performClick();
        MedicineActivity kitForm = startNext(main.get(), MedicineActivity.class);
        type(kitForm, R.id.content_medicine_name, "Aspirin");
        type(kitForm, R.id.content_medicine_boxing_count, "1");
        kitForm.onSaveButtonClick(null);
        idle();
        openFromDrawer();
        MedicineActivity form = typed(openNewItem(), "Aspirin");
        type(form, R.id.content_medicine_boxing_count, "2");
        saveAndReturn(form, shopping);
        form = typed(openNewItem(), "Aspirin");
        type(form, R.id.content_medicine_category, "Syrup");
        saveAndReturn(form, shopping);
        saveAndReturn(typed(openNewItem(), "Plaster"), shopping);

        // Entry 1 of the context menu moves the first row into the kit. The first shopping Aspirin
        // joins the kit's Aspirin, giving 1 + 2 = 3 packages, and its purchase date is today at
        // hour 0.
        contextMenu(0, 1);
        Medication kit = MedicineApp.getCurrentKit();
        Medicine merged = MedicineApp.getIntakeTable().medicines.getAll(kit)[0];
        assertEquals(Integer.valueOf(3), merged.getPackageCount());
        Calendar today = Calendar.getInstance();
        Calendar bought = Calendar.getInstance();
        bought.setTime(merged.getPurchaseDate());
        assertEquals(today.get(Calendar.DAY_OF_YEAR), bought.get(Calendar.DAY_OF_YEAR));
        assertEquals(0, bought.get(Calendar.HOUR_OF_DAY));
        assertEquals(List.of("Aspirin", "Plaster"), listedNames());

        // The remaining Aspirin, whose category field held "Syrup", is not merged but added as a
        // second medicine, and that text comes back as its description. Plaster is added last.
        contextMenu(0, 1);
        contextMenu(0, 1);
        assertEquals(List.of(), listedNames());
        assertEquals(View.VISIBLE, shopping.get().findViewById(R.id.content_shopping_list_empty_list_text).getVisibility());
        Medicine[] medicines = MedicineApp.getIntakeTable().medicines.getAll(kit);
        assertEquals(3, medicines.length);
        assertEquals("Aspirin", medicines[1].getName());
        assertEquals("Syrup", medicines[1].getDescription());
        assertEquals("Plaster", medicines[2].getName());
    }

    @Test
    public void moveAllAndRemoveAllFollowTheFromAllKitsChoice() {
        Medication home = MedicineApp.getCurrentKit();
        Medication travel = MedicineApp.getKitRepository().createKit("Travel");
        openFromDrawer();
        saveAndReturn(typed(openNewItem(), "Aspirin"), shopping);
        saveAndReturn(typed(openNewItem(), "Plaster"), shopping);
        // Bandage is saved while Travel is current, so it belongs to that kit. The list at first
        // shows only the current kit's items.
        MedicineApp.setCurrentKit(travel);
        saveAndReturn(typed(openNewItem(), "Bandage"), shopping);
        MedicineApp.setCurrentKit(home);
        returnTo(shopping);
        assertEquals(List.of("Aspirin", "Plaster"), listedNames());

        menu(R.id.action_shopping_list_from_all_kits);
        assertEquals(List.of("Aspirin", "Plaster", "Bandage"), listedNames());
        // Move all follows the all-kits choice: each item goes to the kit it was listed under.
        menu(R.id.action_shopping_list_move_all);
        confirm();
        assertEquals(List.of(), listedNames());
        assertEquals(List.of("Aspirin", "Plaster"), names(MedicineApp.getIntakeTable().medicines.getAll(home)));
        assertEquals(List.of("Bandage"), names(MedicineApp.getIntakeTable().medicines.getAll(travel)));

        saveAndReturn(typed(openNewItem(), "Zinc"), shopping);
        MedicineApp.setCurrentKit(travel);
        saveAndReturn(typed(openNewItem(), "Gauze"), shopping);
        MedicineApp.setCurrentKit(home);
        // The second menu tap turns the all-kits view off again, so only Zinc from the current kit
        // is shown. Remove all then touches only Zinc: Gauze stays in Travel's list, and the home
        // kit's medicines stay as they were.
        menu(R.id.action_shopping_list_from_all_kits);
        assertEquals(List.of("Zinc"), listedNames());
        menu(R.id.action_shopping_list_remove_all);
        confirm();
        assertEquals(List.of(), listedNames());
        assertEquals(List.of("Gauze"), names(items(travel)));
        assertEquals(List.of("Aspirin", "Plaster"), names(MedicineApp.getIntakeTable().medicines.getAll(home)));
    }

    /** Taps the "Shopping list" row of the main screen's drawer. */
    private void openFromDrawer() {
        // The intent that the drawer tap asked for is reused to build the list, so the activity
        // gets the same extras.
        findClickableText(main.get().getWindow().getDecorView(), "Shopping list").performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ShoppingListActivity.class.getName(), intent.getComponent().getClassName());
        shopping = Robolectric.buildActivity(ShoppingListActivity.class, intent).setup();
        idle();
    }

    private MedicineActivity openNewItem() {
        shopping.get().findViewById(R.id.content_shopping_list_add_medicine).performClick();
        return startNext(shopping.get(), MedicineActivity.class);
    }

    private static MedicineActivity typed(MedicineActivity form, String name) {
        type(form, R.id.content_medicine_name, name);
        return form;
    }

    private void menu(int id) {
        // Idling before the lookup lets the menu be set up. The item is then passed straight to
        // onOptionsItemSelected.
        idle();
        MenuItem item = ((Toolbar) shopping.get().findViewById(R.id.toolbar)).getMenu().findItem(id);
        shopping.get().onOptionsItemSelected(item);
        idle();
    }

    /** Long-presses a row of the shopping list and picks an entry of its context menu. */
    private void contextMenu(int position, int itemId) {
        chooseContextEntry(shopping.get().findViewById(R.id.content_shopping_list), position, itemId);
    }

    private static void type(MedicineActivity form, int id, String text) {
        ((TextView) form.findViewById(id)).setText(text);
    }

    private static Medicine[] items(Medication kit) {
        // Reads the shopping-list table, not the kit's medicines table.
        return MedicineApp.getIntakeTable().shoppingList.getAll(kit);
    }

    private static List<String> names(Medicine[] medicines) {
        List<String> names = new ArrayList<>();
        for (Medicine medicine : medicines) names.add(medicine.getName());
        return names;
    }

    private List<String> listedNames() {
        ListView list = shopping.get().findViewById(R.id.content_shopping_list);
        List<String> names = new ArrayList<>();
        // The adapter's items are Medicine objects, and names are taken in list order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((Medicine) list.getItemAtPosition(i)).getName());
        return names;
    }
}
