/*
 * Gives every Robolectric test of the app a common starting state and a set of UI drivers. Before
 * each test, freshProcess uses reflection to reset static fields that would otherwise carry one
 * test's singletons, caches and first-launch flag into the next. field finds a declared field and
 * makes it writable, and clear and set write to it with a null target because the fields are
 * static. The other helpers start activities, follow the intents those activities fire, and tap
 * views, dialogs, context menus and spinners. Each interaction ends with idle, so main-looper work
 * is done before the test asserts.
 */
package com.drabefen.medicinechest;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.drabefen.medicinechest.activities.MainActivity;
import com.drabefen.medicinechest.activities.MedicineActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import app.core.content.ContentClient;
import standin.ContentServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import app.core.MedicineApp;
import app.medication.Dose;
import app.medication.Medication;
import app.medication.Medicine;
import java.util.ArrayList;

/**
 * Base of the app's tests. Robolectric gives every test a fresh install (new data folders), but one class loader keeps
 * the app's static state between tests, which a phone loses with its process: reset it so each test starts the app anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    @Before
    public void freshProcess() throws Exception {
        // Each of these is set to null with Field.set(null, ...), which works only because the
        // fields are static; a non-static field name here would make set throw.
        clear("app.core.MedicineApp", "currentKit", "syncManager");
        clear("com.drabefen.polli.storage.FeedbackStore", "instance");
        clear("com.drabefen.polli.storage.PollStore", "instance");
        clear("com.drabefen.polli.network.PolliClient", "instance");
        clear("com.drabefen.polli.UserIdProvider", "userId");
        clear("drabefen.core.UserIdProvider", "cachedId");
        clear("app.analytics.NotificationChannels", "notificationManager");
        set("com.drabefen.medicinechest.activities.MainActivity", "firstLaunch", true);
        ((Collection<?>) field("app.tutorial.TutorialSequence", "shownActivities").get(null)).clear();
        ((Map<?, ?>) field("app.medicine.dao.MedicineDatabaseDao", "cache").get(null)).clear();
        ((Map<?, ?>) field("androidx.core.content.FileProvider", "sCache").get(null)).clear();
    }

    /**
     * getDeclaredField sees only fields declared on that class itself, not inherited ones.
     * setAccessible lets private fields be read and written, but a static final field still cannot
     * be set this way.
     */
    private static Field field(String type, String name) throws Exception {
        Field field = Class.forName(type).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Varargs let one call reset several fields of the same class; each one becomes null.
     */
    private static void clear(String type, String... names) throws Exception {
        for (String name : names) field(type, name).set(null, null);
    }

    /**
     * Field.set unwraps a Boolean into a primitive boolean field, so a boxed value works here; a
     * value of the wrong type makes it throw.
     */
    private static void set(String type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    /** Runs what is queued on the main looper (Volley and Rx deliver there). */
    protected static void idle() {
        // Runs only tasks that are already due on the paused main looper. Work posted later from
        // background threads waits for the next call, which is why the polling helpers call idle
        // again and again.
        shadowOf(getMainLooper()).idle();
    }

    /** Starts and resumes an activity, as the system does for an intent. */
    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup drives the activity through create, start, resume and visible. The idle that
        // follows runs what those callbacks posted, so the activity returned is settled.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the activity that {@code from} asked the system to start last. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T startNext(Activity from, Class<T> type) {
        // The returned intent is taken out of the shadow's record, so a second call for the same
        // start does not see it again.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected a start of " + type.getSimpleName() + ", got " + intent);
        }
        return start(type, intent);
    }

    /** Idles the main looper until done holds, pausing 25 ms between at most 400 tries, and asserts that it holds. */
    protected static void idleUntil(BooleanSupplier done) {
        // At most 400 tries × 25 ms, about ten seconds of sleep. The condition is checked before
        // each idle, so one that already holds costs no wait.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // An interrupt during the pause fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        // A last idle and check after the loop, so a condition that became true during the final
        // sleep still passes.
        idle();
        assertTrue(done.getAsBoolean());
    }

    /** Idles the main looper until done holds, pausing 25 ms between at most 200 tries, and asserts that it holds. */
    protected static void waitFor(Callable<Boolean> done) throws Exception {
        // The same polling as idleUntil with half the tries, about five seconds. Exceptions from
        // done and from sleep reach the test unchanged.
        for (int i = 0; i < 200 && !done.call(); i++) {
            idle();
            Thread.sleep(25);
        }
        assertTrue("timed out", done.call());
    }

    /** Starts the stand-in content server on its built-in files and points the app's content client at it. */
    protected static ContentServer startContentServer() throws IOException {
        return pointContentClientAt(ContentServer.start());
    }

    /** Starts the stand-in content server on the files of {@code dir} and points the app's content client at it. */
    protected static ContentServer startContentServer(File dir) throws IOException {
        return pointContentClientAt(ContentServer.start(dir));
    }

    /**
     * defaultBaseUrl is static and freshProcess does not reset it, so later tests stay pointed at
     * this server until another call changes it.
     */
    private static ContentServer pointContentClientAt(ContentServer server) {
        ContentClient.defaultBaseUrl = server.baseUrl();
        return server;
    }

    /** The first view under {@code view} (depth first) that is a TextView showing exactly {@code text}; null if none. */
    protected static View findText(View view, String text) {
        // The view is checked before its children, so an outer match wins over a deeper one. The
        // whole displayed string must equal text, and text must not be null because it is the
        // receiver of equals.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first clickable TextView under {@code view} (depth first) showing exactly {@code text}; null if none. */
    protected static View findClickableText(View view, String text) {
        // A matching TextView that is not clickable is passed over, and the search goes on through
        // the rest of the tree.
        if (view instanceof TextView && view.isClickable() && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findClickableText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the main screen's drawer row that shows {@code label}, which must be there. */
    protected static void clickDrawer(MainActivity main, String label) {
        // Only the navigation container is searched, so the same text elsewhere on the screen is
        // never tapped instead.
        View row = findText(main.findViewById(R.id.navigation_main_container), label);
        if (row == null) throw new AssertionError("no drawer row " + label);
        row.performClick();
        idle();
    }

    /** Presses the positive button of the alert dialog shown last. */
    protected static void confirm() {
        // Acts on whichever alert dialog Robolectric recorded last, which need not be the one the
        // test has in mind if another was shown after it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Long-presses row {@code position} of the list and picks the context menu entry {@code itemId}, which must be there. */
    protected static void chooseContextEntry(ListView list, int position, int itemId) {
        // getChildAt takes an index among the list's created child views, not an adapter position,
        // so position must be a row that is on screen.
        list.showContextMenuForChild(list.getChildAt(position));
        idle();
        // The context menu shows up as an alert dialog whose adapter items are cast to MenuItem,
        // and matched by id rather than by title.
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + itemId);
    }

    /** Brings back the screen of {@code controller}, as closing the screen over it does. */
    protected static void returnTo(ActivityController<?> controller) {
        // Replays the lifecycle an activity goes through when the one on top of it finishes, so
        // its onRestart and onResume code runs again.
        controller.pause().stop().restart().resume();
        idle();
    }

    /** Saves the medicine form, which must close, and goes back to the screen of {@code back}. */
    protected static void saveAndReturn(MedicineActivity form, ActivityController<?> back) {
        // Passes null as the clicked view, so onSaveButtonClick must not rely on its argument.
        form.onSaveButtonClick(null);
        idle();
        // If validation keeps the form open, the test fails here instead of returning to a screen
        // that was never updated.
        assertTrue("the form stayed open", form.isFinishing());
        returnTo(back);
    }

    /** A medicine as the form saves one: the given balance, a one-tablet dose, both notifications on. */
    protected static Medicine medicine(String name, Double balance) {
        // Arguments go by position in Medicine's constructor: name is first, balance is eighth,
        // and the dose is ninth.
        return new Medicine(name, null, new ArrayList<>(), null, null, null, null, balance,
                new Dose(1.0, "tab"), false, new ArrayList<>(), null, null, null, null, null, null, null,
                true, null, null, true, null, null);
    }

    /** Stores a medicine in the current kit through the app's DAO; gives it as stored. */
    protected static Medicine addMedicine(String name, Double balance) {
        Medication kit = MedicineApp.getCurrentKit();
        // insert gives a long row id, which is narrowed to int for getOne. Reading the row back
        // returns the medicine as the DAO stored it, not the unsaved object.
        long id = MedicineApp.getIntakeTable().medicines.insert(kit, medicine(name, balance));
        return MedicineApp.getIntakeTable().medicines.getOne(kit, (int) id);
    }

    /** Picks the spinner item that reads label, as a user's tap does. */
    protected static void select(Spinner spinner, String label) {
        // Items are matched by their toString, so they must render their label that way. The idle
        // after setSelection lets the spinner's selection handling run.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(label)) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no spinner item " + label);
    }
}
