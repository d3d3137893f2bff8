/*
 * Static entry points that prepare the feedback feature and push queued feedback through the
 * network client. setUpAndSync creates the PollStore and FeedbackStore for token_appName and the
 * PolliClient, then starts a sync. FeedbackActivity and syncFeedbacks reach those instances
 * through getExistingInstance, so setup must come first. Queued feedback is sent one item at a
 * time by syncNext, which moves on only from the client's success callback.
 */
package com.drabefen.polli;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Pair;

import com.drabefen.polli.network.PolliClient;
import com.drabefen.polli.storage.FeedbackPayload;
import com.drabefen.polli.storage.FeedbackStore;
import com.drabefen.polli.storage.PollStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public class FeedbackManager
{
    /**
     * Builds the intent without any setup; one of the setup paths must have run before it is
     * started, since FeedbackActivity reads FeedbackStore.getExistingInstance.
     */
    public static Intent createIntent(Context context, String feedbackActivityViewTitle, String feedbackSendButtonTitle)
    {
        Intent intent = new Intent(context, FeedbackActivity.class);
        intent.putExtra("extra_feedback_activity_view_title", feedbackActivityViewTitle);
        intent.putExtra("extra_feedback_send_button_title", feedbackSendButtonTitle);

        return intent;
    }
    private static void setUpAndSync(Context context, String token, String appName, String appVersion, String userId, int caCertResId)
    {
        // Both stores share the key token + "_" + appName, e.g. token "t1" and app "notes" give
        // "t1_notes".
        PollStore.getInstance(context, token + "_" + appName);
        FeedbackStore.getInstance(context, token + "_" + appName);
        // The client gets the language code of the default locale, e.g. "en".
        PolliClient.getInstance(token, appName, appVersion, userId, Locale.getDefault().getLanguage(),
                caCertResId, context, PollStore.getExistingInstance());
        syncFeedbacks(null, null);
    }

    public static void sendFeedback(Context context, String feedbackActivityViewTitle, String feedbackSendButtonTitle,
            String token, String appName, String appVersion, int caCertResId)
    {
        // The user id comes from UserIdProvider via the application context and is null if its
        // file could not be written or read.
        openFeedbackActivity(context, feedbackActivityViewTitle, feedbackSendButtonTitle, token, appName, appVersion,
                UserIdProvider.getUserId(context.getApplicationContext()), caCertResId);
    }

    public static void openFeedbackActivity(Context context, String feedbackActivityViewTitle, String feedbackSendButtonTitle,
            String token, String appName, String appVersion, String userId, int caCertResId)
    {
        Log.i("com.drabefen.polli", "[Manager] User decided to send feedback");

        setUpAndSync(context, token, appName, appVersion, userId, caCertResId);

        // Built as in createIntent and then started through a cast of context to Activity, so
        // context must be an Activity; the result returns to that activity's onActivityResult
        // under request code 17954.
        Intent intent = new Intent(context, FeedbackActivity.class);
        intent.putExtra("extra_feedback_activity_view_title", feedbackActivityViewTitle);
        intent.putExtra("extra_feedback_send_button_title", feedbackSendButtonTitle);
        ((Activity)context).startActivityForResult(intent, 17954);
    }

    public static void sendFeedbackWithCallback(Context context, String token, String appName,
                                                String appVersion, String userId, int caCertResId, Callback callback)
    {
        // Setup already starts a feedback sync before the chat sync is requested; the callback is
        // given only to syncChat.
        setUpAndSync(context, token, appName, appVersion, userId, caCertResId);

        PolliClient.getExistingInstance().syncChat(callback);
    }

    /**
     * Takes a snapshot of the pending list, so feedback saved after this call waits for a later
     * sync. With nothing pending the success callback runs at once; either callback may be null.
     */
    public static void syncFeedbacks(Callback successfulSyncCallback, Callback errorSyncCallback)
    {
        final ArrayList<Pair<String, FeedbackPayload>> pendingFeedbacks = FeedbackStore.getExistingInstance().getPendingFeedbacks();
        Log.i("com.drabefen.polli", String.format("[Manager] Found %s not sent feedbacks. Syncing them.", pendingFeedbacks.size()));
        final Iterator<Pair<String, FeedbackPayload>> iterator = pendingFeedbacks.iterator();
        syncNext(iterator, successfulSyncCallback, errorSyncCallback);
    }

    // Sends pending feedbacks one after another, deleting each once it was sent
    private static void syncNext(final Iterator<Pair<String, FeedbackPayload>> iterator,
                           final Callback successfulSyncCallback, final Callback errorSyncCallback)
    {
        // The success callback fires only after the last item has been sent and deleted.
        if(!iterator.hasNext()) {
            if(successfulSyncCallback != null) successfulSyncCallback.onDone();
            return;
        }

        final Pair<String, FeedbackPayload> entry = iterator.next();
        final JSONObject feedbackData = entry.second.data;
        // On failure the client gets the error callback and the chain stops there: the failed item
        // is not deleted, so it and later ones stay pending for the next sync.
        PolliClient.getExistingInstance().sendFeedback(feedbackData, false, new Callback() {
            @Override
            public void onDone() {
                // Deleting by the pair's key before recursing means a sent item is removed even if
                // a later one fails.
                FeedbackStore.getExistingInstance().deleteFeedback(entry.first);
                syncNext(iterator, successfulSyncCallback, errorSyncCallback);
            }
        }, errorSyncCallback);
    }
}
