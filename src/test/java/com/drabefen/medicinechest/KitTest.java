/*
 * Tests the kit screen reached from the main drawer: adding, switching, renaming and deleting
 * kits, and that the main medicine list follows the current kit. A single MainActivity controller
 * is kept in main throughout a test. openKitsFromDrawer and mainListAfterReturn move it between
 * stopped and resumed, so returning to the main screen runs its restart and resume callbacks.
 * Dialog actions start with menu, then fill the latest AlertDialog through input or
 * typeAndConfirm.
 */
package com.drabefen.medicinechest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.drabefen.medicinechest.activities.KitActivity;
import com.drabefen.medicinechest.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.MedicineApp;
import app.medication.Medication;
import app.medication.Medicine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class KitTest extends AppTestCase {
    /**
     * Built by the first openKitsFromDrawer and reused afterwards. JUnit creates a new test
     * instance for every test method, so it starts null in each test.
     */
    private ActivityController<MainActivity> main;

    @Test
    public void switchingTheCurrentKitMakesTheMainListFollow() {
        KitActivity kits = openKitsFromDrawer();
        // A medicine in the Default kit lets the main list tell the two kits apart.
        addMedicine(MedicineApp.getCurrentKit(), "Aspirin");
        menu(kits, R.id.action_kit_add);
        // Adding a kit also makes it the current kit, so the main list comes back empty.
        typeAndConfirm("Travel");
        assertEquals(Arrays.asList("Default", "Travel"), spinnerNames(kits));
        assertEquals("Travel", MedicineApp.getCurrentKit().getName());
        assertEquals(List.of(), mainListAfterReturn(kits));

        kits = openKitsFromDrawer();
        ((Spinner) kits.findViewById(R.id.content_kit_current)).setSelection(0);
        idle();
        assertEquals("Default", MedicineApp.getCurrentKit().getName());
        assertEquals(List.of("Aspirin"), mainListAfterReturn(kits));
    }

    @Test
    public void renamingTheCurrentKitShowsTheNewName() {
        KitActivity kits = openKitsFromDrawer();
        // Rename prefills the dialog with the current kit's name.
        menu(kits, R.id.action_kit_rename);
        assertEquals("Default", input().getText().toString());
        typeAndConfirm("Home");
        assertEquals(List.of("Home"), spinnerNames(kits));
        assertEquals("Home", MedicineApp.getKitRepository().getAll()[0].getName());
    }

    @Test
    public void deletingAKitRemovesItButNeverTheLastOne() {
        KitActivity kits = openKitsFromDrawer();
        // With only one kit left, delete shows a refusal message instead of a confirmation.
        menu(kits, R.id.action_kit_delete);
        assertEquals(kits.getString(R.string.message_kit_cannot_delete), shadowOf(lastDialog()).getMessage());
        lastDialog().dismiss();

        menu(kits, R.id.action_kit_add);
        typeAndConfirm("Travel");
        Medication travel = MedicineApp.getCurrentKit();
        // The kit being deleted holds a medicine. Afterwards the current kit falls back to Default
        // and the deleted kit's id no longer resolves.
        addMedicine(travel, "Plaster");
        menu(kits, R.id.action_kit_delete);
        lastDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("Default"), spinnerNames(kits));
        assertEquals("Default", MedicineApp.getCurrentKit().getName());
        assertEquals(null, MedicineApp.getKitById(travel.getId()));
    }

    @Test
    public void anEmptyKitNameIsRefusedOnCreateAndRename() {
        KitActivity kits = openKitsFromDrawer();
        menu(kits, R.id.action_kit_add);
        // An empty name on add is refused with a snackbar. An empty rename changes nothing either,
        // so one kit named Default remains.
        typeAndConfirm("");
        assertEquals(kits.getString(R.string.message_kit_incorrect_name), snackbarText(kits));
        menu(kits, R.id.action_kit_rename);
        typeAndConfirm("");
        assertEquals(List.of("Default"), spinnerNames(kits));
        assertEquals(1, MedicineApp.getKitRepository().getAll().length);
    }

    /** Starts the app and taps "Kits" in the drawer. */
    private KitActivity openKitsFromDrawer() {
        // The first call builds and sets up main; later calls bring the stopped screen back to
        // resumed before the drawer is tapped.
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup();
            idle();
        } else {
            main.restart().resume();
            idle();
        }
        // The drawer row is found by its text anywhere in the decor view.
        View row = findText(main.get().getWindow().getDecorView(), "Kits");
        row.performClick();
        // Main is paused and stopped before the kit screen is taken, so a later restart() follows
        // a stop, as the lifecycle expects.
        main.pause().stop();
        return startNext(main.get(), KitActivity.class);
    }

    /** Leaves the kit screen and returns the medicine names the main list then shows. */
    private List<String> mainListAfterReturn(KitActivity kits) {
        // Finishing the kit screen and restarting main lets it show the kit that is now current.
        // Names are read from freshly built row views, and main is stopped again so the next
        // openKitsFromDrawer can restart it.
        kits.finish();
        main.restart().resume();
        idle();
        ListView list = main.get().findViewById(R.id.content_main_medicines);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.item_medicine_name)).getText().toString());
        }
        main.pause().stop();
        return names;
    }

    private static void addMedicine(Medication kit, String name) {
        // Inserts a medicine with id -1 and the kit's id straight into the intake table; most
        // positional fields are null or empty lists, with a count of 10.
        MedicineApp.getIntakeTable().medicines.insert(kit, new Medicine(-1, kit.getId(), null, name, null,
                new ArrayList<>(), null, null, null, null, 10d, null, false, new ArrayList<>(), null, null,
                null, null, null, null, null, true, null, null, true, null, null));
    }

    private static List<String> spinnerNames(KitActivity kits) {
        Spinner spinner = kits.findViewById(R.id.content_kit_current);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            names.add(((Medication) spinner.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** Taps a menu item of the screen's toolbar, which must be shown. */
    private static void menu(Activity activity, int id) {
        idle();
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
        assertTrue(item.getTitle() + " is shown", item.isVisible());
        activity.onOptionsItemSelected(item);
        idle();
    }

    private static AlertDialog lastDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The latest dialog's custom view is taken to be the EditText itself.
     */
    private static EditText input() {
        return (EditText) shadowOf(lastDialog()).getView();
    }

    private static void typeAndConfirm(String text) {
        input().setText(text);
        lastDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Returns null when no snackbar is shown, so a missing message fails the equality check
     * instead of throwing.
     */
    private static String snackbarText(Activity activity) {
        idle();
        View text = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }
}
