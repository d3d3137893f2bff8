/*
 * Renders a poll from JSON passed in the intent and sends the answers. onCreate parses the extra
 * "extra_poll_activity_json" and calls buildForm only when FormatVersion is 0. buildForm adds a
 * title, one input per option in the order given by OptionOrderComparator, and a submit button.
 * The button collects answers keyed by option name through submitResults, which hands them to
 * PolliClient.getExistingInstance, so a client must already exist, and then closes the screen.
 */
package com.drabefen.polli;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabefen.polli.network.PolliClient;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PollActivity extends Activity
{
    /**
     * Throws JSONException if Title, Options, Submit or an option's Type is absent, or a text or
     * bool option lacks Text; views added before that point stay on screen and onCreate logs the
     * error.
     */
    private void buildForm(JSONObject json) throws JSONException
    {
        LinearLayout layout = findViewById(ViewIds.poll_linear_layout);

        TextView title = new TextView(this);

        title.setText( json.getString("Title") );
        title.setTextSize(20);
        layout.addView(title);

        // Maps each input view to its option name; only text and bool options get an entry, so
        // other types are absent from the results.
        final Map<View, String> answers = new HashMap<>();

        JSONObject jOptions = json.getJSONObject("Options");
        // Sorted by ascending "Order" (0 when missing), then by name, so every option keeps its own
        // key.
        TreeMap<String, JSONObject> options = new TreeMap<>(new OptionOrderComparator(jOptions));

        {
            // Each put runs the comparator against jOptions; with Orders a=2 and b=1 and c unset,
            // the keys come out as c (0), b, a.
            Iterator<String> iter = jOptions.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                options.put(key, jOptions.getJSONObject(key));
            }
        }

        for(String name : options.keySet()) {
            JSONObject option = options.get(name);

            // Type "text" yields a label plus an EditText, and "bool" yields a CheckBox labelled
            // with Text; any other Type is logged and gets no input.
            switch (option.getString("Type")) {
                case "text":
                    TextView label = new TextView(this);
                    label.setText(option.getString("Text"));
                    layout.addView(label);

                    EditText value = new EditText(this);
                    layout.addView(value);

                    answers.put(value, name);
                    break;
                case "bool":
                    CheckBox checkbox = new CheckBox(this);
                    checkbox.setText(option.getString("Text"));
                    layout.addView(checkbox);

                    answers.put(checkbox, name);
                    break;
                default:
                    Log.e("com.drabefen.polli", "[PollActivity] Found incorrect option type: " + option.getString("Type"));
            }
        }

        Button submit = new Button(this);
        submit.setText(json.getString("Submit"));
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Results are sent before the screen closes; the caller receives RESULT_CANCELED
                // with an empty intent.
                submitResults(answers);
                Intent intent = new Intent();
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            }
        });
        layout.addView(submit);
    }

    /**
     * Adds one JSON field per input under its option name: the EditText's current text or the
     * CheckBox's checked state. If a put fails, whatever was collected so far is still sent.
     */
    private void submitResults(Map<View, String> answers)
    {
        JSONObject results = new JSONObject();
        try {
            for(Map.Entry<View, String> answer : answers.entrySet()) {
                if(answer.getKey() instanceof EditText) {
                    results.put(answer.getValue(), ((EditText)answer.getKey()).getText());
                } else if(answer.getKey() instanceof CheckBox) {
                    results.put(answer.getValue(), ((CheckBox)answer.getKey()).isChecked());
                }
            }
        } catch (JSONException e) {
            Log.e("com.drabefen.polli", "[PollActivity] Can't create jobject with results: " + e.getMessage());
            e.printStackTrace();
        }

        // Sent even when every field was left empty.
        PolliClient.getExistingInstance().sendPollResults(results);
    }

    /**
     * A FormatVersion other than 0 is logged and leaves the layout without a form; malformed JSON
     * or an absent FormatVersion is caught and logged here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_poll);

        Log.i("com.drabefen.polli", "[PollActivity] Created");

        Intent intent = getIntent();
        String json = intent.getStringExtra("extra_poll_activity_json");
        try {
            JSONObject object = new JSONObject(json);

            int formatVersion = object.getInt("FormatVersion");
            if(formatVersion != 0) {
                Log.e("com.drabefen.polli", "[PollActivity] Unexpected format version: " + formatVersion);
            } else {
                buildForm(object);
            }
        } catch (JSONException e) {
            Log.e("com.drabefen.polli", "[PollActivity] Json parse error: " + e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Orders option names by their Order value, read with optInt so an absent or non-numeric Order
     * counts as 0, and by name on ties.
     */
    private class OptionOrderComparator implements Comparator<String> {

        private JSONObject options;

        private OptionOrderComparator(JSONObject options) {
            this.options = options;
        }

        @Override
        public int compare(String s1, String s2) {
            try {
                int order1 = options.getJSONObject(s1).optInt("Order");
                int order2 = options.getJSONObject(s2).optInt("Order");
                // E.g. Order 1 against 3 gives -2, so the first sorts earlier; equal Orders fall
                // back to String.compareTo, putting "a" before "b".
                return order1 != order2 ? order1 - order2 : s1.compareTo(s2);
            } catch (JSONException e) {
                Log.e("com.drabefen.polli", "[PollActivity] Can't sort options: " + e.getMessage());
                e.printStackTrace();
                return 0;
            }
        }
    }

}
