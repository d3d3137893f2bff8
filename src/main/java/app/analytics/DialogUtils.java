/*
 * Builds the app's dialogs, snackbars and notifications, and hands user choices back through
 * Callback objects so callers never touch the views. Input dialogs (multi-choice, single-choice,
 * list, text, integer, decimal, date and time) keep their widgets in final locals or one-element
 * arrays that button or row listeners read when pressed; none of them calls back on Cancel. The
 * sync account helpers are used in order: startSyncAccountPicker launches the chooser,
 * saveSyncAccount stores the account from its result Intent, and getSyncUserAccount reads that
 * stored name back. Sync errors and conflicts are mapped from exception types to string resources
 * and shown either as snackbars or as notifications posted through notifySafely. The feedback
 * prompt keeps its progress in one shared-preference string, and its buttons lead to rateApp or
 * sendFeedback.
 */
package app.analytics;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.app.NotificationCompat;

import com.android.volley.ServerError;
import drabefen.core.util.Callback;
import sync.model.KeyGroup;
import sync.error.SyncRootAccessException;
import sync.error.InvalidSubscriptionException;
import sync.error.SyncRootNotFoundException;
import app.core.MedicineApp;
import app.medication.Medication;
import app.medication.MedicineDatabase;
import app.recognition.PatternVoter;

import com.google.android.gms.common.AccountPicker;
import com.google.android.material.snackbar.Snackbar;
import com.drabefen.medicinechest.R;
import com.drabefen.medicinechest.activities.ConflictsActivity;
import com.drabefen.medicinechest.activities.KitActivity;
import com.drabefen.medicinechest.activities.OcrActivity;
import com.drabefen.medicinechest.activities.PurchaseActivity;
import com.drabefen.medicinechest.activities.preferences.MedicineDatabaseActivity;
import com.drabefen.medicinechest.notifications.NotificationChannelType;
import com.drabefen.medicinechest.scanner.BarcodeCaptureActivity;
import com.drabefen.polli.FeedbackManager;

import rx.functions.Func1;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

/**
 * Holder of static helpers only; state outlives a call only through default shared preferences and
 * the objects reached via MedicineApp.
 */
public class DialogUtils {
    
    /**
     * Shows a scrollable list with one CheckBox per item, labelled by formatter and tagged with
     * the item itself. On OK it passes the tags of the ticked boxes, in the collection's iteration
     * order, to callback. An empty collection still shows the title, and OK then yields an empty
     * list.
     */
    public static void showMultiChoiceDialog(final Context context, int messageId, Collection<Object> items, final Func1<Object, String> formatter, final Callback<Collection<Object>> callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final ScrollView view = new ScrollView(context);
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        
        TextView titleView = new TextView(context);
        // setTextAppearance(int) exists only from API 23, so older devices need the deprecated
        // overload that also takes a Context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            titleView.setTextAppearance(R.style.TextAppearance_AppCompat_Title);
        } else {
            titleView.setTextAppearance(context, R.style.TextAppearance_AppCompat_Title);
        }
        titleView.setText(messageId);
        // The padding is half of the pixel size that AppUtils.dpToPx returns for the vertical
        // activity margin, and it is applied on all four sides of the title.
        int margin = AppUtils.dpToPx(context, R.dimen.activity_vertical_margin) / 2;
        titleView.setPadding(margin, margin, margin, margin);
        layout.addView(titleView);
        
