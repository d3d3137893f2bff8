/*
 * Shows the current kit's prescriptions and opens PrescriptionActivity for one of them or for a
 * new one. loadPrescriptions rereads the current kit and its prescriptions and replaces the
 * adapter. It runs in onCreate and after every RESULT_OK from PrescriptionActivity. kit is shared
 * between loading and opening, so a prescription always opens with the kit the list was loaded
 * from.
 */
package com.drabefen.medicinechest.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.core.MedicineApp;
import app.medication.Medication;
import app.medication.Package;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.drabefen.medicinechest.R;

/**
 * Lists the prescriptions of the current kit. A row opens it in PrescriptionActivity, the button
 * creates a new one; the list is reloaded whenever PrescriptionActivity saves or deletes.
 */
public class PrescriptionListActivity extends AppCompatActivity {
    /**
     * Lets onActivityResult tell PrescriptionActivity's answers apart from other results.
     */
    private static final int REQUEST_PRESCRIPTION = 1;

    private ListView listView;
    /**
     * Set by loadPrescriptions and read by openPrescription, so a load must happen first, as
     * onCreate ensures.
     */
    private Medication kit;

    private void loadPrescriptions() {
        kit = MedicineApp.getCurrentKit();
        Package[] prescriptions = MedicineApp.getNoteTable().getAll(kit);
        // Each row shows its Package's toString. A fresh adapter is set on each load rather than
        // the old one being updated.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, prescriptions));
    }

    private void openPrescription(Package prescription) {
        Intent intent = new Intent(this, PrescriptionActivity.class);
        // Without a prescription id PrescriptionActivity creates a new one.
        if (prescription != null) {
            intent.putExtra(PrescriptionActivity.KEY_PRESCRIPTION_ID, prescription.getId());
        }
        // The kit id is always passed, for a new prescription as well as an existing one.
        intent.putExtra(PrescriptionActivity.KEY_KIT_ID, kit.getId());
        startActivityForResult(intent, REQUEST_PRESCRIPTION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // PrescriptionActivity answers RESULT_OK after a save (the id) or a delete (-1).
        if (requestCode == REQUEST_PRESCRIPTION) {
            if (resultCode == RESULT_OK) {
                // A cancelled result skips the reload.
                loadPrescriptions();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MedicineApp.init(this);
        setContentView(R.layout.activity_prescription_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab_prescription_list_add);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPrescription(null);
            }
        });

        listView = (ListView) findViewById(R.id.content_prescription_list);
        // The empty view shows in place of the list while the kit has no prescriptions.
        listView.setEmptyView(findViewById(R.id.content_prescription_list_empty_text));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openPrescription((Package) parent.getItemAtPosition(position));
            }
        });
        // Comes last because it needs listView to be assigned already.
        loadPrescriptions();
    }
}
