package com.drabefen.medicinechest;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests. Robolectric gives every test a fresh install (new data folders), but one class loader keeps
 * the app's static state between tests, which a phone loses with its process: reset it so each test starts the app anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    @Before
    public void freshProcess() throws Exception {
        clear("app.core.MedicineApp", "currentKit", "syncManager");
        clear("com.drabefen.polli.storage.FeedbackStore", "instance");
        clear("com.drabefen.polli.storage.PollStore", "instance");
        clear("com.drabefen.polli.network.PolliClient", "instance");
        clear("com.drabefen.polli.UserIdProvider", "user_id");
        clear("drabefen.core.UserIdProvider", "cachedId");
        clear("app.analytics.NotificationChannels", "notificationManager");
        set("com.drabefen.medicinechest.activities.MainActivity", "firstLaunch", true);
        ((Collection<?>) field("app.tutorial.TutorialSequence", "shownActivities").get(null)).clear();
        ((Map<?, ?>) field("app.medicine.dao.MedicineDatabaseDao", "cache").get(null)).clear();
        ((Map<?, ?>) field("androidx.core.content.FileProvider", "sCache").get(null)).clear();
    }

    private static Field field(String type, String name) throws Exception {
        Field field = Class.forName(type).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void clear(String type, String... names) throws Exception {
        for (String name : names) field(type, name).set(null, null);
    }

    private static void set(String type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    /** Runs what is queued on the main looper (Volley and Rx deliver there). */
    protected static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Starts and resumes an activity, as the system does for an intent. */
    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the activity that {@code from} asked the system to start last. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected a start of " + type.getSimpleName() + ", got " + intent);
        }
        return start(type, intent);
    }
}
