/*
 * Shows a chat-like conversation and lets the user add a message to it. onCreate takes the title
 * and send-button texts from the starting intent. It then adds, through addChatEntry, one bubble
 * per stored chat entry followed by one per still-pending feedback. onSendFeedback stores the
 * typed text as pending feedback, asks FeedbackManager to send what is pending and shows the new
 * bubble at once. FeedbackStore.getExistingInstance is used throughout, so a store must exist
 * before this screen opens, as FeedbackManager's setup ensures.
 */
package com.drabefen.polli;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.drabefen.polli.storage.ChatEntry;
import com.drabefen.polli.storage.FeedbackPayload;
import com.drabefen.polli.storage.FeedbackStore;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class FeedbackActivity extends Activity
{
    /**
     * Holds the bubbles; its direct parent is cast to ScrollView when scrolling, so a different
     * nesting fails with ClassCastException.
     */
    private RelativeLayout chatContainer;
    /**
     * Id of the newest bubble; bubbles get ids 1, 2, 3 in the order added, which lets each new one
     * find its predecessor as lastViewId - 1.
     */
    private int lastViewId = 0;

    private void addChatEntry(ChatEntry entry)
    {
        TextView tv = new TextView(this);
        // Pre-increment, so the first bubble gets id 1 and the counter keeps equal to the newest
        // bubble's id.
        tv.setId(++ lastViewId);
        tv.setText(entry.text);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        // Caps the bubble at 80% of the screen width in pixels, e.g. 864 px on a display 1080 px
        // wide.
        tv.setMaxWidth((int)(width * 0.8));

        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        if(entry.fromUser) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            tv.setBackground(ResourcesCompat.getDrawable(getResources(), DrawableIds.chat_entry_back_user, null));
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            tv.setBackground(ResourcesCompat.getDrawable(getResources(), DrawableIds.chat_entry_back_dev, null));
        }

        // Chain the new entry below the previous one, which no longer sticks to the bottom
        if(lastViewId > 1) {
            // Only from the second bubble on is there a predecessor with id lastViewId - 1 to look
            // up.
            RelativeLayout.LayoutParams previousParams = (RelativeLayout.LayoutParams)chatContainer.findViewById(lastViewId - 1).getLayoutParams();
            previousParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            layoutParams.addRule(RelativeLayout.BELOW, lastViewId - 1);
        }
        // The new bubble takes over the bottom anchor, so the newest entry is the one resting at
        // the container's bottom.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        int margin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                getResources().getDimension(DimenIds.margin_chat), getResources().getDisplayMetrics()));
        int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                getResources().getDimension(DimenIds.padding_chat), getResources().getDisplayMetrics()));
        // Vertical margins are half the horizontal ones, so two stacked bubbles end up one full
        // margin apart: with a margin of 16, 8 below one plus 8 above the next.
        layoutParams.setMargins(margin, margin / 2, margin, margin / 2);
        tv.setPadding(padding, padding, padding, padding);

        tv.setLayoutParams(layoutParams);
        tv.setTextColor(Color.BLACK);

        chatContainer.addView(tv);
        final ScrollView scrollView = (ScrollView) chatContainer.getParent();
        // Posting runs the scroll later on the UI thread's queue, after the new bubble has been
        // laid out, so fullScroll reaches it.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * History bubbles are added first and pending ones after them, so unsent messages appear at
     * the end of the conversation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_feedback);

        Log.i("com.drabefen.polli", "[FeedbackActivity] Created");

        Intent intent = getIntent();

        TextView textViewTitle = findViewById(ViewIds.feedbackTextViewTitle);
        textViewTitle.setText(intent.getStringExtra("extra_feedback_activity_view_title"));

        Button buttonSend = findViewById(ViewIds.feedbackButtonSend);
        buttonSend.setText(intent.getStringExtra("extra_feedback_send_button_title"));

        chatContainer = findViewById(ViewIds.feedbackChatContainer);

        ChatEntry chat[] = FeedbackStore.getExistingInstance().getChatEntries();
        for(ChatEntry entry : chat) {
            addChatEntry(entry);
        }
        for(Pair<String, FeedbackPayload> fb : FeedbackStore.getExistingInstance().getPendingFeedbacks()) {
            try {
                // Pending payloads keep the message under "Text", the key onSendFeedback writes;
                // an entry without it is skipped after its stack trace is printed, and each shown
                // pending entry counts as from the user.
                addChatEntry(new ChatEntry(fb.second.data.getString("Text"), true));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Keeps the soft keyboard hidden when the screen opens, although the screen has a text
        // field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Ignores the View it is given. Blank or whitespace-only input is dropped; otherwise the text
     * is saved before the sync starts, so syncFeedbacks finds it among the pending items.
     */
    @SuppressWarnings({"UnusedParameters", "SameReturnValue", "unused"})
    public void onSendFeedback(View view) throws JSONException
    {
        EditText editText = findViewById(ViewIds.feedbackEditTextFeedback);
        String text = editText.getText().toString().trim();

        if(!"".equals(text)) {
            JSONObject feedback = new JSONObject();
            feedback.put("Text", text);
            feedback.put("FromUser", true);
            FeedbackStore.getExistingInstance().saveFeedback(feedback);

            // With null callbacks the outcome is not reported here, and the bubble below is shown
            // whether or not sending works.
            FeedbackManager.syncFeedbacks(null, null);

            addChatEntry(new ChatEntry(text, true));
            editText.setText("");
        }
    }
}
