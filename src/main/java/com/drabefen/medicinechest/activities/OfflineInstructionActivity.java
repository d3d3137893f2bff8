/*
 * Looks up one instruction by the id in the intent and shows it under a toolbar with a back arrow.
 * The lookup runs on the main thread during onCreate. When nothing is found, the title and text
 * stay as the layout sets them.
 */
package com.drabefen.medicinechest.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.core.MedicineApp;
import app.medication.SharedDatabase;
import app.medication.TextPair;

import com.drabefen.medicinechest.R;

/**
 * Shows one instruction of the downloaded instruction database: its title in the toolbar and its
 * text below.
 */
public class OfflineInstructionActivity extends AppCompatActivity {
    public static final String KEY_INSTRUCTION_ID = "instruction_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MedicineApp.init(this);
        setContentView(R.layout.activity_offline_instruction);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // -1 is used when the extra is missing.
        int id = getIntent().getIntExtra(KEY_INSTRUCTION_ID, -1);
        // First is the title, second the text; null when no row has this id.
        TextPair instruction = SharedDatabase.fromPreferences(this).createInfo().getById(id);
        if (instruction != null) {
            // setTitle goes to the support action bar set above, so the instruction title appears
            // in the toolbar.
            setTitle(instruction.getFirst());
            TextView textView = (TextView) findViewById(R.id.content_offline_instruction_text);
            textView.setText(instruction.getSecond());
        }
    }
}
