/*
 * Robolectric tests that open each screen, step through its tutorial overlay by pressing its
 * buttons, and after each press check the title in R.id.tutorial_title against a string resource.
 * Screens are reached either from a started MainActivity or through its navigation drawer, using
 * the row's visible text. press() clicks and then idles, so each assertion sees the overlay's next
 * state. walkTutorial() expects its titles in order and the overlay gone after the last Next. The
 * reminder test also sets the app-wide billing flag to paid before it opens its screens.
 */
package com.drabefen.medicinechest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drabefen.medicinechest.activities.KitActivity;
import com.drabefen.medicinechest.activities.MainActivity;
import com.drabefen.medicinechest.activities.MedicineActivity;
import com.drabefen.medicinechest.activities.PrescriptionActivity;
import com.drabefen.medicinechest.activities.PrescriptionListActivity;
import com.drabefen.medicinechest.activities.ReminderActivity;
import com.drabefen.medicinechest.activities.ReminderListActivity;
import com.drabefen.medicinechest.activities.ShoppingListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.core.MedicineApp;
import app.tutorial.TutorialSequence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

public class TutorialTest extends AppTestCase {

    /**
     * Pressing Skip on a middle step closes the whole sequence, not just that step, and the later
     * start proves the skip is remembered.
     */
    @Test
    public void mainTutorialShowsOnceTheToolbarHasItsButtonsStepsOnAndSkipsAwayOnce() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MainActivity main = app.get();
        // the first menu is built before the toolbar shows its buttons: the tutorial waits for the next one
        assertNull(main.findViewById(R.id.tutorial_title));
        // The pause and resume cycle is what lets this tutorial appear; without it the title view
        // stays null.
        app.pause().resume();
        idle();
        assertStep(main, R.string.tutorials_main_tutorial_mode_title);
        press(main, R.id.tutorial_button_next);
        assertStep(main, R.string.tutorials_main_new_medicine_title);
        press(main, R.id.tutorial_button_next);
        // unpaid: no scan step
        assertStep(main, R.string.tutorials_main_search_title);
        press(main, R.id.tutorial_button_skip);
        assertNull(main.findViewById(R.id.tutorial_title));

