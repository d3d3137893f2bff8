/*
 * Starts MainActivity in Robolectric and prints the main screen as text. The output covers the
 * toolbar title, each list row's visible texts, the empty-list message when shown, the drawer's
 * texts with "> " before clickable ones, and the resource names of the visible floating buttons.
 * With the looper paused, each step that posts work is followed by idle.
 */
package com.drabefen.medicinechest;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.drabefen.medicinechest.activities.MainActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (`mvn -q test -Dtest=Start`; plain `mvn test` does not run it): starts the app in its host,
 * Robolectric, as a phone would (the manifest's Application, then the launcher activity) and prints the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class Start {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.activity_main_toolbar);
        System.out.println("== " + toolbar.getTitle() + " ==");
        ListView list = activity.findViewById(R.id.content_main_medicines);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder row = new StringBuilder();
            // Each row view is built fresh and its texts are joined with two spaces; trim removes
            // the trailing ones.
            texts(list.getAdapter().getView(i, null, list), row);
            System.out.println("  row: " + row.toString().trim());
        }
        TextView empty = activity.findViewById(R.id.content_main_empty_list_text);
        if (empty != null && empty.getVisibility() == View.VISIBLE) System.out.println("  " + empty.getText());
        System.out.println("-- drawer --");
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        shadowOf(getMainLooper()).idle();
        ViewGroup drawer = activity.findViewById(R.id.navigation_main_container);
        print(drawer);
        System.out.println("-- buttons --");
        for (int id : new int[]{R.id.main_fab_add_medicine, R.id.main_fab_scan_medicine, R.id.main_fab_save_medicine}) {
            FloatingActionButton fab = activity.findViewById(id);
            // Only buttons visible on the started screen are listed, by their resource entry name.
            if (fab.getVisibility() == View.VISIBLE) System.out.println("  [" + activity.getResources().getResourceEntryName(id) + "]");
        }
    }

    private static void texts(View view, StringBuilder out) {
        // A hidden view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append("  ");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // "> " marks text views that have a click listener.
            System.out.println("  " + (view.hasOnClickListeners() ? "> " : "") + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
