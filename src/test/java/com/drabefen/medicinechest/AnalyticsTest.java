/*
 * Runs the app under Robolectric against a local standin.FeedbackServer and checks what reaches
 * the server. Events from screens and DAOs upload on a manual sync and are not sent twice. Events
 * survive a missing endpoint and a down server, then upload exactly once. An uncaught exception is
 * written to a crash file, passed to the earlier handler and reported as an event. Each test
 * points EventSink.endpoint and PolliClient at a fresh server and ends by restoring both and
 * stopping it, so the static settings do not leak between tests.
 */
package com.drabefen.medicinechest;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import com.drabefen.medicinechest.activities.MainActivity;
import com.drabefen.medicinechest.activities.MedicineActivity;
import com.drabefen.medicinechest.activities.preferences.MedicineDatabaseActivity;
import com.drabefen.medicinechest.activities.preferences.SettingsActivity;
import com.drabefen.polli.network.PolliClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.analytics.BiReporter;
import drabefen.core.EventSink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AnalyticsTest extends AppTestCase {
    /**
     * A new server per test; events() lists what it has received so far.
     */
    private standin.FeedbackServer server;

    @Before
    public void startSink() throws Exception {
        server = standin.FeedbackServer.start();
        EventSink.endpoint = server.baseUrl() + "/v1/events";
        PolliClient.setServer("http://", server.baseUrl().substring("http://".length()));
    }

    @After
    public void stopSink() {
        EventSink.endpoint = null;
        PolliClient.setServer("https://", "api.feedback-service.example");
        server.stop();
    }

    @Test
    public void eventsFromScreensAndDaosAreUploadedBySyncEvents() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.main_fab_add_medicine).performClick();
        MedicineActivity form = startNext(main, MedicineActivity.class);
        ((EditText) form.findViewById(R.id.content_medicine_name)).setText("Aspirin");
        // The test expects this save to produce the medicine_dao_insert event.
        form.onSaveButtonClick(null);
        idle();

        MedicineDatabaseActivity database = openCatalogue(main);
        // The button is found by its visible text, so renaming it breaks this test.
        clickButton(database, "Sync events");

        // Waits for the upload from the worker thread; the other two types were kept before this
        // sync, so they arrive with it.
        waitFor(() -> types().contains("fragment_medicine_add"));
        assertTrue(types().contains("god_object_init"));
        assertTrue(types().contains("medicine_dao_insert"));
        int uploaded = server.events().size();
        clickButton(database, "Sync events");
        // A fixed pause instead of a wait: a second upload would arrive within it, and an
        // unchanged count shows the first sync dropped what it sent.
        Thread.sleep(300);
        assertEquals("sent events are dropped from the sink", uploaded, server.events().size());
    }

    @Test
    public void eventsStayKeptWithoutEndpointOrWhileServerIsDownAndGoOnceLater() throws Exception {
        String live = EventSink.endpoint;
        // With no endpoint, the first sync keeps the events locally.
        EventSink.endpoint = null;
        MedicineDatabaseActivity database = openCatalogue(start(MainActivity.class, new Intent()));
        clickButton(database, "Sync events");
        // Starting and then stopping a server gives an address with no listener, so the second
        // sync fails to connect and keeps the events.
        standin.FeedbackServer down = standin.FeedbackServer.start();
        down.stop();
        EventSink.endpoint = down.baseUrl() + "/v1/events";
        clickButton(database, "Sync events");
        EventSink.endpoint = live;
        clickButton(database, "Sync events");

        waitFor(() -> types().contains("god_object_init"));
        // Exactly one copy shows the event was neither lost nor duplicated across the failed
        // attempts.
        assertEquals(1, java.util.Collections.frequency(types(), "god_object_init"));
    }

    @Test
    public void uncaughtExceptionIsReportedWrittenAndPassedOn() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        try {
            // The process starts with the test's handler as the platform's one: the Application and
            // MedicineApp.init install theirs over it.
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> passedOn.add(error));
            // Running onCreate again installs the app's handlers over the test's one.
            RuntimeEnvironment.getApplication().onCreate();
            start(MainActivity.class, new Intent());

            IllegalStateException crash = new IllegalStateException("kit list broke");
            // Invoked directly instead of thrown, so the test thread survives while the whole
            // chain still runs.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            // A single delivery shows each installed handler passed the exception on exactly once.
            assertEquals(List.of(crash), passedOn);
            // The test looks for crash files in external storage and joins them all, since earlier
            // runs may have left some.
            File[] traces = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.startsWith("crash_"));
            String written = "";
            for (File trace : traces) written += new String(Files.readAllBytes(trace.toPath()));
            assertTrue(written.contains("IllegalStateException: kit list broke"));
            BiReporter.getSink().syncEvents();
            waitFor(() -> types().contains("unhandled_exception"));
            for (JSONObject event : server.events()) {
                if (event.getString("type").equals("unhandled_exception")) {
                    // The subtype carries the name of the thread that crashed.
                    assertEquals(Thread.currentThread().getName(), event.getString("subtype"));
                    assertTrue(event.getString("error_message").startsWith("kit list broke"));
                }
            }
        } finally {
            // Restores the JVM-wide default handler so later tests start with it.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    /**
     * Reaches the catalogue the way a user does, through settings and the preference's own intent.
     */
    private static MedicineDatabaseActivity openCatalogue(MainActivity main) {
        main.onSettingsClick(null);
        SettingsActivity settings = startNext(main, SettingsActivity.class);
        Intent catalogue = settings.findPreference(settings.getString(R.string.key_preferences_settings_medicine_database)).getIntent();
        return start(MedicineDatabaseActivity.class, catalogue);
    }

    private List<String> types() throws Exception {
        List<String> types = new ArrayList<>();
        for (JSONObject event : server.events()) types.add(event.getString("type"));
        return types;
    }

    private static void clickButton(android.app.Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first view with that text; get(0) throws and fails the test when there is
        // none.
        found.get(0).performClick();
    }
}
