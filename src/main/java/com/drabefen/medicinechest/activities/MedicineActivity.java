/*
 * Hosts the medicine editing fragment in a scroll view and picks how to create it from the
 * launching intent: from a scanned barcode, from recognized fields, from an existing medicine, or
 * empty for a given source. The fragment is added only when the fragment manager holds none under
 * the "medicine_fragment" tag. onResume fetches it again as a Refreshable for the save button.
 * Deleting, saving or moving the medicine closes the screen through back navigation, and the
 * scroll position is kept across pause and resume.
 */
package com.drabefen.medicinechest.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;

import app.core.MedicineApp;
import app.analytics.BiReporter;
import app.medication.Medicine;
import app.recognition.PatternVoter;
import app.instruction.ui.MedicineFragment;
import app.instruction.ui.Refreshable;
import app.instruction.ui.MedicineFragmentContainer;

import com.google.android.gms.vision.barcode.Barcode;
import com.drabefen.medicinechest.R;

public class MedicineActivity extends AppCompatActivity implements MedicineFragmentContainer {

    private NestedScrollView scrollView;
    /**
     * Saved in onPause and reapplied in onResume.
     */
    private int scrollPosition;

    /**
     * Null until the first onResume has run.
     */
    private Refreshable medicineFragment;

    /**
     * Returns null for a negative id without touching any store.
     */
    private Medicine findMedicine(int source, int medicineId, int kitId) {
        if (medicineId < 0) {
            return null;
        }

        // Source 1 reads from the shopping list, any other source from the medicines
        return (source != 1 ? MedicineApp.getIntakeTable().medicines : MedicineApp.getIntakeTable().shoppingList)
                .getOne(MedicineApp.getKitRepository().getById(kitId), medicineId);
    }

    private void setupDebugTools() {

    }

    @Override
    public void onMedicineDeleted() {
        onBackPressed();
    }

    @Override
    public void onMedicineCloned() {

    }

    @Override
    public void onMedicineSaved(Integer source, Integer itemId) {
        onBackPressed();
    }

    @Override
    public void onMedicineMoved() {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final long startedAt = System.nanoTime();

        MedicineApp.init(this);

        setContentView(R.layout.activity_medicine);

        final Toolbar toolbar = findViewById(R.id.activity_medicine_toolbar);
        setSupportActionBar(toolbar);

        this.scrollView = findViewById(R.id.content_medicine_scroll_view);

        if (MedicineApp.getBilling().isDebug()) {
            setupDebugTools();
        }

        final FragmentManager fragmentManager = getSupportFragmentManager();

        // After recreation the fragment manager has already restored the fragment, so adding it
        // again would stack a second one.
        if (fragmentManager.findFragmentByTag("medicine_fragment") == null) {
            final androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            MedicineFragment fragment = null;
            Intent intent = getIntent();

            int source = intent.getIntExtra("source", 0);
            int kitId = intent.getIntExtra("kit_id", -1);

            // Extras are checked in this order: barcode, then items, then medicine id. The first
            // one present decides.
            if (intent.hasExtra("Barcode")) {
                final Barcode barcode = intent.getParcelableExtra("Barcode");
                fragment = MedicineFragment.newInstanceForBarcode(source, barcode);
            } else if (intent.hasExtra("Items")) {
                final PatternVoter[] items = (PatternVoter[]) intent.getSerializableExtra("Items");
                fragment = MedicineFragment.newInstanceForFields(source, items);
            } else {
                int medicineId = intent.getIntExtra("medicine_id", -1);
                Medicine existingMedicine = findMedicine(source, medicineId, kitId);

                // If the id does not resolve to a medicine, fragment stays null, the empty
                // fragment for the source is used, and the title is left unchanged.
                if (existingMedicine != null) {
                    fragment = MedicineFragment.newInstanceForMedicine(source, medicineId, kitId);
                    setTitle(existingMedicine.getName());
                }
            }

            if (fragment == null) {
                fragment = MedicineFragment.newInstanceForSource(source);
            }

            fragmentTransaction.add(R.id.content_medicine_scroll_view, fragment, "medicine_fragment");
            fragmentTransaction.commit();
        }

        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        BiReporter.sendTiming("activity_medicine_activity_create", startedAt);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        this.scrollPosition = this.scrollView.getScrollY();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        final long startTime = System.nanoTime();
        // Looked up on each resume rather than kept from onCreate, which adds nothing after
        // recreation.
        this.medicineFragment = (Refreshable) getSupportFragmentManager().findFragmentByTag("medicine_fragment");

        this.scrollView.scrollTo(0, this.scrollPosition);

        BiReporter.sendTiming("activity_medicine_activity_resume", startTime);
    }

    /**
     * Relies on onResume having set medicineFragment.
     */
    public void onSaveButtonClick(View source) {
        this.medicineFragment.refresh();
    }
}
