package com.drabefen.medicinechest;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drabefen.medicinechest.activities.MainActivity;
import com.drabefen.medicinechest.activities.MedicineActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.core.MedicineApp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void freshInstallShowsDefaultKitEmptyThenListsAddedMedicine() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        MainActivity activity = main.get();
        assertEquals("Default", MedicineApp.getCurrentKit().getName());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_main_empty_list_text).getVisibility());
        assertEquals(0, ((ListView) activity.findViewById(R.id.content_main_medicines)).getAdapter().getCount());

        activity.findViewById(R.id.main_fab_add_medicine).performClick();
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(MedicineActivity.class.getName(), add.getComponent().getClassName());
        MedicineActivity form = Robolectric.buildActivity(MedicineActivity.class, add).setup().get();
        shadowOf(getMainLooper()).idle();
        ((EditText) form.findViewById(R.id.content_medicine_name)).setText("Aspirin");
        form.onSaveButtonClick(null);
        shadowOf(getMainLooper()).idle();
        main.pause().stop().destroy();

        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        ListView list = restarted.findViewById(R.id.content_main_medicines);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) row.findViewById(R.id.item_medicine_name)).getText().toString().contains("Aspirin"));
    }
}
