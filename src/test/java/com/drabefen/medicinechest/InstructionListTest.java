/*
 * Drives the instruction list screen in its two modes, which are chosen first on the instruction
 * settings screen. In offline mode the list loads rows asynchronously and filters them by a search
 * query. In online mode a query becomes a browser intent for the selected search engine. Each test
 * calls chooseSource, reaches the list from the drawer or from the medicine form's menu, and then
 * checks either the adapter rows or the next started activity.
 */
package com.drabefen.medicinechest;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.drabefen.medicinechest.activities.InstructionListActivity;
import com.drabefen.medicinechest.activities.MainActivity;
import com.drabefen.medicinechest.activities.MedicineActivity;
import com.drabefen.medicinechest.activities.OfflineInstructionActivity;
import com.drabefen.medicinechest.activities.preferences.MedicineInstructionPreferencesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

import app.medication.NumberedLabel;
import standin.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The instruction list from the drawer and from the medicine form: local instructions, or a web search. */
public class InstructionListTest extends AppTestCase {
    private ContentServer server;

    /**
     * Every test gets a fresh content server, and stopServer stops it after each test, including a
     * failing one, so no server outlives its test.
     */
    @Before
    public void startServer() throws Exception {
        server = startContentServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void localInstructionsListedSearchedAndOneOpened() {
        chooseSource(true);
        MainActivity main = start(MainActivity.class, new Intent());
        main.onInstructionListClick(null);
        InstructionListActivity list = startNext(main, InstructionListActivity.class);
        ListView rows = list.findViewById(R.id.content_offline_instruction_list_list);
        // The adapter can still be null right after the screen starts, so the test waits for it
        // before counting rows.
        idleUntil(() -> rows.getAdapter() != null);
        // The offline set is expected to hold seven entries, and checking the label of the first
        // row also pins their order.
        assertEquals(7, rows.getAdapter().getCount());
        assertEquals("Витамакс", label(rows, 0));

        ((SearchView) list.findViewById(R.id.content_instruction_list_search)).setQuery("наз", true);
        // Filtering finishes after the query is submitted, so the test polls until a single row
        // remains instead of checking at once.
        idleUntil(() -> rows.getAdapter().getCount() == 1);
        assertEquals("Назофрин", label(rows, 0));
        // Clicking the only row must open the offline instruction titled with the medicine's name,
        // with its text starting at the indications.
        rows.performItemClick(null, 0, 0);
        OfflineInstructionActivity instruction = startNext(list, OfflineInstructionActivity.class);
        assertEquals("Назофрин", instruction.getTitle().toString());
        assertTrue(((TextView) instruction.findViewById(R.id.content_offline_instruction_text)).getText().toString()
                .startsWith("Показания: заложенность носа."));
    }

    @Test
    public void medicineFormSearchesItsNameWithoutTheBracketedPart() {
        chooseSource(true);
        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.main_fab_add_medicine).performClick();
        MedicineActivity form = startNext(main, MedicineActivity.class);
        ((EditText) form.findViewById(R.id.content_medicine_name)).setText("Кардоцинол (от давления)");
        shadowOf(form).clickMenuItem(R.id.action_medicine_search_instruction);

        InstructionListActivity list = startNext(form, InstructionListActivity.class);
        assertEquals("Кардоцинол", ((SearchView) list.findViewById(R.id.content_instruction_list_search)).getQuery().toString());
        ListView rows = list.findViewById(R.id.content_offline_instruction_list_list);
        // Both conditions are polled because the adapter may not exist yet while the prefilled
        // query is applied.
        idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        assertEquals("Кардоцинол", label(rows, 0));
    }

    @Test
    public void onlineSourceSearchesWithTheChosenEngineInItsEncoding() throws Exception {
        chooseSource(false);
        MainActivity main = start(MainActivity.class, new Intent());
        main.onInstructionListClick(null);
        InstructionListActivity list = startNext(main, InstructionListActivity.class);
        // In online mode the list holds engine radio buttons instead of rows, and the first engine
        // is checked by default.
        RadioButton rlsnet = engine(list, "rlsnet.ru");
        RadioButton yandex = engine(list, "Яндекс.Здоровье");
        assertTrue(rlsnet.isChecked());

        SearchView search = list.findViewById(R.id.content_instruction_list_search);
        search.setQuery("Назофрин", true);
        // The default engine must get the query as exactly the percent-encoded bytes shown, not
        // the UTF-8 form the other engine receives below.
        assertEquals(Uri.parse("http://pda.rlsnet.ru/search_result.htm?word=%CD%E0%E7%EE%F4%F0%E8%ED"), browsed(list));

        // Choosing the other engine must switch the next search to its URL, with the query encoded
        // as UTF-8.
        yandex.performClick();
        search.setQuery("Назофрин", true);
        assertEquals(Uri.parse("https://yandex.ru/health/apteki/search?text=" + URLEncoder.encode("Назофрин", "UTF-8")), browsed(list));

        // Reopening the list from the main screen checks that the engine choice is remembered
        // between visits.
        main.onInstructionListClick(null);
        InstructionListActivity again = startNext(main, InstructionListActivity.class);
        assertTrue(engine(again, "Яндекс.Здоровье").isChecked());
    }

    /** Instruction settings: the Russian source, offline (downloaded there) or online. */
    private static void chooseSource(boolean offline) {
        MedicineInstructionPreferencesActivity screen = start(MedicineInstructionPreferencesActivity.class, new Intent());
        Spinner spinner = screen.findViewById(R.id.content_medicine_instructions_current);
        String label = label(screen, offline);
        // The item is found by its shown text, built by label(Context, boolean), so item order
        // does not matter; if nothing matches, the assertion after idle fails.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(label)) spinner.setSelection(i);
        }
        idle();
        assertEquals(label, spinner.getSelectedItem().toString());
        // Offline mode also needs its data downloaded. The toast count is read before the tap so
        // the wait reacts only to a new toast, which must then be the database-updated message.
        if (offline) {
            int shown = ShadowToast.shownToastCount();
            screen.findViewById(R.id.content_medicine_instructions_download).performClick();
            idleUntil(() -> ShadowToast.shownToastCount() > shown);
            assertEquals(screen.getString(R.string.medicine_database_database_updated), ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Builds the spinner text as the Russian database name, a space, and the offline or online
     * mode word in brackets.
     */
    private static String label(Context context, boolean offline) {
        return context.getString(R.string.shared_database_russian) + " (" + context.getString(offline
                ? R.string.preferences_settings_medicine_instructions_offline
                : R.string.preferences_settings_medicine_instructions_online) + ")";
    }

    /**
     * Rows of the offline list are NumberedLabel items, and their label is the name the row shows.
     */
    private static String label(ListView rows, int position) {
        return ((NumberedLabel) rows.getAdapter().getItem(position)).getLabel();
    }

    /**
     * The radio group is the first child of the online list container. Buttons are matched by
     * their text, and a missing engine fails the test with its name.
     */
    private static RadioButton engine(InstructionListActivity list, String name) {
        RadioGroup group = (RadioGroup) ((ViewGroup) list.findViewById(R.id.content_online_instruction_list_list)).getChildAt(0);
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton button = (RadioButton) group.getChildAt(i);
            if (button.getText().toString().equals(name)) return button;
        }
        throw new AssertionError("no engine " + name);
    }

    /**
     * Takes the next activity the list started, asserts it is a view intent, and returns its URI;
     * each call consumes one intent, so every search needs its own call.
     */
    private static Uri browsed(InstructionListActivity list) {
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getData();
    }
}
