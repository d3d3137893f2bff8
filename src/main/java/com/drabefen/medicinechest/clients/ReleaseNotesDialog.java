/*
 * Shows the release-notes dialog once per app version, using a shared preference that records the
 * last version shown; its rate button also opens the app rating flow.
 */
package com.drabefen.medicinechest.clients;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;

import app.analytics.DialogUtils;

import com.drabefen.medicinechest.R;

public class ReleaseNotesDialog {
  public static void show(Context context) {
    String version = "1.22.0";
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    String lastShown =
        sharedPreferences.getString(context.getString(R.string.key_cache_release_notes_last_shown_v2),
        "");
    // Returns early when this version was already shown, so the dialog appears at most once per
    // version.
    if (version.equals(lastShown)) {
      return;
    }
    new AlertDialog.Builder(context)
        .setTitle(R.string.message_release_notes_title)
        .setMessage(Html.fromHtml(context.getString(R.string.message_release_notes)))
        .setPositiveButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        })
        .setNegativeButton(R.string.shared_rate, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            DialogUtils.rateApp(context, "release notes");
          }
        })
        .show();
    // The version is saved right after show() rather than on a button press, so closing the dialog
    // any way still counts as shown.
    sharedPreferences.edit()
        .putString(context.getString(R.string.key_cache_release_notes_last_shown_v2), version)
        .apply();
  }
}