        // A fresh MainActivity must not replay the tutorial, so skipping counts as having seen it.
        MainActivity again = start(MainActivity.class, new Intent());
        assertNull(again.findViewById(R.id.tutorial_title));
    }

    @Test
    public void medicineFormTutorialWalksThroughItsSteps() {
        MainActivity main = start(MainActivity.class, new Intent());
        // The tutorial of the new-medicine form begins with a step whose title comes from the main
        // tutorials, and it shows here without setPaid(true).
        main.findViewById(R.id.main_fab_add_medicine).performClick();
        MedicineActivity form = startNext(main, MedicineActivity.class);
        walkTutorial(form, R.string.tutorials_main_scan_new_medicine_title,
                R.string.tutorials_medicine_expiration_open_title, R.string.tutorials_medicine_storage_title,
                R.string.tutorials_medicine_dose_title, R.string.tutorials_medicine_prescription_title);
    }

    @Test
    public void kitTutorialWalksThroughItsSteps() {
        KitActivity kits = fromDrawer(KitActivity.class, "Kits");
        walkTutorial(kits, R.string.tutorials_kit_general_title, R.string.tutorials_kit_current_title,
                R.string.tutorials_kit_share_title);
    }

    @Test
    public void prescriptionTutorialShowsWhenASavedPrescriptionOpens() {
        PrescriptionListActivity list = fromDrawer(PrescriptionListActivity.class, "Prescriptions");
        list.findViewById(R.id.fab_prescription_list_add).performClick();
        PrescriptionActivity created = startNext(list, PrescriptionActivity.class);
        // A prescription that has not been saved yet shows no tutorial; only one reopened from the
        // list does.
        assertNull(created.findViewById(R.id.tutorial_title));
        ((EditText) created.findViewById(R.id.content_prescription_name)).setText("Dr. Smith");
        created.findViewById(R.id.fab_prescription_save).performClick();
        idle();
        // Robolectric does not deliver activity results by itself, so the form's result code and
        // data are handed back to the list against the intent it started, letting it refresh its
        // rows.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent,
                shadowOf(created).getResultCode(), shadowOf(created).getResultIntent());
        idle();

        ListView rows = list.findViewById(R.id.content_prescription_list);
        // Clicks the first row, at position 0 with id 0 and no view, to reopen a saved
        // prescription.
        rows.performItemClick(null, 0, 0);
        PrescriptionActivity opened = startNext(list, PrescriptionActivity.class);
        // The tutorial of an opened prescription appears only after background work, so this loop
        // flushes background tasks and idles up to 50 times, stopping once the title exists; if it
        // never appears, the first assertStep in walkTutorial fails.
        for (int i = 0; i < 50 && opened.findViewById(R.id.tutorial_title) == null; i++) {
            Robolectric.flushBackgroundThreadScheduler();
            idle();
        }
        walkTutorial(opened, R.string.tutorials_prescription_general_title,
                R.string.tutorials_prescription_take_photo_title, R.string.tutorials_prescription_list_medicines_title);
    }

    @Test
    public void reminderListAndReminderTutorialsShowWhenPaid() {
        MainActivity main = start(MainActivity.class, new Intent());
        // Paid is set before the reminder screens open, since the test expects their tutorials
        // only in the paid state.
        MedicineApp.getBilling().setPaid(true);
        ReminderListActivity list = fromDrawer(main, ReminderListActivity.class, "Reminders");
        assertOkOnlyStep(list, R.string.tutorials_reminder_list_title);

        list.findViewById(R.id.fab_reminder_list_add).performClick();
        ReminderActivity reminder = startNext(list, ReminderActivity.class);
        walkTutorial(reminder, R.string.tutorials_reminder_importunate_title, R.string.tutorials_reminder_dose_title);
    }

    @Test
    public void shoppingListTutorialShowsOneStepWithOk() {
        ShoppingListActivity list = fromDrawer(ShoppingListActivity.class, "Shopping list");
        assertOkOnlyStep(list, R.string.tutorials_shopping_list_title);
        // steps left out (null) after the first: the first is the last, with OK
        TutorialSequence.showTutorial(list, new TutorialSequence.TutorialStep[] {new TutorialSequence.TutorialStep(
                R.string.tutorials_shopping_list_title, R.string.tutorials_shopping_list_text), null, null});
        assertOkOnlyStep(list, R.string.tutorials_shopping_list_title);
    }

    @Test
    public void releaseNotesShowOnFirstStartOnly() {
        MainActivity main = start(MainActivity.class, new Intent());
        // On a first start the release notes are the latest AlertDialog, and their positive button
        // must close them.
        AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(notes);
        assertEquals(main.getString(R.string.message_release_notes_title), shadowOf(notes).getTitle().toString());
        notes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(false, notes.isShowing());

        // Comparing the count of shown dialogs before and after a second start proves that no new
        // dialog opened; the latest AlertDialog is still the same object.
        int shown = ShadowDialog.getShownDialogs().size();
        start(MainActivity.class, new Intent());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertSame(notes, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Starts a fresh MainActivity and then opens the drawer row with the given text.
     */
    private static <T extends Activity> T fromDrawer(Class<T> type, String row) {
        return fromDrawer(start(MainActivity.class, new Intent()), type, row);
    }

    private static <T extends Activity> T fromDrawer(MainActivity main, Class<T> type, String row) {
        // Rows are found by their text, so the callers' strings ("Kits", "Prescriptions", and so
        // on) must match the drawer labels.
        findClickableText(main.findViewById(R.id.navigation_main_container), row).performClick();
        return startNext(main, type);
    }

    private static void press(Activity activity, int button) {
        activity.findViewById(button).performClick();
        // Idling after the click lets the overlay move to its next step or close before the next
        // assertion.
        idle();
    }

    private static void assertStep(Activity activity, int title) {
        TextView shown = activity.findViewById(R.id.tutorial_title);
        // A missing overlay fails with the activity's simple name in the message.
        assertNotNull("no tutorial over " + activity.getClass().getSimpleName(), shown);
        assertEquals(activity.getString(title), shown.getText().toString());
    }

    /** Each title shows in turn as Next is pressed; Next (OK) on the last one closes the overlay. */
    private static void walkTutorial(Activity activity, int... titles) {
        for (int title : titles) {
            assertStep(activity, title);
            press(activity, R.id.tutorial_button_next);
        }
        // After Next on the last title the overlay must be removed, not just changed.
        assertNull(activity.findViewById(R.id.tutorial_title));
    }

    /**
     * Checks a one-step tutorial: its Next button reads R.string.shared_ok and Skip is GONE.
     * Walking its single title then checks that OK closes it.
     */
    private static void assertOkOnlyStep(Activity activity, int title) {
        assertStep(activity, title);
        assertEquals(activity.getString(R.string.shared_ok), ((Button) activity.findViewById(R.id.tutorial_button_next)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.tutorial_button_skip).getVisibility());
        walkTutorial(activity, title);
    }
}