        for (Object item : items) {
            CheckBox checkBox = new CheckBox(context);
            checkBox.setText(formatter.call(item));
            // Storing the item as the tag lets the OK handler return the original object rather
            // than its label, so items with identical labels stay distinct.
            checkBox.setTag(item);
            layout.addView(checkBox);
        }
        view.addView(layout);
        builder.setView(view);
        
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ArrayList<Object> collection = new ArrayList<>();
                for (int i = 0; i < layout.getChildCount(); i++) {
                    // The first child is the title TextView, so the instanceof check skips it and
                    // only checkboxes are read.
                    if (layout.getChildAt(i) instanceof CheckBox) {
                        CheckBox checkBox = (CheckBox) layout.getChildAt(i);
                        if (checkBox.isChecked()) {
                            collection.add(checkBox.getTag());
                        }
                    }
                }
                callback.onResult(collection);
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.show();
    }
    
    /**
     * Opens a time picker preset to the time of date, or to now when date is null. On set it
     * returns a Date in which only the hour and minute are replaced, so the day, seconds and
     * milliseconds of the start value are kept. For example, a start of 09:30:45 picked to 14:05
     * yields 14:05:45 on the same day.
     */
    public static void showTimePicker(Date date, final Activity context, final Callback<Date> callback) {
        final Calendar calendar = Calendar.getInstance();
        if (date != null) {
            calendar.setTime(date);
        }
        // The picker switches between 12- and 24-hour layout following the device's system time
        // format setting.
        new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                callback.onResult(calendar.getTime());
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(context)).show();
    }
    
    /**
     * Takes the result Intent of the picker started by startSyncAccountPicker, reads the chosen
     * account name from KEY_ACCOUNT_NAME, and stores it under the sync account key that
     * getSyncUserAccount reads.
     */
    public static void saveSyncAccount(Activity context, Intent data) {
        String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(context.getString(R.string.key_preferences_sync_user_account), accountName)
            .apply();
        // Runs after apply, which updates the in-memory preferences at once, so any preference
        // read made after this point already sees the new account name.
        MedicineApp.resetSyncManager();
    }
    /**
     * Starts the platform account chooser, limited to the "com.google" account type and with
     * alwaysPromptForAccount false. The chosen account comes back in the activity's
     * onActivityResult under code and should be passed on to saveSyncAccount.
     */
    public static void startSyncAccountPicker(Activity context, int code) {
        context.startActivityForResult(AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, context.getString(R.string.message_sync_select_sync_account), null, null, null), code);
    }

    /**
     * Offers the file at filePath to other apps as text/csv through the system chooser. The URI
     * comes from AppUtils.getUriForFile, and the read-grant flag lets the receiving app open that
     * URI.
     */
    public static void shareCsvFile(Context ctx, String filePath) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        Uri uri = AppUtils.getUriForFile(ctx, filePath);
        sendIntent.setType("text/csv");
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ctx.startActivity(Intent.createChooser(sendIntent, ""));
    }
    
    /**
     * Asks whether to open the purchase screen. Only Yes starts PurchaseActivity; No just closes
     * the dialog.
     */
    public static void showPurchaseRequiredDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.message_in_app_product_is_not_owned)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(context, PurchaseActivity.class);
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.dialog_no, null)
                .create()
                .show();
    }
    
    /**
     * Decides whether to show the rate-or-feedback prompt. Every path that does not show the
     * dialog calls callback once, and once the dialog is shown, each of its three buttons calls
     * back once after updating the preference.
     */
    public static void askForFeedback(final Context context, final Callback<Void> callback) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String key = context.getString(R.string.key_cache_ask_for_feedback);
        // The stored value is in one of three states: absent when the prompt has never been
        // considered, the literal "done" once the user has answered, or the epoch-millisecond time
        // from which the five-day wait is measured.
        String value = prefs.getString(key, null);
        if ("done".equals(value)) {
            callback.onResult(null);
        } else if (value == null) {
            // The first call only starts the clock and shows no dialog, so the earliest prompt can
            // come five days after it.
            prefs.edit().putString(key, String.valueOf(new Date().getTime())).apply();
            callback.onResult(null);
        } else {
            long timestamp = Long.parseLong(value);
            // The product is 432,000,000, well inside int range. It is compared against the
            // elapsed milliseconds as a long.
            final long fiveDaysMillis = 5 * 24 * 60 * 60 * 1000;
            if (new Date().getTime() - timestamp < fiveDaysMillis) {
                callback.onResult(null);
            } else {
                // Sums the dosage entries of every kit returned by the kit repository. For
                // example, three kits with 2, 0 and 4 entries give 6, which reaches the threshold
                // of 5.
                Medication[] kits = MedicineApp.getKitRepository().getAll();
                int intakes = 0;
                for (Medication kit : kits) {
                    intakes += MedicineApp.getDosageTable().getAll(kit).size();
                }
                // Needs at least 5 recorded intakes, summed over all kits.
                int threshold = 5;
                if (intakes < threshold) {
                    callback.onResult(null);
                } else {
                    new AlertDialog.Builder(context)
                            .setMessage(R.string.message_ask_for_feedback)
                            .setPositiveButton(R.string.message_ask_for_feedback_good, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Both answer buttons store "done" so the prompt never comes
                                    // back. The positive one opens the store page through rateApp
                                    // and the negative one opens the feedback form through
                                    // sendFeedback, each tagged "usage dialog".
                                    rateApp(context, "usage dialog");
                                    prefs.edit().putString(key, "done").apply();
                                    callback.onResult(null);
                                }
                            })
                            .setNegativeButton(R.string.message_ask_for_feedback_bad, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    sendFeedback(context, "usage dialog");
                                    prefs.edit().putString(key, "done").apply();
                                    callback.onResult(null);
                                }
                            })
                            .setNeutralButton(R.string.dialog_later, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Later stores the current time, which restarts the five-day
                                    // wait instead of prompting on the next call.
                                    prefs.edit().putString(key, String.valueOf(new Date().getTime())).apply();
                                    callback.onResult(null);
                                }
                            })
                            .create()
                            .show();
                }
            }
        }
    }

    /**
     * Returns whether the sync manager for kitRoot reports unresolved conflicts. Only when it
     * returns true does it also show a long snackbar whose action opens ConflictsActivity.
     */
    public static boolean showConflictsWarning(View view, final Context context, final String kitRoot) {
        boolean forbidden = MedicineApp.getSyncManager(kitRoot).hasConflicts();
        if (forbidden) {
            Snackbar snackbar = Snackbar.make(view, R.string.message_sync_no_sync_with_conflict, Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.message_sync_resolve_conflicts_button, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ConflictsActivity.class);
                    context.startActivity(intent);
                }
            });
            snackbar.show();
        }
        return forbidden;
    }
    
    /**
     * Records a "feedback" conversion tagged with source, then opens the FeedbackManager form with
     * the localized title and send-button text and the version name taken from BiReporter.
     */
    public static void sendFeedback(Context context, String source) {
        BiReporter.sendConversion("feedback", source);
        FeedbackManager.sendFeedback(
                context,
                context.getString(R.string.feedback_title),
                context.getString(R.string.feedback_send_button),
                "YOUR_ACCOUNT_ID", "YOUR_APP_ID", String.valueOf(BiReporter.appVersionName), -1
        );
    }
    
    /**
     * Returns the Intent for the scanner that suits the current medicine database. It returns null
     * after showing a dialog when the scanner cannot be used, so callers must check for null
     * before starting the Intent.
     */
    public static Intent createScannerIntent(final Context context) {
        // Without an owned purchase, the purchase dialog is shown instead of any scanner.
        if (!MedicineApp.getBilling().isOwned()) {
            showPurchaseRequiredDialog(context);
            return null;
        }
        // A value of -1 means no problem was found; any other value is the string resource to show
        // in the dialog.
        int messageId = -1;
        // The international database selects the not-supported message outright. For any other
        // database, a negative "v2" version from the medicine table selects the not-installed
        // message.
        if (MedicineDatabase.loadCurrent(context) == MedicineDatabase.international) {
            messageId = R.string.message_scanner_not_supported_db;
        } else if (MedicineApp.getMedicineTable().getVersion(MedicineDatabase.loadCurrent(context).getId(), "v2", true) < 0) {
            messageId = R.string.message_scanner_not_installed_db;
        }
        if (messageId >= 0) {
            // Both problem messages end in the same Yes/No dialog, where Yes opens
            // MedicineDatabaseActivity.
            new AlertDialog.Builder(context)
                    .setMessage(messageId)
                    .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(context, MedicineDatabaseActivity.class);
                            context.startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.dialog_no, null)
                    .create()
                    .show();
            return null;
        } else {
            Intent intent;
            // The Ukraine database uses text recognition instead of barcodes. OcrActivity receives
            // one PatternVoter under "Items", and its regular expression captures a "UA/" prefix
            // followed by three slash-separated digit runs.
            if (MedicineDatabase.loadCurrent(context) == MedicineDatabase.ukraine) {
                intent = new Intent(context, OcrActivity.class);
                intent.putExtra(
                        "Items",
                        new PatternVoter[]{
                                new PatternVoter(
                                        "Номер Реєстраційного посвідчення",
                                        7,
                                        ".*(UA/\\d*/\\d*/\\d*).*"
                                )
                        }
                );
            } else {
                // Every other database uses the barcode scanner, with autofocus on and the flash
                // off.
                intent = new Intent(context, BarcodeCaptureActivity.class);
                intent.putExtra("AutoFocus", true);
                intent.putExtra("UseFlash", false);
            }
            return intent;
        }
    }
    /**
     * Returns the account name stored by saveSyncAccount, or null while none has been chosen.
     */
    public static String getSyncUserAccount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.key_preferences_sync_user_account), null);
    }
    /**
     * Shows text with a single Close button. The listener is empty because an AlertDialog
     * dismisses itself when one of its buttons is pressed.
     */
    public static void showMessageDialog(Context context, String text) {
        new AlertDialog.Builder(context)
            .setMessage(text)
            .setNeutralButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).create().show();
    }
    
    /**
     * Posts an error notification for the sync failures it recognises and returns silently for any
     * other throwable. The type checks are separate ifs rather than else-ifs, so the last branch
     * that sets message decides the text.
     */
    public static void showSyncErrorNotification(Context context, Throwable throwable) {
        String message = null;
        if (throwable instanceof SyncRootNotFoundException) {
            SyncRootNotFoundException error = (SyncRootNotFoundException) throwable;
            Medication kit = MedicineApp.getKitRepository().getBySyncRoot(error.rootName);
            // A kit that cannot be found for the root still produces the message, with an empty
            // name in it.
            message = context.getString(R.string.message_sync_kit_not_found, kit == null ? "" : kit.getName());
        }
        if (throwable instanceof SyncRootAccessException) {
            SyncRootAccessException error = (SyncRootAccessException) throwable;
            message = context.getString(R.string.message_sync_kit_is_forbidden, MedicineApp.getKitRepository().getBySyncRoot(error.rootName).getName());
        }
        if (throwable instanceof InvalidSubscriptionException) {
            InvalidSubscriptionException error = (InvalidSubscriptionException) throwable;
            // The owner of the subscription group gets the owner message, and any other account,
            // including a case where no group is returned, gets the user message naming the kit.
            // If the lookup throws, the exception is reported, and with no message set no
            // notification is posted.
            String userAccount = getSyncUserAccount(context);
            try {
                KeyGroup subscriptionGroup = MedicineApp.getSyncManager(userAccount).getUsers(error.rootName);
                if (subscriptionGroup != null && subscriptionGroup.owner.equals(userAccount)) {
                    message = context.getString(R.string.message_sync_kit_owner_invalid_subscription_owner);
                } else {
                    String kitName = MedicineApp.getKitRepository().getBySyncRoot(error.rootName).getName();
                    message = context.getString(R.string.message_sync_kit_owner_invalid_subscription_user, kitName);
                }
            } catch (Exception suppressed) {
                BiReporter.sendErrorWithThrowable("sync", "user_notification", suppressed);
            }
        }
        if (throwable instanceof ServerError) {
            ServerError httpException = (ServerError) throwable;
            // Only an HTTP 413 response, the standard payload-too-large status, gets a message.
            // Other server errors and a missing networkResponse lead to no notification.
            if (httpException.networkResponse != null && httpException.networkResponse.statusCode == 413) {
                message = context.getString(R.string.message_sync_too_large_objects);
            }
        }

        if (message == null) {
            return;
        }

        Intent notificationIntent = new Intent(context, KitActivity.class);
        // FLAG_ONE_SHOT makes the pending intent usable once; tapping the notification opens
        // KitActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message);

        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_medicine);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Because the id is fixed at 7, a newer sync error notification replaces the previous one
        // instead of stacking. It also stays separate from the conflict notification, which uses
        // id 6.
        int notificationRef = 7;
        NotificationCompat.Builder mBuilder = NotificationChannels.createNotificationBuilder(context, NotificationChannelType.Error);
        // The message is used as both title and text, and the big-text style shows all of it when
        // the notification is expanded.
        mBuilder.setContentTitle(message);
        mBuilder.setContentText(message);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setSmallIcon(R.drawable.ic_sync_white_24dp);
        mBuilder.setLargeIcon(bm);
        mBuilder.setAutoCancel(true);
        mBuilder.setStyle(bigTextStyle);
        notifySafely(nm, notificationRef, mBuilder.build());
    }
    /**
     * Snackbar counterpart of showSyncErrorNotification. Every path shows exactly one indefinite
     * snackbar and then returns. Any unrecognised throwable, including null and server errors
     * other than 413, falls through to the generic operation-failed text. showDetailedInformation
     * only adds an action that opens KitActivity, and only for the three kit-related cases.
     */
    public static void showSyncErrorSnackbar(View view, final Context context, Throwable throwable, boolean showDetailedInformation) {
        String message = null;
        if (throwable instanceof SyncRootNotFoundException) {
            SyncRootNotFoundException error = (SyncRootNotFoundException) throwable;
            Medication kit = MedicineApp.getKitRepository().getBySyncRoot(error.rootName);
            Snackbar snackbar = Snackbar.make(view, context.getString(R.string.message_sync_kit_not_found, kit == null ? "" : kit.getName()), Snackbar.LENGTH_INDEFINITE);
            TextView messageTextView = snackbar.getView().findViewById(R.id.snackbar_text);
            // The snackbar text view is looked up through the library's snackbar_text id and
            // allowed up to five lines, so longer kit messages wrap instead of being cut.
            messageTextView.setMaxLines(5);
            
            if (showDetailedInformation) {
                snackbar.setAction(R.string.message_sync_open_kit_button, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, KitActivity.class);
                        context.startActivity(intent);
                    }
                });
            }
            snackbar.show();
            return;
        }
        if (throwable instanceof SyncRootAccessException) {
            SyncRootAccessException error = (SyncRootAccessException) throwable;
            // Unlike the not-found branch above, this one reads the kit's name without a null
            // fallback.
            Snackbar snackbar = Snackbar.make(view, context.getString(R.string.message_sync_kit_is_forbidden, MedicineApp.getKitRepository().getBySyncRoot(error.rootName).getName()), Snackbar.LENGTH_INDEFINITE);
            TextView messageTextView = snackbar.getView().findViewById(R.id.snackbar_text);
            messageTextView.setMaxLines(5);
            
            if (showDetailedInformation) {
                snackbar.setAction(R.string.message_sync_open_kit_button, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, KitActivity.class);
                        context.startActivity(intent);
                    }
                });
            }
            snackbar.show();
            return;
        }
        if (throwable instanceof InvalidSubscriptionException) {
            InvalidSubscriptionException error = (InvalidSubscriptionException) throwable;
            String userAccount = getSyncUserAccount(context);
            try {
                KeyGroup subscriptionGroup = MedicineApp.getSyncManager(userAccount).getUsers(error.rootName);
                if (subscriptionGroup != null && subscriptionGroup.owner.equals(userAccount)) {
                    message = context.getString(R.string.message_sync_kit_owner_invalid_subscription_owner);
                } else {
                    String kitName = MedicineApp.getKitRepository().getBySyncRoot(error.rootName).getName();
                    message = context.getString(R.string.message_sync_kit_owner_invalid_subscription_user, kitName);
                }
            } catch (Exception suppressed) {
                // Unlike the notification, a failed lookup still shows a snackbar, using the
                // generic failure text.
                BiReporter.sendErrorWithThrowable("sync", "user_notification", suppressed);
                message = context.getString(R.string.shared_operation_failed);
            }
            Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE);
            TextView messageTextView = snackbar.getView().findViewById(R.id.snackbar_text);
            messageTextView.setMaxLines(5);

            if (showDetailedInformation) {
                snackbar.setAction(R.string.message_sync_open_kit_button, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, KitActivity.class);
                        context.startActivity(intent);
                    }
                });
            }
            snackbar.show();
            return;
        }
        if (throwable instanceof ServerError) {
            ServerError httpException = (ServerError) throwable;
            if (httpException.networkResponse != null && httpException.networkResponse.statusCode == 413) {
                // The 413 case gets no action button, whatever showDetailedInformation is.
                Snackbar snackbar = Snackbar.make(view, R.string.message_sync_too_large_objects, Snackbar.LENGTH_INDEFINITE);
                TextView messageTextView = snackbar.getView().findViewById(R.id.snackbar_text);
                messageTextView.setMaxLines(5);
                snackbar.show();
                return;
            }
        }
        {
            // Reached for every throwable that no branch above handled.
            Snackbar snackbar = Snackbar.make(view, R.string.shared_operation_failed, Snackbar.LENGTH_INDEFINITE);
            TextView messageTextView = snackbar.getView().findViewById(R.id.snackbar_text);
            messageTextView.setMaxLines(5);
            snackbar.show();
        }
    }
    /**
     * Posts notification id 6 saying kitRoot has a conflict. Tapping it opens ConflictsActivity
     * once, and a later conflict notification replaces this one.
     */
    public static void showConflictNotification(Context context, String kitRoot) {
        Intent notificationIntent = new Intent(context, ConflictsActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        String message = context.getString(R.string.message_sync_conflict_found, kitRoot);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message);

        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_medicine);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int notificationRef = 6;
        NotificationCompat.Builder mBuilder = NotificationChannels.createNotificationBuilder(context, NotificationChannelType.Error);
        mBuilder.setContentTitle(message);
        mBuilder.setContentText(message);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setSmallIcon(R.drawable.ic_sync_white_24dp);
        mBuilder.setLargeIcon(bm);
        mBuilder.setAutoCancel(true);
        mBuilder.setStyle(bigTextStyle);
        notifySafely(nm, notificationRef, mBuilder.build());
    }

    /**
     * Shows or hides the date picker's day column to match the specify-day checkbox. Both views
     * are looked up from the root view, so any view inside the dialog layout works as the
     * argument. The day spinner is found through the platform's internal "day" id resource.
     */
    private static void onShowExpirationDay(View view) {
        View parent = view.getRootView();
        CheckBox specifyDayOfMonth = parent.findViewById(R.id.content_date_spinner_picker_specify_day);
        DatePicker datePicker = parent.findViewById(R.id.content_date_spinner_picker);
        if (specifyDayOfMonth.isChecked()) {
            datePicker.findViewById(Resources.getSystem().getIdentifier("day", "id", "android")).setVisibility(View.VISIBLE);
        } else {
            datePicker.findViewById(Resources.getSystem().getIdentifier("day", "id", "android")).setVisibility(View.GONE);
        }
    }
    /**
     * Indefinite snackbar counterpart of showConflictNotification, with an action that opens
     * ConflictsActivity.
     */
    public static void showConflictSnackbar(View view, final Context context, String kitRoot) {
        Snackbar snackbar = Snackbar.make(view, context.getString(R.string.message_sync_conflict_found, kitRoot), Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.message_sync_resolve_conflicts_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ConflictsActivity.class);
                context.startActivity(intent);
            }
        });
        snackbar.show();
    }
    /**
     * Posts the notification under notificationRef, replacing any earlier notification with the
     * same id. A SecurityException is reported under the "vibrate_permissions" tag instead of
     * propagating, and the notification is then not shown.
     */
    public static void notifySafely(NotificationManager nm, int notificationRef, Notification notification) {
        try {
            nm.notify(notificationRef, notification);
        } catch (SecurityException suppressed) {
            BiReporter.sendErrorWithThrowable("bug", "vibrate_permissions", suppressed);
        }
    }

    /**
     * Opens the app's store page through the market URI scheme, or through the store's web page
     * when no installed app handles that scheme. It then records a "rate" conversion and a
     * warning-level log entry, both tagged with source.
     */
    public static void rateApp(Context context, String source) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.medicinechest")));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.medicinechest")));
        }
        BiReporter.sendConversion("rate", source);
        EventLogger.logWarning("rate", source);
    }

    /**
     * Shows a spinner date picker preset to value, or to today when value is null, and returns the
     * picked date at midnight through callback. When the specify-day checkbox is unticked, the day
     * column is hidden and the result is the last day of the chosen month. allowReset adds a
     * button that calls back with null.
     */
    public static void showDatePicker(Date value, Activity activity, final Callback<Date> callback, boolean allowReset, boolean specifyDayOfMonth) {
        final Calendar calendar = Calendar.getInstance();
        if (value != null) {
            calendar.setTime(value);
        }
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        LayoutInflater layoutInflater = activity.getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View dialogLayout = layoutInflater.inflate(R.layout.content_date_spinner, null);
        builder.setView(dialogLayout);
        final DatePicker dp = dialogLayout.findViewById(R.id.content_date_spinner_picker);
        final CheckBox dpDay = dialogLayout.findViewById(R.id.content_date_spinner_picker_specify_day);
        dpDay.setOnClickListener(
                   new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {
                           // Passes the checkbox; onShowExpirationDay reaches the picker through
                           // its root view.
                           onShowExpirationDay(v);
                       }
                   }
        );
        dp.updateDate(year, month, day);
        dpDay.setChecked(specifyDayOfMonth);
        // Applies the starting checkbox state once, because the click listener only reacts to
        // later taps. The layout is not yet in a window, so its root view is the inflated layout
        // itself, which contains both views.
        onShowExpirationDay(dpDay.getRootView());

        builder.setPositiveButton(R.string.dialog_set, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dpDay.isChecked()) {
                    // Calendar.set leaves the milliseconds untouched, so they keep whatever value
                    // they had in the starting Calendar.
                    calendar.set(dp.getYear(), dp.getMonth(), dp.getDayOfMonth(), 0, 0, 0);
                } else {
                    int pickedYear = dp.getYear();
                    int pickedMonth = dp.getMonth();
                    // without a chosen day, use the last day of the selected month
                    calendar.set(pickedYear, pickedMonth, 1, 0, 0, 0);
                    // Setting day 1 first lets getActualMaximum read the length of the picked
                    // month. A February in a leap year gives 29 and an April gives 30, and that
                    // day is then set.
                    int lastDay = calendar.getActualMaximum(Calendar.DATE);
                    calendar.set(pickedYear, pickedMonth, lastDay, 0, 0, 0);
                }
                callback.onResult(calendar.getTime());
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        if (allowReset) {
            builder.setNeutralButton(R.string.dialog_reset, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onResult(null);
                }
            });
        }
        builder.create().show();
    }
    
    /**
     * Asks for a positive decimal number and calls back only for a value above zero. Empty text,
     * text starting with a dot, and zero give neither a callback nor an error message.
     */
    public static void showDecimalInput(Context context, int messageId, final Callback<Double> callback) {
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(messageId)
                .setView(input)
                .setPositiveButton(
                        android.R.string.ok,
                        (dialog, which) -> {
                            String value = input.getText().toString();
                            // Input such as ".5" is ignored by this check, while "0.5" goes on to
                            // parse as 0.5.
                            if (value != null && !"".equals(value) && !value.startsWith(".")) {
                                Double result = Double.parseDouble(value);
                                if (result > 0) {
                                    callback.onResult(result);
                                }
                            }
                        }
                )
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();
        alertDialog.show();
        // Focusing the field and setting a visible soft-input state opens the keyboard straight
        // away. The window is checked first because getWindow can return null.
        input.requestFocus();
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }
    
    /**
     * Shows a numeric field prefilled with current, with the cursor at the end, and calls back
     * with the parsed value on OK unless the field is empty. The number input class without the
     * signed flag restricts the keyboard to digits.
     */
    public static void showIntegerInput(Context context, int messageId, int current, final Callback<Integer> callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(messageId);
        
        final EditText input = new EditText(context);
        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(Integer.toString(current));
        input.setSelection(input.length());
        builder.setView(input);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!"".equals(input.getText().toString())) {
                    int result = Integer.parseInt(input.getText().toString());
                    callback.onResult(result);
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.show();
    }
    
    /**
     * Convenience form of showMappedListDialog that labels each item with its toString.
     */
    public static void showObjectListDialog(Context context, int messageId, Collection<Object> items, Callback<Object> callback) {
        showMappedListDialog(context, messageId, items, new Func1<Object, String>() {
            @Override
            public String call(Object object) {
                return object.toString();
            }
        }, callback);
    }
    
    /**
     * Shows one tappable row per item, labelled by formatter. A tap calls back with that row's
     * item and closes the dialog, so there is no OK button.
     */
    public static void showMappedListDialog(final Context context, int messageId, Collection<Object> items, Func1<Object, String> formatter, final Callback<Object> callback) {
        // A one-element array lets the shared listener reach the dialog, which exists only once
        // builder.show() returns. No row can be tapped before that assignment.
        final AlertDialog[] localDialog = new AlertDialog[1];
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        ScrollView scroll = new ScrollView(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        
        TextView titleTextView = new TextView(context, null, R.style.TextAppearance_AppCompat_Caption);
        titleTextView.setText(messageId);
        layout.addView(titleTextView);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(titleTextView.getLayoutParams());
        // setMargins takes raw pixels, so these spacings are not scaled for screen density.
        titleParams.setMargins(20, 20, 20, 20);
        titleTextView.setLayoutParams(titleParams);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object item = v.getTag();
                callback.onResult(item);
                localDialog[0].dismiss();
            }
        };
        
        for (Object object : items) {
            TextView textView = new TextView(context, null, R.style.DialogListElement);
            textView.setText(formatter.call(object));
            textView.setTag(object);
            textView.setOnClickListener(listener);
            layout.addView(textView);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(textView.getLayoutParams());
            params.setMargins(40, 20, 40, 20);
            textView.setLayoutParams(params);
        }
        
        scroll.addView(layout);
        builder.setView(scroll);
        builder.setNegativeButton(R.string.dialog_cancel, null);
        localDialog[0] = builder.show();
    }
    
    /**
     * Shows a radio list of items that starts at selectedOnStartup. Taps only update the holder
     * array, and OK reports the last tapped index, or selectedOnStartup if nothing was tapped.
     */
    public static void showSingleChoiceDialog(Context context, int titleStringId, String[] items, Integer selectedOnStartup, final Callback<Integer> callback) {
        final Integer[] selected = new Integer[]{
                selectedOnStartup
        };
        new AlertDialog.Builder(context)
                .setTitle(titleStringId)
                .setSingleChoiceItems(items, selectedOnStartup, (dialog, which) -> selected[0] = which)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> callback.onResult(selected[0]))
                .setNegativeButton(R.string.dialog_cancel, null)
                .create()
                .show();
    }
    
    /**
     * Shows a text field prefilled with current, with the cursor at the end. OK passes the text
     * exactly as entered, including an empty string.
     */
    public static void showTextInput(Context context, int messageId, String current, final Callback<String> callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(messageId);
        
        final EditText input = new EditText(context);
        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        input.setText(current);
        input.setSelection(input.length());
        builder.setView(input);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String result = input.getText().toString();
                callback.onResult(result);
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.show();
    }
    
    
    /**
     * Convenience form of showMultiChoiceDialog that labels each checkbox with its item's
     * toString.
     */
    public static void showMultiChoiceObjectDialog(Context context, int messageId, Collection<Object> items, Callback<Collection<Object>> callback) {
        showMultiChoiceDialog(context, messageId, items, new Func1<Object, String>() {
            @Override
            public String call(Object object) {
                return object.toString();
            }
        }, callback);
    }
}
