/*
 * Exercises the feedback chat, polls and the ask-for-feedback prompt against a local feedback
 * server. useNewServer starts the server and points PolliClient at its host; stopServer restores
 * the default host afterwards. A chat sync is triggered by delivering a cancelled result for the
 * feedback request to the main activity, so tests keep and reuse that IntentForResult. Progress is
 * observed through the store's pending list and chat tag, the server's per-device chat and
 * notification 4: waitFor polls until a state appears, and settle covers the cases where nothing
 * changes. The ask tests build main through a controller so they can cycle its lifecycle, and move
 * a stored timestamp back to fake elapsed days.
 */
package com.drabefen.medicinechest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drabefen.medicinechest.activities.MainActivity;
import com.drabefen.medicinechest.activities.MedicineActivity;
import com.drabefen.polli.FeedbackActivity;
import com.drabefen.polli.PollActivity;
import com.drabefen.polli.network.PolliClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import drabefen.core.UserIdProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedbackTest extends AppTestCase {
    /**
     * One day in milliseconds, 86,400,000; the long literal keeps 6 * DAY in long arithmetic.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private standin.FeedbackServer server;
    /**
     * Set by startMain and reused by backToMain, so the lifecycle is driven on that same instance.
     */
    private ActivityController<MainActivity> mainController;

    @Before
    public void startServer() throws Exception {
        server = useNewServer();
    }

    @After
    public void stopServer() {
        server.stop();
        // Restores the default scheme and host so that later code does not keep calling the
        // stopped server.
        PolliClient.setServer("https://", "api.feedback-service.example");
    }

    @Test
    public void feedbackIsPostedBlankIgnoredAndFailedOneSentOnNextStart() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        FeedbackActivity feedback = start(FeedbackActivity.class, openFeedback(main).intent);

        // A whitespace-only message is ignored: only "Great app" reaches the server and becomes a
        // bubble.
        send(feedback, "   ");
        send(feedback, "Great app");
        waitFor(() -> server.chat(device()).size() == 1 && pendingCount() == 0);
        assertEquals("Great app", server.chat(device()).get(0).getString("Text"));
        assertEquals(List.of("Great app"), bubbles(feedback));

        server.stop();
        // With the server down, the message still shows as a bubble and stays pending in the
        // store.
        send(feedback, "Add a dark theme");
        assertEquals(List.of("Great app", "Add a dark theme"), bubbles(feedback));

        // After a fresh process and a new server, starting main sends the pending message, so the
        // new server's chat holds only that one.
        freshProcess();
        server = useNewServer();
        start(MainActivity.class, new Intent());
        waitFor(() -> server.chat(device()).size() == 1 && pendingCount() == 0);
        assertEquals("Add a dark theme", server.chat(device()).get(0).getString("Text"));
    }

    @Test
    public void replyShowsInChatAfterSyncAndItsNotificationOpensFeedback() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        ShadowActivity.IntentForResult request = openFeedback(main);
        // The feedback screen is started for result with this request code, and the cancelled
        // results delivered later reuse the same request.
        assertEquals(17954, request.requestCode);
        FeedbackActivity feedback = start(FeedbackActivity.class, request.intent);
        send(feedback, "Where is the export?");
        waitFor(() -> pendingCount() == 0);

        server.reply(device(), "In the main menu");
        feedback.finish();
        // Delivering a cancelled result to main is what starts the chat sync that fetches the
        // reply and posts notification 4.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(notifications).getNotification(4) != null);

        Notification notification = shadowOf(notifications).getNotification(4);
        FeedbackActivity chat = start(FeedbackActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals(List.of("Where is the export?", "In the main menu"), bubbles(chat));
    }

    @Test
    public void chatSyncAddsOnlyNewEntriesAndNotifiesOnlyForDeveloperReplies() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        ShadowActivity.IntentForResult request = openFeedback(main);
        send(start(FeedbackActivity.class, request.intent), "Hello");
        waitFor(() -> pendingCount() == 0);
        NotificationManager notifications = main.getSystemService(NotificationManager.class);

        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // The first sync stores chat tag "1" but posts nothing, because the only entry is the
        // user's own message.
        waitFor(() -> "1".equals(chatTag()));
        assertNull("the user's own message is no reply", shadowOf(notifications).getNotification(4));

        server.reply(device(), "Hi");
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> shadowOf(notifications).getNotification(4) != null);
        notifications.cancelAll();
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // A sync with nothing new has no visible sign, so the test idles for a fixed time before
        // checking that no notification came back after cancelAll.
        settle();
        assertNull("nothing new, no notification", shadowOf(notifications).getNotification(4));
        assertEquals(List.of("Hello", "Hi"), bubbles(start(FeedbackActivity.class, request.intent)));
    }

    @Test
    public void chatSyncAnsweredWithNoContentChangesNothing() throws Exception {
        // The server answers the sync with no content, so the tag stays null and the chat stays
        // empty.
        server.answerNoContent();
        MainActivity main = start(MainActivity.class, new Intent());
        ShadowActivity.IntentForResult request = openFeedback(main);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        settle();
        assertNull(chatTag());
        assertEquals(List.of(), bubbles(start(FeedbackActivity.class, request.intent)));
    }

    @Test
    public void repeatedChatSyncsStartNoNewNetworkThreads() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        ShadowActivity.IntentForResult request = openFeedback(main);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        settle();
        // Counts Volley dispatcher threads after one sync; three more syncs must not start any
        // more.
        long threads = networkThreads();
        for (int i = 0; i < 3; i++) shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        settle();
        assertEquals(threads, networkThreads());
    }

    private static long networkThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof com.android.volley.NetworkDispatcher).count();
    }

    @Test
    public void pollIsBuiltFromItsJsonAndAnswersAreSent() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        String json = "{\"FormatVersion\":0,\"Title\":\"Your opinion\",\"Submit\":\"Send\",\"Options\":{"
                + "\"reminders\":{\"Type\":\"bool\",\"Text\":\"Do you use reminders?\",\"Order\":2},"
                + "\"wish\":{\"Type\":\"text\",\"Text\":\"What should we add?\",\"Order\":1}}}";
        PollActivity poll = start(PollActivity.class,
                new Intent(main, PollActivity.class).putExtra("extra_poll_activity_json", json));

        ViewGroup form = poll.findViewById(R.id.poll_linear_layout);
        // Options are laid out by Order, so "wish" (1) comes before "reminders" (2). The children
        // are title, prompt, text field, check box, then the submit button at index 4.
        assertEquals("Your opinion", ((TextView) form.getChildAt(0)).getText().toString());
        assertEquals("What should we add?", ((TextView) form.getChildAt(1)).getText().toString());
        ((EditText) form.getChildAt(2)).setText("Barcode history");
        CheckBox reminders = (CheckBox) form.getChildAt(3);
        assertEquals("Do you use reminders?", reminders.getText().toString());
        reminders.setChecked(true);
        form.getChildAt(4).performClick();

        assertTrue(poll.isFinishing());
        // Submitting finishes the poll and posts the answers keyed by option name, stored on the
        // server under "1.22.1" and the device id.
        waitFor(() -> server.pollAnswers("1.22.1", device()) != null);
        JSONObject answers = server.pollAnswers("1.22.1", device());
        assertEquals("Barcode history", answers.getString("wish"));
        assertTrue(answers.getBoolean("reminders"));
    }

    @Test
    public void pollShowsOptionsThatShareAnOrderOrLackOne() throws Exception {
        String json = "{\"FormatVersion\":0,\"Title\":\"Poll\",\"Submit\":\"Send\",\"Options\":{"
                + "\"b\":{\"Type\":\"bool\",\"Text\":\"B\",\"Order\":1},"
                + "\"a\":{\"Type\":\"bool\",\"Text\":\"A\",\"Order\":1},"
                + "\"c\":{\"Type\":\"bool\",\"Text\":\"C\"}}}";
        start(MainActivity.class, new Intent());
        PollActivity poll = start(PollActivity.class, new Intent(RuntimeEnvironment.getApplication(), PollActivity.class)
                .putExtra("extra_poll_activity_json", json));
        ViewGroup form = poll.findViewById(R.id.poll_linear_layout);
        List<String> texts = new ArrayList<>();
        // Every child, including the check boxes and the submit button, is read as a TextView.
        for (int i = 0; i < form.getChildCount(); i++) texts.add(((TextView) form.getChildAt(i)).getText().toString());
        // An option without Order comes first, and the two options sharing Order 1 come out as A
        // before B.
        assertEquals(List.of("Poll", "C", "A", "B", "Send"), texts);
    }

    @Test
    public void askForFeedbackAfterFiveIntakesRatesTheAppAndDrawerRatesToo() throws Exception {
        MainActivity main = startMain();
        addMedicine(main, "Aspirin");
        assertNull(askDialog());
        // Five intakes are needed; sixDaysPass then moves the start of the waiting period back
        // past five days.
        for (int i = 0; i < 5; i++) takeOneDose(main);
        sixDaysPass();

        MedicineActivity form = saveFirstMedicineAgain(main);
        // Saving the medicine shows the ask dialog; its positive answer opens the store link from
        // the form.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.example.medicinechest",
                shadowOf(form).getNextStartedActivity().getDataString());

        clickDrawerRow(main, "Rate the app");
        assertEquals("market://details?id=com.example.medicinechest",
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void askForFeedbackWaitsForFiveDaysAndFiveIntakesAndStopsAfterAnAnswer() throws Exception {
        MainActivity main = startMain();
        addMedicine(main, "Aspirin");
        for (int i = 0; i < 4; i++) takeOneDose(main);
        sixDaysPass();
        saveFirstMedicineAgain(main);
        // Six days have passed but only four intakes were taken, so saving shows no prompt.
        assertNull("four intakes are not enough", askDialog());

        takeOneDose(main);
        saveFirstMedicineAgain(main);
        // After the fifth intake the prompt shows; the neutral answer restarts the five-day wait,
        // so saving again right away shows nothing.
        answer(AlertDialog.BUTTON_NEUTRAL);
        saveFirstMedicineAgain(main);
        assertNull("later waits five days again", askDialog());

        sixDaysPass();
        MedicineActivity form = saveFirstMedicineAgain(main);
        // The negative answer opens FeedbackActivity for result, and any answer of this kind ends
        // the asking for good.
        answer(AlertDialog.BUTTON_NEGATIVE);
        ShadowActivity.IntentForResult feedback = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(FeedbackActivity.class.getName(), feedback.intent.getComponent().getClassName());
        sixDaysPass();
        saveFirstMedicineAgain(main);
        assertNull("an answer ends the asking", askDialog());
    }

    /** The ask-for-feedback dialog, when it shows. */
    private static AlertDialog askDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String ask = RuntimeEnvironment.getApplication().getString(R.string.message_ask_for_feedback);
        // Only a showing dialog with the ask message counts, so other alert dialogs are ignored.
        return dialog != null && dialog.isShowing() && ask.equals(shadowOf(dialog).getMessage().toString()) ? dialog : null;
    }

    private static void answer(int button) {
        // Call only while the ask dialog is showing, since askDialog returns null otherwise.
        askDialog().getButton(button).performClick();
        idle();
    }

    private standin.FeedbackServer useNewServer() throws Exception {
        standin.FeedbackServer started = standin.FeedbackServer.start();
        PolliClient.setServer("http://", started.baseUrl().substring("http://".length()));
        return started;
    }

    private static String device() {
        return UserIdProvider.getUserId(RuntimeEnvironment.getApplication(), "test");
    }

    private static int pendingCount() {
        // The number of messages the store still holds as unsent.
        return com.drabefen.polli.storage.FeedbackStore.getExistingInstance().getPendingFeedbacks().size();
    }

    private static String chatTag() {
        return com.drabefen.polli.storage.FeedbackStore.getExistingInstance().getChatTag();
    }

    /** Lets a request in flight come back (a sync that changes nothing shows no sign). */
    private static void settle() throws InterruptedException {
        // 20 rounds of idling and a 25 ms sleep, about half a second, for a request whose result
        // shows no sign.
        for (int i = 0; i < 20; i++) {
            idle();
            Thread.sleep(25);
        }
    }

    private static void clickDrawerRow(Activity main, String text) {
        ArrayList<View> rows = new ArrayList<>();
        // findViewsWithText matches on contained text, so the exact comparison below picks only
        // the row with this exact text.
        main.findViewById(R.id.navigation_main_container).findViewsWithText(rows, text, View.FIND_VIEWS_WITH_TEXT);
        for (View row : rows) {
            if (((TextView) row).getText().toString().equals(text)) row.performClick();
        }
        idle();
    }

    private static ShadowActivity.IntentForResult openFeedback(MainActivity main) {
        clickDrawerRow(main, "Feedback");
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // Fails early if the row started anything other than the feedback screen.
        assertEquals(FeedbackActivity.class.getName(), request.intent.getComponent().getClassName());
        return request;
    }

    private static void send(FeedbackActivity feedback, String text) {
        ((EditText) feedback.findViewById(R.id.feedbackEditTextFeedback)).setText(text);
        feedback.findViewById(R.id.feedbackButtonSend).performClick();
        idle();
    }

    private static List<String> bubbles(FeedbackActivity feedback) {
        ViewGroup chat = feedback.findViewById(R.id.feedbackChatContainer);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < chat.getChildCount(); i++) texts.add(((TextView) chat.getChildAt(i)).getText().toString());
        return texts;
    }

    private void addMedicine(MainActivity main, String name) {
        main.findViewById(R.id.main_fab_add_medicine).performClick();
        MedicineActivity form = startNext(main, MedicineActivity.class);
        ((EditText) form.findViewById(R.id.content_medicine_name)).setText(name);
        ((EditText) form.findViewById(R.id.content_medicine_balance)).setText("20");
        ((EditText) form.findViewById(R.id.content_medicine_dosage)).setText("1");
        form.onSaveButtonClick(null);
        idle();
        backToMain();
    }

    private MedicineActivity saveFirstMedicineAgain(MainActivity main) {
        ListView list = main.findViewById(R.id.content_main_medicines);
        // Opens row 0 and saves it unchanged; the ask dialog and any activity it starts belong to
        // the returned form.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        MedicineActivity form = startNext(main, MedicineActivity.class);
        form.onSaveButtonClick(null);
        idle();
        backToMain();
        return form;
    }

    private static void takeOneDose(MainActivity main) {
        ListView list = main.findViewById(R.id.content_main_medicines);
        View row = list.getAdapter().getView(0, null, list);
        // Calls the context-menu handler directly with item id 1; getMenuInfo is overridden
        // because the handler reads the row from it.
        main.onContextItemSelected(new RoboMenuItem(1) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, 0, list.getAdapter().getItemId(0));
            }
        });
        idle();
    }

    /** The first ask only starts the clock; the next may come five days later. */
    private static void sixDaysPass() {
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        String key = RuntimeEnvironment.getApplication().getString(R.string.key_cache_ask_for_feedback);
        String started = prefs.getString(key, null);
        // "done" means asking has ended, so there is nothing to shift. Otherwise a timestamp must
        // already be stored, or parsing fails.
        if (!"done".equals(started)) {
            // Moves the stored time back by 518,400,000 ms; for example 1,000,000,000 becomes
            // 481,600,000.
            prefs.edit().putString(key, String.valueOf(Long.parseLong(started) - 6 * DAY)).commit();
        }
    }

    private MainActivity startMain() {
        // setup runs create, start and resume; the controller is kept for backToMain.
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return mainController.get();
    }

    /** Back on the main screen after the form closed: it stops and starts again. */
    private void backToMain() {
        // Relies on the controller from startMain, so startMain must have run first.
        mainController.pause().stop().restart().start().resume();
        idle();
    }
}
