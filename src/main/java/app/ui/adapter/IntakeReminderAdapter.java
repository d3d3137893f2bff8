/*
 * Lists reminder schedules, showing for each one the names of the medicines its doses refer to, a
 * line built from its rule count and repeat unit, and a marker when it is inactive. The
 * constructor indexes the given medicines by kit item id. getView then walks every scheduled dose
 * of every rule, looks each one up in that index and collects the distinct names. The schedules
 * are copied into a new ArrayList, so adding to or removing from the adapter's list leaves the
 * caller's array unchanged.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.medication.KitItemId;
import app.medication.Medicine;
import app.medication.Schedule;

import com.drabefen.medicinechest.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class IntakeReminderAdapter extends ArrayAdapter<Schedule> {

    private final Context context;
    /* Medicines keyed by their kit item id. */
    private final HashMap<KitItemId, Medicine> medicinesByKey = new HashMap<>();

    public IntakeReminderAdapter(Context context, int resource, Schedule[] reminders, Medicine[] medicines) {
        super(context, resource, new ArrayList<>(Arrays.asList(reminders)));
        for (Medicine medicine : medicines) {
            // The key pairs the medicine's id with its kit id. getView builds keys from a dose's
            // itemId and the schedule's kit id, so a name appears only when those values equal
            // this pair. Matching relies on KitItemId's equals and hashCode. A later medicine with
            // the same key replaces an earlier one.
            medicinesByKey.put(new KitItemId(medicine.getId(), medicine.getKitId()), medicine);
        }
        this.context = context;
    }

    /**
     * Builds the type line: the number and a localized unit word fill the
     * item_intake_reminders_type resource. A unit that matches none of the four cases leaves the
     * word empty. For example, a schedule with 3 rules and unit Day shows the resource filled with
     * 3 and the day word.
     */
    private String formatInterval(int interval, Schedule.RepeatUnit intervalType) {
        String typeName = "";
        switch (intervalType) {
            case Hour:
                typeName = context.getString(R.string.item_intake_reminders_type_hour);
                break;
            case Day:
                typeName = context.getString(R.string.item_intake_reminders_type_day);
                break;
            case Week:
                typeName = context.getString(R.string.item_intake_reminders_type_week);
                break;
            case Month:
                typeName = context.getString(R.string.item_intake_reminders_type_month);
                break;
        }
        return context.getString(R.string.item_intake_reminders_type, interval, typeName);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Schedule reminder = getItem(position);

        ViewHolder viewHolder;

        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_intake_reminder, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.name = (TextView) view.findViewById(R.id.item_intake_reminder_name);
            viewHolder.disabled = (TextView) view.findViewById(R.id.item_intake_reminder_disabled);
            viewHolder.type = (TextView) view.findViewById(R.id.item_intake_reminder_type);
						view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // A set, so two doses naming the same medicine, or two medicines that share one name,
        // count once; doses with no itemId or no matching medicine are skipped.
        HashSet<String> medicineNames = new HashSet<>();
        for (Schedule.ScheduleRule rule : reminder.getRules()) {
	        for (Schedule.ScheduledDose dose : rule.getDoses()) {
		        Integer itemId = dose.itemId;
            if (itemId == null) {
              continue;
            }
		        KitItemId key = new KitItemId(itemId, reminder.getKitId());
		        Medicine medicine = medicinesByKey.get(key);
		        if (medicine == null) {
			        continue;
		        }
		        medicineNames.add(medicine.getName());
	        }
        }

        // Zero names show the not-set text and one name shows that name. Two or more show only a
        // count: doses for two medicines with different names give the reminder-name resource
        // filled with 2.
        if (medicineNames.size() == 0) {
          viewHolder.name.setText(R.string.content_shared_spinner_item_not_set);
        } else if (medicineNames.size() == 1) {
          viewHolder.name.setText(medicineNames.iterator().next());
        } else {
          viewHolder.name.setText(context.getString(R.string.content_reminder_name, medicineNames.size()));
        }

        // The number passed as the interval is the schedule's rule count.
        viewHolder.type.setText(formatInterval(reminder.getRules().length, reminder.getUnit()));
        // Both branches set the visibility, because a recycled row may still show the marker left
        // by an inactive schedule.
        if (reminder.isActive()) {
            viewHolder.disabled.setVisibility(View.GONE);
        } else {
            viewHolder.disabled.setVisibility(View.VISIBLE);
        }

        return view;
    }

    private static class ViewHolder {
        TextView name;
        TextView disabled;
        TextView type;
    }
}
