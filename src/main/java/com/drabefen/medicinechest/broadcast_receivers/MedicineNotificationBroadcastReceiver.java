/*
 * Turns off one kind of notification on the medicines named by a notification action, then reports
 * the change and dismisses the notification. The intent carries a request code, the notification
 * id and a list of JSON-encoded kit item ids. Each id is resolved to its stored medicine through
 * the app's intake table, rebuilt with the flag cleared and written back. The collected names are
 * shown in a toast before the notification is cancelled.
 */
package com.drabefen.medicinechest.broadcast_receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import app.core.MedicineApp;
import app.medication.KitItemId;
import app.medication.Medicine;
import app.medication.MedicineBuilder;

import com.drabefen.medicinechest.R;

import java.util.ArrayList;

/**
 * Applies a notification action to each listed medicine: request code 0 turns off its amount
 * notification and 1 turns off its expiry notification.
 */
public class MedicineNotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intake table and kit lookups below read app-wide state, so that state is set up
        // first from the receiver's context.
        MedicineApp.initializeFromContext(context);

        int notificationId = intent.getIntExtra("notification_id", -1);
        int requestCode = intent.getIntExtra("request_code", -1);

        ArrayList<String> medicineIds = intent.getStringArrayListExtra("medicine_ids");
        ArrayList<String> names = new ArrayList<>();

        for (int i = 0; i < medicineIds.size(); i++) {
            KitItemId itemId = KitItemId.fromJson(medicineIds.get(i));
            if (itemId != null) {
                Medicine medicine = MedicineApp.getIntakeTable().medicines
                        .getOne(MedicineApp.getKitById(itemId.kitId), itemId.itemId);
                // A medicine removed since the notification was posted is skipped and left out of
                // the toast.
                if (medicine == null) continue;
                names.add(medicine.getName());

                Medicine updatedMedicine;
                MedicineBuilder builder;
                switch (requestCode) {
                    case 0:
                        builder = new MedicineBuilder(medicine);
                        builder.setAmountNotification(false);
                        updatedMedicine = builder.build();
                        break;
                    case 1:
                        builder = new MedicineBuilder(medicine);
                        builder.setNotifiable(false);
                        updatedMedicine = builder.build();
                        break;
                    // Any other code returns from onReceive at once, so medicines already handled
                    // stay updated while no toast is shown and the notification is not cancelled.
                    default:
                        return;
                }

                // The kit for the write is taken from the rebuilt medicine, not from itemId.kitId.
                MedicineApp.getIntakeTable().medicines.update(
                        MedicineApp.getKitOf(updatedMedicine),
                        updatedMedicine);
            }
        }

        Toast.makeText(context, context.getString(R.string.notification_medicines_dismissed_for_medicines,
                TextUtils.join(", ", names)), Toast.LENGTH_LONG).show();

        // Cancel notification.
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notificationId);
    }
}
