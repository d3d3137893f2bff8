/*
 * Lets the user pick an online search engine and sends the submitted query to it in a browser.
 * onCreateView builds one radio button per engine, with the engine as its tag, checks the stored
 * selection and saves any later change back through the repository. On submit, the checked
 * button's engine supplies a URL template. The URL-encoded query is formatted into that template,
 * and the result is opened with an ACTION_VIEW intent.
 */
package app.instruction.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;

import androidx.fragment.app.Fragment;

import app.analytics.AppUtils;
import app.analytics.BiReporter;
import app.medication.OnlineDatabase;
import app.medication.SharedDatabase;

import com.drabefen.medicinechest.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class OnlineInstructionFragment extends Fragment implements SearchView.OnQueryTextListener {
    private RadioGroup radioGroup;
    private OnlineDatabase repository;

    public SharedDatabase getRepository() {
        return repository;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        long started = System.nanoTime();

        View view = inflater.inflate(R.layout.fragment_online_instruction_list, container, false);

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.content_online_instruction_list_list);
        // The cast requires fromPreferences to return an OnlineDatabase at this point.
        this.repository = (OnlineDatabase) SharedDatabase.fromPreferences(getActivity());

        this.radioGroup = new RadioGroup(getActivity());
        OnlineDatabase.SearchEngine current = this.repository.getSelected(getContext());
        OnlineDatabase.SearchEngine[] engines = this.repository.getEngines();

        for (OnlineDatabase.SearchEngine engine : engines) {
            RadioButton button = new RadioButton(getActivity());
            button.setText(engine.name);
            button.setTag(engine);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            int dimension = AppUtils.dpToPx(getContext(), R.dimen.text_margin);
            params.setMargins(dimension, dimension, dimension, dimension);
            button.setLayoutParams(params);
            button.setTextAppearance(getContext(), android.R.style.TextAppearance_Large);
            radioGroup.addView(button);
            // Engines are matched by reference, so only the instance that getSelected returns is
            // checked, and no button is checked when nothing matches.
            if (current == engine) {
                radioGroup.check(button.getId());
            }
        }

        // The listener is attached after the initial check, so restoring the saved engine does not
        // immediately write it back.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                View button = OnlineInstructionFragment.this.getView().findViewById(checkedId);
                OnlineInstructionFragment.this.repository.setSelected(getContext(), (OnlineDatabase.SearchEngine) button.getTag());
            }
        });

        layout.addView(radioGroup);

        BiReporter.sendTiming("fragment_online_instruction_list_create_view", started);
        return view;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        RadioButton current = (RadioButton) getView().findViewById(this.radioGroup.getCheckedRadioButtonId());
        OnlineDatabase.SearchEngine engine = (OnlineDatabase.SearchEngine) current.getTag();

        String uri;
        // Fall back to the default encoding if the engine's charset is not supported
        try{
            // engine.url must contain one format placeholder; a query "a b" is encoded to "a+b"
            // and substituted there.
            uri = String.format(engine.url, URLEncoder.encode(query, engine.encoding));
        }catch (UnsupportedEncodingException e){
            uri = String.format(engine.url, URLEncoder.encode(query));
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            BiReporter.sendErrorWithThrowable("online_instructions", "browser_not_found", e);
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Nothing is searched while typing; returning false leaves the SearchView's default
        // handling in place.
        return false;
    }
}
