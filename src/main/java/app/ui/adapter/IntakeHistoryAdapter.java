/*
 * Shows a list of past dose records, one row per IntakeEntry, with the record's name, its date and
 * time, and its amount and dosage form. Each row is inflated once and then recycled through a
 * ViewHolder kept in the view's tag, so getView only rebinds the text. The date and time formats
 * are fetched once, in the constructor, from the device's locale and clock settings.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.medication.DoseRecord;
import app.medication.Medication;
import app.medication.Medicine;

import com.drabefen.medicinechest.R;

import java.text.DateFormat;
import java.util.List;

public class IntakeHistoryAdapter extends ArrayAdapter<IntakeHistoryAdapter.IntakeEntry> {

    private final Context context;
    /**
     * Both formats are read only in the constructor, so a later change to the system date or time
     * settings does not reach this adapter.
     */
    private DateFormat timeFormat;
    private DateFormat dateFormat;

    public IntakeHistoryAdapter(Context context, int resource, List<IntakeHistoryAdapter.IntakeEntry> objects) {
        super(context, resource, objects);
        this.context = context;
        dateFormat = android.text.format.DateFormat.getDateFormat(context);
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        IntakeEntry entry = getItem(position);

        ViewHolder viewHolder;

        // A null view means there is no row to recycle, so one is inflated and its TextViews are
        // looked up once and cached in the tag; a recycled view already carries its holder.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.item_intake_history_entry, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.name = (TextView) view.findViewById(R.id.item_intake_history_medicine_name);
            viewHolder.date = (TextView) view.findViewById(R.id.item_intake_history_date);
            viewHolder.amount = (TextView) view.findViewById(R.id.item_intake_history_amount);
						view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        viewHolder.name.setText(entry.intake.getName());
        // The date and the time are formatted separately and joined with a single space, and the
        // joined string fills the placeholder of the date resource.
        String formattedDateTime = dateFormat.format(entry.intake.getDate()) + " " + timeFormat.format(entry.intake.getDate());
        viewHolder.date.setText(context.getString(R.string.item_intake_history_date, formattedDateTime));
				// The dose's amount and its form fill the two placeholders of the amount resource,
				// in that order.
				viewHolder.amount.setText(context.getString(R.string.item_intake_history_amount, entry.intake.getDose().getAmount(),
                                                           entry.intake.getDose().getForm()));


        return view;
    }

    /**
     * Caches the row's three TextViews, so findViewById runs only when a row is first inflated.
     */
    private static class ViewHolder {
        TextView name;
        TextView date;
        TextView amount;
    }

    /**
     * Bundles a dose record with its kit and medicine. This adapter reads only intake.
     */
    public static class IntakeEntry {
        public final DoseRecord intake;
        public final Medication kit;
        public final Medicine medicine;

        public IntakeEntry(Medication kit, DoseRecord intake, Medicine medicine) {
            this.intake = intake;
            this.kit = kit;
            this.medicine = medicine;
        }
    }
}
