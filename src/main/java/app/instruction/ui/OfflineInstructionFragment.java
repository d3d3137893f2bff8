/*
 * Shows a searchable list of offline instructions and opens one when tapped. The list adapter is
 * built from the database on a background AsyncTask, so onCreateView returns before the list is
 * filled. Search text typed in the meantime is parked in the ListView's tag by applyFilter and
 * replayed once the adapter arrives. The repository field is also assigned on that background
 * thread, so getRepository returns null until that work has run.
 */
package app.instruction.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.fragment.app.Fragment;

import app.analytics.BiReporter;
import app.medication.NumberedLabel;
import app.medication.SharedDatabase;
import app.ui.adapter.SearchableListAdapter;

import com.drabefen.medicinechest.R;
import com.drabefen.medicinechest.activities.OfflineInstructionActivity;

public class OfflineInstructionFragment extends Fragment implements SearchView.OnQueryTextListener {

    /**
     * Holds the adapter once loading finishes, and until then its tag holds the pending filter.
     */
    private ListView listView;

    private SharedDatabase repository;

    private void loadInstructionList() {

        final long started = System.nanoTime();

        // Read on the UI thread before the task starts, so the background code does not call back
        // into the fragment for it.
        final Context context = getContext();

        new AsyncTask<Void, Void, SearchableListAdapter>() {
            @Override
            protected SearchableListAdapter doInBackground(Void... voids) {
                OfflineInstructionFragment.this.repository = SharedDatabase.fromPreferences(context);
                NumberedLabel[] labels = OfflineInstructionFragment.this.repository.createInfo().getAllIds();
                return new SearchableListAdapter(context, R.layout.item_medicine, labels);
            }

            @Override
            protected void onPostExecute(SearchableListAdapter adapter) {
                OfflineInstructionFragment.this.listView.setAdapter(adapter);
                // Apply a filter that was requested before the adapter was ready
                if (OfflineInstructionFragment.this.listView.getTag() != null) {
                    OfflineInstructionFragment.this.applyFilter(
                            (String) OfflineInstructionFragment.this.listView.getTag());
                    OfflineInstructionFragment.this.listView.setTag(null);
                }
                BiReporter.sendTiming("activity_offline_instruction_list_populate_list_async", started);
            }
        }.execute();
        // Recorded as soon as execute returns, so this timing covers only scheduling the task, not
        // the database load that onPostExecute reports.
        BiReporter.sendTiming("activity_offline_instruction_list_populate_list_sync", started);
    }

    /**
     * Only the latest constraint survives: each call made before the adapter exists overwrites the
     * tag, so typing "a" and then "ab" replays just "ab".
     */
    private void applyFilter(String constraint) {
        SearchableListAdapter adapter = (SearchableListAdapter) listView.getAdapter();
        if (adapter == null) {
            listView.setTag(constraint);
        } else {
            adapter.getFilter().filter(constraint);
        }
    }

    public SharedDatabase getRepository() {
        return repository;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        long started = System.nanoTime();
        View content = inflater.inflate(R.layout.fragment_offline_instruction_list, container, false);
        this.listView = (ListView) content.findViewById(R.id.content_offline_instruction_list_list);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items are the NumberedLabel objects given to the adapter, and the label's id
                // becomes the extra that the instruction screen is opened with.
                NumberedLabel label = (NumberedLabel) parent.getItemAtPosition(position);
                Intent intent = new Intent(getActivity(), OfflineInstructionActivity.class);
                intent.putExtra("instruction_id", label.getId());
                startActivity(intent);
            }
        });
        loadInstructionList();
        BiReporter.sendTiming("fragment_offline_instruction_list_create_view", started);
        return content;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        applyFilter(query);
        // Returning true marks the query as handled, so the SearchView performs no default action
        // of its own.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        applyFilter(newText);
        return true;
    }
}
