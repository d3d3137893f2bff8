/*
 * Drives a first launch end to end under Robolectric. The main screen must show the "Default" kit
 * with the empty-list text and no rows. The floating add button must open the medicine form, and
 * saving "Aspirin" there must make it appear in the list once the main screen is torn down and
 * started again.
 */
package com.drabefen.medicinechest;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drabefen.medicinechest.activities.MainActivity;
import com.drabefen.medicinechest.activities.MedicineActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.core.MedicineApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestCase {
    @Test
    public void freshInstallShowsDefaultKitEmptyThenListsAddedMedicine() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets queued main-looper work finish, so the default kit and the list adapter are in
        // place before they are checked.
        idle();
        MainActivity activity = main.get();
        assertEquals("Default", MedicineApp.getCurrentKit().getName());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_main_empty_list_text).getVisibility());
        assertEquals(0, ((ListView) activity.findViewById(R.id.content_main_medicines)).getAdapter().getCount());

        activity.findViewById(R.id.main_fab_add_medicine).performClick();
        MedicineActivity form = startNext(activity, MedicineActivity.class);
        ((EditText) form.findViewById(R.id.content_medicine_name)).setText("Aspirin");
        form.onSaveButtonClick(null);
        idle();
        // Destroying the first instance means the list checked below belongs to a newly started
        // screen, not to the one the form returned to.
        main.pause().stop().destroy();

        MainActivity restarted = start(MainActivity.class, new Intent());
        ListView list = restarted.findViewById(R.id.content_main_medicines);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) row.findViewById(R.id.item_medicine_name)).getText().toString().contains("Aspirin"));
    }
}
