/*
 * Lets the user confirm or change the snooze time for a reminder notification, then passes it to
 * ReminderBroadcastReceiver.snoozeReminder and closes. The notification id and the default snooze
 * time come from intent extras, each -1 when absent, and the text field starts with that default.
 */
package com.drabefen.medicinechest.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.core.MedicineApp;

import com.drabefen.medicinechest.R;
import com.drabefen.medicinechest.broadcast_receivers.ReminderBroadcastReceiver;

public class StandaloneActivity extends AppCompatActivity
{
    private EditText valueField;
    private int snoozeTime;
    private int notificationId;

    public void onCancel(View view)
    {
        finish();
    }

    @Override
    protected void onCreate(Bundle instance)
    {
        super.onCreate(instance);

        setContentView(R.layout.activity_standalone);

        MedicineApp.init(this);

        Intent intent = getIntent();
        notificationId = intent.getIntExtra("notification_id", -1);
        snoozeTime = intent.getIntExtra("snooze_time", -1);

        valueField = findViewById(R.id.standalone_activity_value);

        valueField.setText(Integer.toString(snoozeTime));
        // The caret is placed after the prefilled text; for example "10" puts it at position 2.
        valueField.setSelection(valueField.length());
    }

    public void onOk(View view)
    {
        // Example: typing "15" snoozes for 15, while "99999999999" does not fit an int and falls
        // back to the intent's value.
        int extraTime = snoozeTime;

        // An empty field, or a number too large for an int, falls back to the intent's value.
        if (!"".equals(valueField.getText().toString())) {
            try {
                extraTime = Integer.parseInt(valueField.getText().toString());
            } catch (NumberFormatException e) {
                extraTime = snoozeTime;
            }
        }

        ReminderBroadcastReceiver.snoozeReminder(notificationId, extraTime, this);

        finish();
    }
}
