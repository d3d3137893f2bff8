/*
 * Hosts one of two instruction fragments, chosen by whether the shared instruction database is
 * local. The toolbar's SearchView sends its queries straight to that fragment. onCreate builds the
 * toolbar, the fragment and that wiring. onStart then submits an incoming search term once through
 * the search box, so the fragment handles it the same way as a typed query.
 */
package com.drabefen.medicinechest.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.SearchView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.core.MedicineApp;
import app.instruction.ui.OfflineInstructionFragment;
import app.instruction.ui.OnlineInstructionFragment;
import app.medication.SharedDatabase;

import com.drabefen.medicinechest.R;

/**
 * Searches instructions in the chosen instruction database: the downloaded list when it is local,
 * otherwise a web search. The toolbar's search box is handled by the hosted fragment. An optional
 * "search_term" extra is searched for as soon as the screen is shown.
 */
public class InstructionListActivity extends AppCompatActivity {
    /**
     * This extra is removed after its first use, so coming back to the screen does not run the
     * search again.
     */
    public static final String KEY_SEARCH_TERM = "search_term";

    /**
     * Kept from onCreate so onStart can submit the initial query.
     */
    private SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MedicineApp.init(this);
        setContentView(R.layout.activity_instruction_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The search box takes the title's place.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        Fragment fragment;
        if (SharedDatabase.fromPreferences(this).isLocal()) {
            fragment = new OfflineInstructionFragment();
        } else {
            fragment = new OnlineInstructionFragment();
        }
        // A fragment restored after recreation is replaced by the new one.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_instruction_list_container, fragment, "instruction_fragment")
                .commit();

        searchView = (SearchView) findViewById(R.id.content_instruction_list_search);
        // Both fragment classes must implement OnQueryTextListener, or this cast throws
        // ClassCastException.
        searchView.setOnQueryTextListener((SearchView.OnQueryTextListener) fragment);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The fragment's view exists only from here on, and both fragments need it for a search.
        // The extra is removed so the search runs once.
        String searchTerm = getIntent().getStringExtra(KEY_SEARCH_TERM);
        if (searchTerm != null) {
            getIntent().removeExtra(KEY_SEARCH_TERM);
            // Passing true submits the query, so the fragment gets onQueryTextSubmit rather than
            // only a text change.
            searchView.setQuery(searchTerm, true);
        }
    }
}
