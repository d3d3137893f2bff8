/*
 * Edits one reminder schedule for a kit: it either builds a new one or loads an existing one by
 * id, then writes it back through the reminder table on save. Each rule of the schedule is an
 * inflated rule view stacked in a RelativeLayout, each placed below the one before it, and each
 * rule view holds intake rows in a LinearLayout. Two shared structures tie the views to the data:
 * reminderViewIds keeps the rule views in screen order, and intakeViewIds lists each rule view's
 * intake rows, and readReminderView and buildReminder read the form back through them.
 * reminderType decides which controls a rule view shows and which rule subclass is created or
 * read, and choosing another unit in the type spinner replaces every rule view with one default
 * rule. Instance state is saved as plain values plus one JSON string per rule, and on restore
 * these rebuild the rule views that onCreate had already made.
 */
package com.drabefen.medicinechest.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.core.MedicineApp;
import app.ui.adapter.SpinnerItem;
import app.analytics.AppUtils;
import app.analytics.BiReporter;
import app.analytics.EventLogger;
import app.json.JsonDates;
import app.medication.Dose;
import app.medication.Medication;
import app.medication.Medicine;
import app.medication.MedicineDatabase;
import app.medication.Schedule;
import app.medicine.dao.MedicineDao.SortOrder;
import app.tutorial.TutorialShower;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.drabefen.medicinechest.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReminderActivity extends AppCompatActivity {
    /**
     * A value of 1 means editing a stored schedule: it is loaded, updated on save, and the clone
     * and delete menu items are shown. Any other value creates a new schedule.
     */
    private int mode;
    private FloatingActionButton saveButton;
    /**
     * Read from the intent only in create mode. It is the default item for every new intake row
     * added by createDefaultReminder and onAddIntake.
     */
    private int medicineId;
    private Spinner typeSpinner;
    private TextView startDateView;
    private TextView endDateView;
    private CheckBox enabledBox;
    private CheckBox importunateBox;
    private EditText importunateDelayInput;
    private EditText noteInput;
    private DateFormat timeFormat;
    private DateFormat dateFormat;
    private RelativeLayout remindersContainer;
    /**
     * The unit currently in effect. It must be set before addReminderView, createDefaultReminder
     * or readReminderView run, because they switch on it, and switching on a null enum throws
     * NullPointerException.
     */
    private Schedule.RepeatUnit reminderType;
    /**
     * Set from the intent in edit mode. The clone action replaces it with the id of the inserted
     * copy, so a later save or delete targets that copy.
     */
    private int reminderId = -1;
    private Medication kit;
    private MedicineDatabase medicineDatabase;
    /**
     * Rule view ids in screen order. Each view's BELOW rule points at the previous id, and the
     * first one points at the add-reminder button, so removal has to relink the neighbours.
     */
    private ArrayList<Integer> reminderViewIds = new ArrayList<>();
    // reminder view id -> ids of the intake views it contains
    private HashMap<Integer, ArrayList<Integer>> intakeViewIds = new HashMap<>();
    /**
     * True when the loaded schedule has more than one rule, or its first rule has more than one
     * dose. It forces the expert controls on and hides the expert menu toggle.
     */
    private boolean multiIntake = false;
    /**
     * Set while loadReminder fills the form, so the type listener only records the unit and does
     * not rebuild the rule views.
     */
    private boolean updating = false;

    /**
     * Returns the localized label for each of the four units, and null for any other constant.
     */
    private String typeName(Schedule.RepeatUnit type) {
        switch (type) {
            case Hour:
                return getString(R.string.reminder_type_hour);
            case Day:
                return getString(R.string.reminder_type_day);
            case Week:
                return getString(R.string.reminder_type_week);
            case Month:
                return getString(R.string.reminder_type_month);
            default:
                return null;
        }
    }

    /**
     * Builds one item per RepeatUnit constant, converting index i back with RepeatUnit.of(i).
     * onSaveInstanceState stores the ordinal and onRestoreInstanceState reads it back with the
     * same of(), so the index and the ordinal must agree. The item array is also stored as the
     * spinner's tag, as every spinner filler in this class does.
     */
    private void fillTypeSpinner() {
        SpinnerItem<Schedule.RepeatUnit>[] spinnerItems = new SpinnerItem[Schedule.RepeatUnit.values().length];
        for (int i = 0; i < Schedule.RepeatUnit.values().length; i++) {
            spinnerItems[i] = new SpinnerItem<>(typeName(Schedule.RepeatUnit.of(i)), Schedule.RepeatUnit.of(i));
        }
        ArrayAdapter<SpinnerItem<Schedule.RepeatUnit>> adapter = new ArrayAdapter<>(this, R.layout.item_spinner, spinnerItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setTag(spinnerItems);
        typeSpinner.setAdapter(adapter);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Start time for the timing report. It covers tearing down the old views and
                // building the new default rule.
                long startTime = System.nanoTime();
                SpinnerItem<Schedule.RepeatUnit> item = (SpinnerItem<Schedule.RepeatUnit>) parent.getItemAtPosition(position);
                Schedule.RepeatUnit newType = item.value;
                // A selection equal to reminderType does nothing. Because of this, programmatic
                // selections made right after reminderType is assigned (in onCreate, loadReminder
                // and onRestoreInstanceState) never trigger a rebuild.
                if (newType == reminderType) return;
                reminderType = newType;
                // reminderType is updated before this check, so even during loading the field
                // follows the spinner.
                if (updating) return;
                HashMap<String, Object> params = new HashMap<>();
                // Counted before removal, so this is the number of rule views being discarded.
                params.put("items_count", reminderViewIds.size());
                // Rule subclasses differ per unit, so no existing rule can be kept. All views are
                // force-removed, even the last one, and a single default rule for the new unit
                // replaces them.
                removeAllReminderViews();
                addReminder();
                BiReporter.sendTimingWithData("activity_reminder", "type_changed", startTime, params);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Shows or hides the controls for several rules and intakes, both the screen-wide ones (the
     * intakes title and the add-reminder button) and those inside the given rule view. Only the
     * first intake row gets the border drawable when visible. That lookup assumes the intakes
     * container has at least one child.
     */
    private void setViewExpertVisibility(View view, boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        findViewById(R.id.content_reminder_intakes_title).setVisibility(visibility);
        findViewById(R.id.content_reminder_add_reminder).setVisibility(visibility);
        int[] attrs = new int[]{R.id.item_reminder_intakes_title, R.id.item_reminder_add_intake,
                R.id.item_reminder_clone_intake, R.id.item_reminder_remove_reminder, R.id.item_reminder_intake_remove};
        for (int attr : attrs) {
            view.findViewById(attr).setVisibility(visibility);
        }
        View intakeContainer = ((LinearLayout) view.findViewById(R.id.item_reminder_intakes_container)).getChildAt(0);
        intakeContainer.setBackground(visible ? getDrawable(R.drawable.reminder_border) : null);
    }

    /**
     * Applies the expert visibility to every current rule view. It is driven by the expert-mode
     * menu toggle.
     */
    private void setExpertModeForReminders(boolean expert) {
        for (int attr : reminderViewIds) {
            View reminderView = remindersContainer.findViewById(attr);
            setViewExpertVisibility(reminderView, expert);
        }
    }

    /**
     * Finds viewKey's position, and ignores keys that are not registered. The only remaining rule
     * view is kept unless force is set. Before removal, the following view is re-anchored below
     * the preceding one, or below the add-reminder button when the first view goes. Example: with
     * ids [A, B, C], removing B puts C below A.
     */
    private void removeReminderView(Integer viewKey, boolean force) {
        int index = -1;
        for (int i = 0; i < reminderViewIds.size(); i++) {
            if (reminderViewIds.get(i).equals(viewKey)) {
                index = i;
                break;
            }
        }
        if (index < 0) return;
        // Only removeAllReminderViews passes force. The remove button passes false, so the form
        // always keeps at least one rule.
        if (reminderViewIds.size() == 1 && !force) return;

        View previousView = index == 0 ? findViewById(R.id.content_reminder_add_reminder)
                : findViewById(reminderViewIds.get(index - 1));
        if (index < reminderViewIds.size() - 1) {
            View next = findViewById(reminderViewIds.get(index + 1));
            RelativeLayout.LayoutParams nextParams = (RelativeLayout.LayoutParams) next.getLayoutParams();
            nextParams.addRule(RelativeLayout.BELOW, previousView.getId());
        }
        reminderViewIds.remove(index);
        View reminderView = remindersContainer.findViewById(viewKey);
        ViewGroup parent = (ViewGroup) reminderView.getParent();
        parent.removeView(reminderView);
        // Whichever view is now last gets the bottom margin that keeps it clear of the save
        // button.
        updateLastReminderMargin();
    }

    private void removeAllReminderViews() {
        // A copy is needed because removeReminderView removes entries from reminderViewIds during
        // the loop.
        List<Integer> reminderIds = new ArrayList<>(reminderViewIds);
        for (Integer reminderId : reminderIds) {
            removeReminderView(reminderId, true);
        }
    }

    /**
     * Logs the shape of the built schedule, then updates it in edit mode or inserts it otherwise,
     * and leaves the screen through onBackPressed.
     */
    private void saveReminder() {
        Schedule schedule = buildReminder();
        EventLogger.logValue("reminder", "amount", schedule.getRules().length);
        EventLogger.logValue("reminder", "type", schedule.getUnit().ordinal());
        // isPaused is the flag that loadReminder shows in the importunate checkbox, and
        // buildReminder fills it from that checkbox.
        EventLogger.logValue("reminder", "importunate", schedule.isPaused() ? 1.0 : 0.0);
        EventLogger.logValue("reminder", "enabled", schedule.isActive() ? 1.0 : 0.0);
        EventLogger.logValue("reminder", "end_date", schedule.getEndDate() != null ? 1.0 : 0.0);
        EventLogger.logValue("reminder", "start_date", schedule.getStartDate() != null ? 1.0 : 0.0);
        if (mode == 1) {
            EventLogger.logEvent("reminder", "save");
            MedicineApp.getReminderTable().update(kit, schedule);
        } else {
            EventLogger.logEvent("reminder", "create");
            MedicineApp.getReminderTable().insert(kit, schedule);
        }
        onBackPressed();
    }

    /**
     * Opens at the Date stored in the view's tag, or at today when the tag is null. Set stores the
     * picked day with hour, minute and second set to zero. Reset stores null, which is shown as
     * the empty-date text.
     */
    private void pickDate(TextView view) {
        Calendar calendar = Calendar.getInstance();
        if (view.getTag() != null) calendar.setTime(((Date) view.getTag()));
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        LayoutInflater layoutInflater = getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = layoutInflater.inflate(R.layout.content_date_spinner, null);
        builder.setView(dialogView);
        final DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.content_date_spinner_picker);
        final CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.content_date_spinner_picker_specify_day);
        // The specify-day checkbox is forced on and hidden, so it offers no choice in this dialog.
        checkBox.setChecked(true);
        checkBox.setVisibility(View.GONE);
        datePicker.updateDate(year, month, day);
        builder.setPositiveButton(R.string.dialog_set, (dialog, which) -> {
            calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), 0, 0, 0);
            setDateText(calendar.getTime(), view);
        });

        builder.setNegativeButton(R.string.dialog_cancel, (dialog, which) -> {
        });
        builder.setNeutralButton(R.string.dialog_reset, (dialog, which) -> setDateText(null, view));
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Gives the last rule view a bottom margin of twice the save button height, for example 112px
     * for a 56px button. Before the first layout the height reads 0, which is why
     * scheduleMarginUpdate calls this again afterwards.
     */
    private void updateLastReminderMargin() {
        if (reminderViewIds.size() == 0) return;
        View last = findViewById(reminderViewIds.get(reminderViewIds.size() - 1));
        RelativeLayout.LayoutParams lastParams = (RelativeLayout.LayoutParams) last.getLayoutParams();
        lastParams.setMargins(lastParams.leftMargin, lastParams.topMargin, lastParams.rightMargin, saveButton.getHeight() * 2);
    }

    /**
     * The tag holds the Date or null, and all readers (buildReminder, readReminderView,
     * onSaveInstanceState) use the tag. The text is only for display.
     */
    private void setDateText(Date date, TextView view) {
        if (date == null) {
            view.setText(R.string.content_shared_date_empty);
        } else {
            view.setText(dateFormat.format(date));
        }
        view.setTag(date);
    }

    /**
     * The Calendar is used only to format the label. The int[]{hour, minute} tag is what
     * readReminderView and TimePickerFragment read back.
     */
    private static void setTimeText(TextView textView, int hour, int minute, DateFormat timeFormat) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        textView.setText(timeFormat.format(calendar.getTime()));
        textView.setTag(new int[]{hour, minute});
    }

    public void onEndDateClick(View view) {
        pickDate(endDateView);
    }

    public void onStartDateClick(View view) {
        pickDate(startDateView);
    }

    public void onAddReminder(View view) {
        addReminder();
    }

    /**
     * The tapped view must already carry the int[] tag set by setTimeText, because the fragment
     * opens the dialog at that time.
     */
    public void onSetTimeClick(View view) {
        TimePickerFragment timePickerFragment = new TimePickerFragment();
        timePickerFragment.timeView = (TextView) view;
        timePickerFragment.timeFormat = timeFormat;
        timePickerFragment.show(getFragmentManager(), "timePicker");
    }

    /**
     * Appends one rule view built from a default rule of the current reminderType.
     */
    private void addReminder() {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        Schedule.ScheduleRule scheduleRule = createDefaultReminder();
        addReminderView(layoutInflater, scheduleRule);
    }

    /**
     * Inflates an intake row, fills its medicine spinner, and selects the dose's item when it has
     * one. It sets the dose form and amount, gives the row a fresh id, registers that id under
     * containerView's id in intakeViewIds, and appends the row to the intakes container.
     */
    private void addIntakeView(LayoutInflater layoutInflater, View containerView,
                               Schedule.ScheduledDose scheduledDose) {
        View intakeView = layoutInflater.inflate(R.layout.item_intake, null);
        Spinner medicine = intakeView.findViewById(R.id.item_reminder_intake_medicine);
        fillMedicineSpinner(medicine);
        // A null itemId leaves the first entry selected, which is the null-valued "not set" item
        // from fillMedicineSpinner.
        if (scheduledDose.itemId != null) SpinnerItem.selectItem(medicine, scheduledDose.itemId);

        AutoCompleteTextView doseFormView = intakeView.findViewById(R.id.item_reminder_intake_dose_form);
        doseFormView.setText(scheduledDose.dose.getForm());

        // Suggestions are the kit's interactions followed by the database units.
        List<String> doseForms = new ArrayList<>(kit.getInteractions());
        doseForms.addAll(Arrays.asList(medicineDatabase.getUnits()));
        ArrayAdapter<String> values = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line,
                doseForms);
        doseFormView.setAdapter(values);

        TextView doseView = intakeView.findViewById(R.id.item_reminder_intake_dose);
        doseView.setText(String.valueOf(scheduledDose.dose.getAmount()));

        // This id is how readReminderView and removeIntakeView find the row later. containerView
        // must already have its own id, because its id is the map key.
        int intakeViewId = AppUtils.nextId();
        intakeView.setId(intakeViewId);
        // The first row of a rule creates its list. Later rows append, so the list keeps the order
        // in which rows were added.
        if (intakeViewIds.containsKey(containerView.getId())) {
            intakeViewIds.get(containerView.getId()).add(intakeViewId);
        } else {
            ArrayList<Integer> intakeIds = new ArrayList<>();
            intakeIds.add(intakeViewId);
            intakeViewIds.put(containerView.getId(), intakeIds);
        }
        //noinspection ConstantConditions
        LinearLayout medicinesContainer = containerView.findViewById(R.id.item_reminder_intakes_container);
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams oldParams = (RelativeLayout.LayoutParams) medicinesContainer.getLayoutParams();
        // The gap below each row reuses the container's left margin. For example, a 16px left
        // margin gives a 16px gap.
        listParams.setMargins(0, 0, 0, oldParams.leftMargin);
        intakeView.setLayoutParams(listParams);
        medicinesContainer.addView(intakeView);
    }

    /**
     * Registers a one-shot global layout listener on the save button. By the time it fires, the
     * button's height is known and the last margin can be computed. The listener removes itself so
     * it runs once.
     */
    private void scheduleMarginUpdate() {
        ViewTreeObserver vto = saveButton.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    saveButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    updateLastReminderMargin();
                }
            });
        }
    }

    /**
     * Anchors the new rule view below the current last view, or below the add-reminder button when
     * there is none. It assigns and records an id, builds the intake rows, then sets up the
     * controls for reminderType from the rule's values. Finally it applies expert visibility and
     * adds the view to the container.
     */
    private void addReminderView(LayoutInflater layoutInflater, Schedule.ScheduleRule reminder) {
        View reminderView = layoutInflater.inflate(R.layout.item_reminder, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int reminderMargin = AppUtils.dpToPx(this, R.dimen.list_item_margin);
        int lastElementId;
        if (reminderViewIds.size() != 0) {
            lastElementId = reminderViewIds.get(reminderViewIds.size() - 1);
            View lastElement = findViewById(lastElementId);
            RelativeLayout.LayoutParams lastParams = (RelativeLayout.LayoutParams) lastElement.getLayoutParams();
            // The former last view drops its large bottom margin and keeps only the normal top
            // margin, because it is no longer last.
            lastParams.setMargins(0, reminderMargin, 0, 0);
        } else {
            lastElementId = findViewById(R.id.content_reminder_add_reminder).getId();
        }
        // The new view is last, so it takes the save-button clearance. At first creation the
        // height may still be 0, and scheduleMarginUpdate corrects that.
        params.setMargins(0, reminderMargin, 0, saveButton.getHeight() * 2);

        params.addRule(RelativeLayout.BELOW, lastElementId);
        reminderView.setLayoutParams(params);
        int viewId = AppUtils.nextId();
        reminderView.setId(viewId);

        // Recorded before the intake rows are added, and the id is set before addIntakeView keys
        // intakeViewIds by it.
        reminderViewIds.add(reminderView.getId());

        Spinner minuteSpinner = reminderView.findViewById(R.id.item_reminder_minute);
        // Values 0 to 59, shown zero-padded, for example 5 shows as "05".
        fillNumberSpinner(minuteSpinner, 60, 0, "%02d");

        for (Schedule.ScheduledDose intake : reminder.getDoses()) {
            addIntakeView(layoutInflater, reminderView, intake);
        }

        int minute = 0;
        // stays null for hourly reminders, which have no time of day
        Integer hour = null;
        switch (reminderType) {
            case Hour: {
                // Hourly rules use only the minute spinner and the every-X-hours spinner.
                reminderView.findViewById(R.id.item_reminder_time_container).setVisibility(View.GONE);
                reminderView.findViewById(R.id.item_reminder_daily_container).setVisibility(View.GONE);
                reminderView.findViewById(R.id.item_reminder_day_of_week_container).setVisibility(View.GONE);
                reminderView.findViewById(R.id.item_reminder_day_of_month_container).setVisibility(View.GONE);
                Spinner spinnerItem = reminderView.findViewById(R.id.item_reminder_every_x_hour);
                // 23 items starting at 1 give intervals 1 to 23.
                fillNumberSpinner(spinnerItem, 23, 1, "%02d");
                // The rule must match reminderType. A rule of another subclass makes this cast
                // throw ClassCastException, and the same holds in the other cases.
                Schedule.HourlyRule hourly = (Schedule.HourlyRule) reminder;
                minute = hourly.getMinute();
                int everyXH = hourly.getHourInterval();
                Spinner remindHour = reminderView.findViewById(R.id.item_reminder_every_x_hour);
                SpinnerItem.selectItem(remindHour, everyXH);
                break;
            }
            case Day: {
                reminderView.findViewById(R.id.item_reminder_minute_container).setVisibility(View.GONE);
                reminderView.findViewById(R.id.item_reminder_day_of_week_container).setVisibility(View.GONE);
                reminderView.findViewById(R.id.item_reminder_day_of_month_container).setVisibility(View.GONE);
                // Day intervals run from 1 to 30.
                fillNumberSpinner(reminderView.findViewById(R.id.item_reminder_every_x_day), 30, 1, "%02d");
                Schedule.DailyRule daily = (Schedule.DailyRule) reminder;
                minute = daily.getMinute();
                hour = daily.getHour();
                int everyXDay = daily.getDayInterval();
                SpinnerItem.selectItem(reminderView.findViewById(R.id.item_reminder_every_x_day), everyXDay);
                break;
            }
            case Week: {
                reminderView.findViewById(R.id.item_reminder_minute_container).setVisibility(View.GONE);
                reminderView.findViewById(R.id.item_reminder_daily_container).setVisibility(View.GONE);
                reminderView.findViewById(R.id.item_reminder_day_of_month_container).setVisibility(View.GONE);
                // Week intervals run from 1 to 52.
                fillNumberSpinner(reminderView.findViewById(R.id.item_reminder_every_x_week), 52, 1, "%02d");
                Schedule.WeeklyRule weekly = (Schedule.WeeklyRule) reminder;
                minute = weekly.getMinute();
                hour = weekly.getHour();
                Spinner spinnerDW = reminderView.findViewById(R.id.item_reminder_day_of_week);
                fillDayOfWeekSpinner(spinnerDW);
                SpinnerItem.selectItem(spinnerDW, weekly.getWeekday());
                int everyXWeek = weekly.getWeekInterval();
                SpinnerItem.selectItem(reminderView.findViewById(R.id.item_reminder_every_x_week), everyXWeek);
                break;
            }
            case Month: {
                reminderView.findViewById(R.id.item_reminder_minute_container).setVisibility(View.GONE);
                reminderView.findViewById(R.id.item_reminder_daily_container).setVisibility(View.GONE);
                reminderView.findViewById(R.id.item_reminder_day_of_week_container).setVisibility(View.GONE);
                Schedule.MonthlyRule monthly = (Schedule.MonthlyRule) reminder;
                minute = monthly.getMinute();
                hour = monthly.getHour();
                Spinner dayOfMonth = reminderView.findViewById(R.id.item_reminder_day_of_month);
                // Days 1 to 31, without padding because of "%s".
                fillNumberSpinner(dayOfMonth, 31, 1, "%s");
                SpinnerItem.selectItem(dayOfMonth, monthly.getDayOfMonth());
                break;
            }
        }
        // The minute spinner is selected for every unit, but only hourly rules read it back. The
        // other units read the time tag.
        SpinnerItem.selectItem(reminderView.findViewById(R.id.item_reminder_minute), minute);
        if (hour != null) {
            setTimeText(reminderView.findViewById(R.id.item_reminder_time), hour, minute, timeFormat);
        }

        // Loaded schedules with several rules or intakes always show the expert controls.
        // Otherwise the stored setting decides.
        if (multiIntake) {
            setViewExpertVisibility(reminderView, true);
        } else {
            boolean expertMode = MedicineApp.getSettings().isExpertModeEnabled();
            setViewExpertVisibility(reminderView, expertMode);
        }
        remindersContainer.addView(reminderView);
    }

    private void disableAds() {
    }

    private void fillDayOfWeekSpinner(Spinner spinnerDW) {
        SpinnerItem<Schedule.Weekday>[] spinnerItems = new SpinnerItem[Schedule.Weekday.values().length];
        for (int i = 0; i < Schedule.Weekday.values().length; i++) {
            String name = dayOfWeekName(Schedule.Weekday.fromIndex(i));
            spinnerItems[i] = new SpinnerItem<>(name, Schedule.Weekday.fromIndex(i));
        }
        ArrayAdapter<SpinnerItem<Schedule.Weekday>> adapter = new ArrayAdapter<>(this, R.layout.item_spinner, spinnerItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDW.setTag(spinnerItems);
        spinnerDW.setAdapter(adapter);
    }

    /**
     * Walks ancestorLevel parents up, for example 0 returns the view itself. onRemoveIntake
     * depends on the fixed nesting depth of the layouts.
     */
    private View getAncestorView(View view, int ancestorLevel) {
        for (int i = 0; i < ancestorLevel; i++) {
            view = (View) view.getParent();
        }
        return view;
    }


    /**
     * Builds one intake of medicineId with amount 1 and no form, and no start date. Intervals are
     * 1, the weekday is today, and the day of month is today's. Returns null for any unit not
     * listed.
     */
    private Schedule.ScheduleRule createDefaultReminder() {
        Calendar calendar = Calendar.getInstance();

        // Next full hour. At 14:35 the default is 15:00; at 23:xx it is 0:00.
        int hour = (calendar.get(Calendar.HOUR_OF_DAY) + 1) % 24;
        int minute = 0;
        ArrayList<Schedule.ScheduledDose> intakes = new ArrayList<>();
        intakes.add(new Schedule.ScheduledDose(medicineId, new Dose(1., null)));
        switch (reminderType) {
            case Hour:
                // Fires at minute 0 of every hour.
                return new Schedule.HourlyRule(null, intakes, minute, 1);
            case Day:
                return new Schedule.DailyRule(null, intakes, hour, minute, 1);
            case Week:
                return new Schedule.WeeklyRule(null, intakes, Schedule.Weekday.today(), hour, minute, 1);
            case Month: {
                int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                return new Schedule.MonthlyRule(null, intakes, dayOfMonth, hour, minute);
            }
            default:
                return null;
        }
    }

    /**
     * Opens a TimePickerDialog at the time stored in timeView's tag, in 24-hour mode when the
     * device setting asks for it. On confirmation it writes the new label and tag through
     * setTimeText. Both public fields must be assigned before show, as onSetTimeClick does.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
        public TextView timeView;
        public DateFormat timeFormat;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int[] time = (int[]) timeView.getTag();
            int hour = time[0];
            int minute = time[1];
            return new TimePickerDialog(getActivity(), this, hour, minute, android.text.format.DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            setTimeText(timeView, hourOfDay, minute, timeFormat);
        }
    }

    /**
     * Looks up the rule's row list, which must exist for reminderId. It ignores unknown rows and
     * keeps the last row of a rule. Otherwise it drops the id from the list and removes the row
     * from its parent.
     */
    private void removeIntakeView(Integer reminderId, Integer intakeId) {
        ArrayList<Integer> intakeViews = intakeViewIds.get(reminderId);
        int index = -1;
        for (int i = 0; i < intakeViews.size(); i++) {
            if (intakeViews.get(i).equals(intakeId)) {
                index = i;
                break;
            }
        }
        if (index < 0) return;
        if (intakeViews.size() == 1) return;
        intakeViews.remove(index);
        View intakeView = remindersContainer.findViewById(intakeId);
        ViewGroup parent = (ViewGroup) intakeView.getParent();
        parent.removeView(intakeView);
    }

    /**
     * Reverses reminderToJson. The unit comes from the caller, not from the JSON, so it must be
     * the unit the rules were written with. Example: with Hour, a JSON object with minute 30 and
     * everyXHour 4 gives an HourlyRule at minute 30 every 4 hours. A missing required key throws
     * JSONException.
     */
    private Schedule.ScheduleRule parseReminder(Schedule.RepeatUnit type,
                                                String reminderJson) throws JSONException {
        JSONObject reminderDict = new JSONObject(reminderJson);
        JSONArray intakesArray = reminderDict.getJSONArray("intakes");
        ArrayList<Schedule.ScheduledDose> intakes = new ArrayList<>();
        for (int j = 0; j < intakesArray.length(); j++) {
            JSONObject dict = intakesArray.getJSONObject(j);
            // A null itemId is written as no key at all (org.json's put with null removes the
            // key). optInt then returns -1, which becomes null again here.
            Integer intakeItem = dict.optInt("medicineId", -1);
            if (intakeItem == -1) intakeItem = null;
            intakes.add(new Schedule.ScheduledDose(intakeItem,
                    Dose.fromJson(dict.getString("dose"))));
        }
        // Each rule carries its own start date, read here by key through JsonDates.
        Date startDate = JsonDates.readDate(reminderDict, "startDate");
        switch (type) {
            case Hour:
                return new Schedule.HourlyRule(startDate, intakes,
                        reminderDict.getInt("minute"), reminderDict.getInt("everyXHour"));
            case Day:
                return new Schedule.DailyRule(startDate, intakes,
                        reminderDict.getInt("hour"), reminderDict.getInt("minute"),
                        reminderDict.getInt("everyXDay"));
            case Week:
                // Written as the ordinal in reminderToJson and read back through
                // Weekday.fromIndex.
                Schedule.Weekday weekday = Schedule.Weekday.fromIndex(reminderDict.getInt("day_of_week"));
                return new Schedule.WeeklyRule(startDate, intakes, weekday,
                        reminderDict.getInt("hour"), reminderDict.getInt("minute"),
                        reminderDict.getInt("everyXWeek"));
            case Month:
                return new Schedule.MonthlyRule(startDate, intakes,
                        reminderDict.getInt("day_of_month"), reminderDict.getInt("hour"), reminderDict.getInt("minute"));
        }
        return null;
    }

    /**
     * Writes the doses, the start date and the fields of the rule's runtime subclass under the
     * keys parseReminder expects. The result is a string, so the saved state is an array of JSON
     * strings, not nested objects.
     */
    private String reminderToJson(Schedule.ScheduleRule reminder) throws JSONException {
        JSONObject dict = new JSONObject();
        JSONArray intakesArray = new JSONArray();
        for (Schedule.ScheduledDose intake : reminder.getDoses()) {
            JSONObject intakeDict = new JSONObject();
            intakeDict.put("medicineId", intake.itemId);
            intakeDict.put("dose", Dose.serializeOrNull(intake.dose));
            intakesArray.put(intakeDict);
        }
        dict.put("intakes", intakesArray);

        JsonDates.writeDate(reminder.getStartDate(), dict, "startDate");
        if (reminder instanceof Schedule.HourlyRule) {
            Schedule.HourlyRule hourlyRule = (Schedule.HourlyRule) reminder;
            dict.put("minute", hourlyRule.getMinute());
            dict.put("everyXHour", hourlyRule.getHourInterval());
        } else if (reminder instanceof Schedule.DailyRule) {
            Schedule.DailyRule dailyRule = (Schedule.DailyRule) reminder;
            dict.put("minute", dailyRule.getMinute());
            dict.put("hour", dailyRule.getHour());
            dict.put("everyXDay", dailyRule.getDayInterval());
        } else if (reminder instanceof Schedule.WeeklyRule) {
            Schedule.WeeklyRule weeklyRule = (Schedule.WeeklyRule) reminder;
            dict.put("minute", weeklyRule.getMinute());
            dict.put("hour", weeklyRule.getHour());
            dict.put("day_of_week", weeklyRule.getWeekday().ordinal());
            dict.put("everyXWeek", weeklyRule.getWeekInterval());
        } else if (reminder instanceof Schedule.MonthlyRule) {
            Schedule.MonthlyRule monthlyRule = (Schedule.MonthlyRule) reminder;
            dict.put("minute", monthlyRule.getMinute());
            dict.put("hour", monthlyRule.getHour());
            dict.put("day_of_month", monthlyRule.getDayOfMonth());
        }
        return dict.toString();
    }

    /**
     * Returns the localized weekday name, or null for any constant not listed.
     */
    private String dayOfWeekName(Schedule.Weekday weekday) {
        switch (weekday) {
            case Monday:
                return getString(R.string.reminder_day_of_week_monday);
            case Tuesday:
                return getString(R.string.reminder_day_of_week_tuesday);
            case Wednesday:
                return getString(R.string.reminder_day_of_week_wednesday);
            case Thursday:
                return getString(R.string.reminder_day_of_week_thursday);
            case Friday:
                return getString(R.string.reminder_day_of_week_friday);
            case Saturday:
                return getString(R.string.reminder_day_of_week_saturday);
            case Sunday:
                return getString(R.string.reminder_day_of_week_sunday);
        }
        return null;
    }

    /**
     * Reads every rule view in screen order. The unit comes from the spinner's selected item, not
     * from reminderType; the two agree because the type listener updates the field. Dates come
     * from the tags of the two date views.
     */
    private Schedule buildReminder() {
        Schedule.ScheduleRule[] rules = new Schedule.ScheduleRule[reminderViewIds.size()];
        for (int i = 0; i < reminderViewIds.size(); i++) {
            rules[i] = readReminderView(findViewById(reminderViewIds.get(i)));
        }
        // Passes 1 as the fallback for the delay text, the same value create mode puts in the
        // field.
        int minutes = AppUtils.parseIntOrDefault(importunateDelayInput.getText().toString(), 1);
        return new Schedule(reminderId, kit.getId(),
                (Schedule.RepeatUnit) ((SpinnerItem) typeSpinner.getSelectedItem()).value,
                (Date) startDateView.getTag(), (Date) endDateView.getTag(), rules,
                enabledBox.isChecked(), importunateBox.isChecked(),
                minutes, noteInput.getText().toString());
    }

    /**
     * Collects intake rows in the order recorded in intakeViewIds. Every rule takes the
     * screen-wide start date. Hourly rules read both spinners, and the other units read the int[]
     * time tag, so that tag must have been set by setTimeText.
     */
    private Schedule.ScheduleRule readReminderView(View reminderView) {
        ArrayList<Schedule.ScheduledDose> intakes = new ArrayList<>();
        LinearLayout medicinesContainer = reminderView.findViewById(R.id.item_reminder_intakes_container);
        ArrayList<Integer> intakeIds = intakeViewIds.get(reminderView.getId());
        for (int j = 0; j < intakeIds.size(); j++) {
            View intakeView = reminderView.findViewById(intakeIds.get(j));
            String doseString = ((TextView) intakeView.findViewById(R.id.item_reminder_intake_dose)).getText().toString();
            // An empty amount counts as 1, and "2.5" gives 2.5. Text that is not a number makes
            // parseDouble throw NumberFormatException.
            double dose = doseString == null || doseString.isEmpty() ? 1 : Double.parseDouble(doseString);
            String doseForm = ((AutoCompleteTextView) intakeView.findViewById(R.id.item_reminder_intake_dose_form)).getText().toString();
            Spinner medicineSpinner = intakeView.findViewById(R.id.item_reminder_intake_medicine);
            // The "not set" entry gives a null item id.
            Integer itemId = (Integer) ((SpinnerItem) medicineSpinner.getSelectedItem()).value;
            intakes.add(new Schedule.ScheduledDose(itemId, new Dose(dose, doseForm)));
        }
        Date start = (Date) startDateView.getTag();
        if (reminderType == Schedule.RepeatUnit.Hour) {
            int remindMinute = (Integer) ((SpinnerItem) ((Spinner) reminderView.findViewById(R.id.item_reminder_minute)).getSelectedItem()).value;
            int everyXHour = (Integer) ((SpinnerItem) ((Spinner) reminderView.findViewById(R.id.item_reminder_every_x_hour)).getSelectedItem()).value;
            return new Schedule.HourlyRule(start, intakes, remindMinute, everyXHour);
        }
        // The tag is the int[]{hour, minute} from setTimeText. Here the minute spinner is ignored.
        int[] reminderTime = (int[]) reminderView.findViewById(R.id.item_reminder_time).getTag();
        int remindHour = reminderTime[0];
        int remindMinute = reminderTime[1];
        switch (reminderType) {
            case Day: {
                int everyXDay = (Integer) ((SpinnerItem) ((Spinner) reminderView.findViewById(R.id.item_reminder_every_x_day)).getSelectedItem()).value;
                return new Schedule.DailyRule(start, intakes, remindHour, remindMinute, everyXDay);
            }
            case Week: {
                int everyXWeek = (Integer) ((SpinnerItem) ((Spinner) reminderView.findViewById(R.id.item_reminder_every_x_week)).getSelectedItem()).value;
                Schedule.Weekday dayOfWeek = (Schedule.Weekday) ((SpinnerItem) ((Spinner) reminderView.findViewById(R.id.item_reminder_day_of_week)).getSelectedItem()).value;
                return new Schedule.WeeklyRule(start, intakes, dayOfWeek, remindHour, remindMinute, everyXWeek);
            }
            case Month: {
                Integer dayOfMonth = (Integer) ((SpinnerItem) ((Spinner) reminderView.findViewById(R.id.item_reminder_day_of_month)).getSelectedItem()).value;
                return new Schedule.MonthlyRule(start, intakes, dayOfMonth, remindHour, remindMinute);
            }
        }
        return null;
    }

    /**
     * Loads the schedule by kit and reminderId, and needs at least one rule because the first
     * rule's doses are read. updating stays true for the whole fill, so spinner callbacks do not
     * rebuild the views.
     */
    private void loadReminder() {
        updating = true;
        Schedule reminder = MedicineApp.getReminderTable().getById(kit, reminderId);
        multiIntake = reminder.getRules().length > 1 || reminder.getRules()[0].getDoses().size() > 1;

        // Assigned before the spinner is selected, so the listener sees an unchanged unit and
        // returns.
        reminderType = reminder.getUnit();
        SpinnerItem.selectItem(typeSpinner, reminderType);

        setDateText(reminder.getEndDate(), endDateView);
        setDateText(reminder.getStartDate(), startDateView);
        enabledBox.setChecked(reminder.isActive());
        importunateBox.setChecked(reminder.isPaused());
        importunateDelayInput.setText(Integer.toString(reminder.getInterval()));
        noteInput.setText(reminder.getLabel());

        addReminderViews(reminder);
        // The save button may not be laid out yet, so the last margin is recomputed after the next
        // layout.
        scheduleMarginUpdate();
        updating = false;
    }

    /**
     * Creates amount items valued from offset to offset+amount-1, labelled with format. For
     * example, amount 23 and offset 1 give 1 to 23, with 1 shown as "01" under "%02d".
     */
    private void fillNumberSpinner(Spinner spinner, int amount, int offset, String format) {
        SpinnerItem<Integer>[] spinnerItems = new SpinnerItem[amount];
        for (int j = 0; j < amount; j++) {
            int value = j + offset;
            spinnerItems[j] = new SpinnerItem<>(String.format(format, value), value);
        }
        ArrayAdapter<SpinnerItem<Integer>> adapter = new ArrayAdapter<>(this, R.layout.item_spinner, spinnerItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setTag(spinnerItems);
        spinner.setAdapter(adapter);
    }

    /**
     * Places a null-valued "not set" entry first, then the kit's medicines sorted by name, each
     * valued by its id. That makes medicines.length+1 items.
     */
    private void fillMedicineSpinner(Spinner spinner) {
        Medicine[] medicines = MedicineApp.getIntakeTable().medicines.getAllOrdered(kit, SortOrder.ByName);
        SpinnerItem<Integer>[] spinnerItems = new SpinnerItem[medicines.length + 1];
        spinnerItems[0] = new SpinnerItem<>(getString(R.string.content_shared_spinner_item_not_set), null);
        for (int j = 0; j < medicines.length; j++) {
            spinnerItems[j + 1] = new SpinnerItem<>(medicines[j].getName(), medicines[j].getId());
        }
        ArrayAdapter<SpinnerItem<Integer>> adapter = new ArrayAdapter<>(this, R.layout.item_spinner, spinnerItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setTag(spinnerItems);
        spinner.setAdapter(adapter);
    }

    /**
     * The button's parent is the rule view. The whole rule, with all its intakes, is read and
     * appended as a new last rule view.
     */
    public void onCloneIntake(View view) {
        View reminderView = (View) view.getParent();
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        Schedule.ScheduleRule reminder = readReminderView(reminderView);
        addReminderView(layoutInflater, reminder);
    }

    /**
     * Appends a row with the default medicine and an amount of 1 to the rule view that is the
     * button's parent.
     */
    public void onAddIntake(View view) {
        View reminderView = (View) view.getParent();
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        addIntakeView(layoutInflater, reminderView,
                new Schedule.ScheduledDose(medicineId, new Dose(1., null)));
    }

    /**
     * The button's parent is the intake row, and three levels up is the rule view whose id keys
     * intakeViewIds.
     */
    public void onRemoveIntake(View view) {
        View medicineView = getAncestorView(view, 1);
        View reminderView = getAncestorView(view, 3);
        removeIntakeView(reminderView.getId(), medicineView.getId());
    }

    /**
     * force is false, so the only remaining rule cannot be removed this way.
     */
    public void onRemoveReminder(View view) {
        View reminderView = (View) view.getParent();
        removeReminderView(reminderView.getId(), false);
    }

    private void addReminderViews(Schedule reminder) {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        Schedule.ScheduleRule[] rules = reminder.getRules();
        for (Schedule.ScheduleRule rule : rules) {
            addReminderView(layoutInflater, rule);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long startTime = System.nanoTime();
        MedicineApp.init(this);
        medicineDatabase = MedicineDatabase.loadCurrent(this);
        setContentView(R.layout.activity_reminder);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        saveButton = findViewById(R.id.fab_reminder_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveReminder();
            }
        });
        dateFormat = android.text.format.DateFormat.getDateFormat(this);
        timeFormat = android.text.format.DateFormat.getTimeFormat(this);
        typeSpinner = findViewById(R.id.content_reminder_type);
        startDateView = findViewById(R.id.content_reminder_start_date);
        endDateView = findViewById(R.id.content_reminder_end_date);
        enabledBox = findViewById(R.id.content_reminder_enabled);
        importunateBox = findViewById(R.id.content_reminder_importunate);
        importunateDelayInput = findViewById(R.id.content_reminder_importunate_delay_minutes);
        noteInput = findViewById(R.id.content_reminder_note);
        remindersContainer = findViewById(R.id.content_reminder_container);

        if (MedicineApp.getBilling().isPremium()) disableAds();
        Intent intent = getIntent();
        mode = intent.getIntExtra("mode", 0);
        int kitId = intent.getIntExtra("kit_id", -1);
        // A missing or negative kit_id falls back to the current kit.
        kit = kitId >= 0 ? MedicineApp.getKitById(kitId) : MedicineApp.getCurrentKit();

        fillTypeSpinner();

        // The delay input and its title are shown only while the box is checked. The listener is
        // attached before loading, so a loaded checked state shows them.
        importunateBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            int visibility = isChecked ? View.VISIBLE : View.GONE;
            importunateDelayInput.setVisibility(visibility);
            findViewById(R.id.content_reminder_importunate_delay_minutes_title).setVisibility(visibility);
        });

        if (mode == 1) {
            reminderId = intent.getIntExtra("reminder_id", -1);
            loadReminder();
        } else {
            // Assigned before selecting, so the type listener returns early and only addReminder
            // builds the rule.
            reminderType = Schedule.RepeatUnit.Day;
            SpinnerItem.selectItem(typeSpinner, reminderType);
            medicineId = intent.getIntExtra("medicine_id", -1);
            importunateBox.setChecked(false);
            importunateDelayInput.setText("1");
            addReminder();
            scheduleMarginUpdate();
        }

        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        BiReporter.sendTiming("activity_reminder_activity_create", startTime);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume.
        TutorialShower.showReminderTutorial(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        int kitId = savedInstanceState.getInt("reminder_kit_id");
        kit = MedicineApp.getKitRepository().getById(kitId);
        // Assigned before selecting, so the type listener does not add a default rule on top of
        // the restored ones.
        reminderType = Schedule.RepeatUnit.of(savedInstanceState.getInt("reminder_type"));
        SpinnerItem.selectItem(typeSpinner, reminderType);
        // A missing key means no date was set, and it is shown as the empty-date text.
        setDateText(savedInstanceState.containsKey("reminder_end_date") ?
                new Date(savedInstanceState.getLong("reminder_end_date")) : null, endDateView);
        setDateText(savedInstanceState.containsKey("reminder_start_date") ?
                new Date(savedInstanceState.getLong("reminder_start_date")) : null, startDateView);
        enabledBox.setChecked(savedInstanceState.getBoolean("reminder_enabled"));
        importunateBox.setChecked(savedInstanceState.getBoolean("reminder_importunate"));
        int importunateDelayMinutes = savedInstanceState.getInt("reminder_importunate_delay_minutes");
        importunateDelayInput.setText(Integer.toString(importunateDelayMinutes));
        noteInput.setText(savedInstanceState.getString("note"));
        // Clears the default or loaded rules that onCreate made, so only the saved rules remain.
        removeAllReminderViews();
        String remindersJson = savedInstanceState.getString("reminder_reminders");
        try {
            JSONArray remindersArray = new JSONArray(remindersJson);
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            for (int i = 0; i < remindersArray.length(); i++) {
                Schedule.ScheduleRule reminder = parseReminder(reminderType, remindersArray.getString(i));
                addReminderView(layoutInflater, reminder);
            }
        } catch (JSONException e) {
            // A bad entry stops the loop. Rules added before it stay, and the rest are skipped.
            BiReporter.sendErrorWithThrowable("json", "reminders_state", e);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("reminder_kit_id", kit.getId());
        // Stored as an ordinal, read back with RepeatUnit.of in onRestoreInstanceState.
        outState.putInt("reminder_type", ((Schedule.RepeatUnit) ((SpinnerItem) typeSpinner.getSelectedItem()).value).ordinal());
        if (endDateView.getTag() != null) {
            outState.putLong("reminder_end_date", ((Date) endDateView.getTag()).getTime());
        }
        if (startDateView.getTag() != null) {
            outState.putLong("reminder_start_date", ((Date) startDateView.getTag()).getTime());
        }
        outState.putBoolean("reminder_enabled", enabledBox.isChecked());
        outState.putBoolean("reminder_importunate", importunateBox.isChecked());
        int minutes = AppUtils.parseIntOrDefault(importunateDelayInput.getText().toString(), 1);
        outState.putInt("reminder_importunate_delay_minutes", minutes);
        outState.putString("note", noteInput.getText().toString());
        JSONArray reminders = new JSONArray();
        for (int i = 0; i < reminderViewIds.size(); i++) {
            try {
                reminders.put(reminderToJson(readReminderView(findViewById(reminderViewIds.get(i)))));
            } catch (JSONException e) {
                BiReporter.sendErrorWithThrowable("json", "reminders_state", e);
            }
        }
        outState.putString("reminder_reminders", reminders.toString());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_reminder, menu);
        MenuItem expertMode = menu.findItem(R.id.action_reminder_expert_mode);
        expertMode.setChecked(MedicineApp.getSettings().isExpertModeEnabled());
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem clone = menu.findItem(R.id.action_reminder_clone);
        MenuItem delete = menu.findItem(R.id.action_reminder_delete);
        MenuItem expertMode = menu.findItem(R.id.action_reminder_expert_mode);
        if (multiIntake) {
            expertMode.setVisible(false);
        }
        if (mode != 1) {
            clone.setVisible(false);
            delete.setVisible(false);
        } else {
            clone.setVisible(true);
            delete.setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_reminder_expert_mode:
                item.setChecked(!item.isChecked());
                MedicineApp.getSettings().setExpertMode(item.isChecked());
                setExpertModeForReminders(item.isChecked());
                return true;
            case R.id.action_reminder_clone:
                Schedule reminder = buildReminder();
                // From here on reminderId is the copy's id, so Save updates the copy and Delete
                // removes it, since mode stays 1.
                reminderId = (int) MedicineApp.getReminderTable().insert(kit, reminder);
                Snackbar.make(remindersContainer,
                        R.string.message_reminder_cloned, Snackbar.LENGTH_LONG).show();
                return true;
            case R.id.action_reminder_delete:
                new AlertDialog.Builder(this)
                        .setMessage(R.string.message_reminder_delete_question)
                        .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletes the schedule currently in reminderId, then leaves the
                                // screen.
                                MedicineApp.getReminderTable().delete(kit, reminderId);
                                onBackPressed();
                            }
                        })
                        .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .create()
                        .show();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
