/*
 * Stores medication intake schedules in SQLite, one table per prefix, where each instance method
 * uses the medication's brand as that prefix. Scalar settings live in their own columns, and the
 * list of schedule rules is kept as a JSON array in the Reminders text column. Reads go through
 * readIntakeReminder and parseReminders, which rebuild rule objects according to the row's repeat
 * unit. Writes go through toContentValues and serializeReminders. Every instance method that
 * changes data also schedules or cancels alarms through the notification manager, marks the backup
 * as changed and reports its elapsed time measured from System.nanoTime.
 */
package app.medicine.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.analytics.AppUtils;
import app.analytics.BiReporter;
import app.core.MedicineApp;
import app.json.JsonDates;
import app.medication.Dose;
import app.medication.Medication;
import app.medication.Schedule;

import com.drabefen.medicinechest.notifications.ReminderNotificationManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntakeReminderDao {

    /**
     * Assigned only through setDatabase, which must run before any instance method; the static
     * createTable and migrate take their own database argument instead.
     */
    private SQLiteDatabase database;

    /**
     * Создаёт таблицу напоминаний для заданного префикса. Экземпляр базы данных один и для всех префиксов.
     */
    public static void createTable(SQLiteDatabase database, String prefix) {
        database.execSQL(createTableSql(prefix));
    }

    /**
     * Builds one rule per element of the JSON array, and the row's repeat unit decides which time
     * fields are read; getInt throws JSONException when a required field such as "minute" is
     * absent, and a unit outside the four cases leaves a null element in the result.
     */
    private static Schedule.ScheduleRule[] parseReminders(String reminders, Schedule.RepeatUnit repeatUnit, Integer responsibleMedicineId) throws JSONException {
        JSONArray jsonRules = new JSONArray(reminders);
        Schedule.ScheduleRule[] rules = new Schedule.ScheduleRule[jsonRules.length()];
        for (int i = 0; i < jsonRules.length(); ++i) {
            JSONObject jsonRule = jsonRules.getJSONObject(i);

            // Newer rows carry an "intakes" array of per-medicine doses; its absence selects the
            // legacy branch below.
            JSONArray jsonMedicines = jsonRule.optJSONArray("intakes");
            ArrayList<Schedule.ScheduledDose> items = new ArrayList<Schedule.ScheduledDose>();
            if (jsonMedicines != null) {
                for (int j = 0; j < jsonMedicines.length(); ++j) {
                    JSONObject jsonItem = jsonMedicines.getJSONObject(j);
                    // A missing id reads as -1 and becomes null, so the dose is not tied to any
                    // medicine; serializeReminders produces exactly this on a null itemId because
                    // putting null into a JSONObject removes the key.
                    Integer itemId = jsonItem.optInt("medicineId", -1);
                    if (itemId == -1) {
                        itemId = null;
                    }
                    // The "dose_v2" form wins; only when it is empty is the older numeric "dose"
                    // tried, and only a positive value is used, so dose 2.5 gives Dose(2.5, null)
                    // while a missing dose or 0 leaves the item out.
                    Dose dose = Dose.fromJson(jsonItem.optString("dose_v2"));
                    if (dose.isEmpty()) {
                        Double numericDose = jsonItem.optDouble("dose", -1);
                        if (numericDose > 0) {
                            dose = new Dose(numericDose, null);
                        }
                    }
                    if (!dose.isEmpty()) {
                        items.add(new Schedule.ScheduledDose(itemId, dose));
                    }
                }
            } else {
                // fallback for the old format without "intakes"
                double doseDouble = jsonRule.optDouble("dose", -1);
                // In the legacy format a rule holds a single dose, attributed to the row's
                // MedicineId column value passed in by readIntakeReminder.
                items.add(new Schedule.ScheduledDose(responsibleMedicineId, new Dose(doseDouble, null)));
            }

            Date startDate = JsonDates.readDate(jsonRule, "startDate");
            final Schedule.ScheduleRule rule;
            // Interval keys ("everyXHour", "everyXDay", "everyXWeek") default to 1 when absent, so
            // a rule without one repeats every unit; monthly rules take no interval at all.
            switch (repeatUnit) {
                case Hour:
                    rule = new Schedule.HourlyRule(startDate, items, jsonRule.getInt("minute"), jsonRule.optInt("everyXHour", 1));
                    break;
                case Day:
                    rule = new Schedule.DailyRule(startDate, items, jsonRule.getInt("hour"), jsonRule.getInt("minute"), jsonRule.optInt("everyXDay", 1));
                    break;
                case Week:
                    // serializeReminders writes the weekday's ordinal under "dayOfWeek", and this
                    // line reads it back through fromIndex.
                    Schedule.Weekday weekday = Schedule.Weekday.fromIndex(jsonRule.getInt("dayOfWeek"));
                    rule = new Schedule.WeeklyRule(startDate, items, weekday, jsonRule.getInt("hour"), jsonRule.getInt("minute"), jsonRule.optInt("everyXWeek", 1));
                    break;
                case Month:
                    rule = new Schedule.MonthlyRule(startDate, items, jsonRule.getInt("dayOfMonth"), jsonRule.getInt("hour"), jsonRule.getInt("minute"));
                    break;
                default:
                    rule = null;
            }
            rules[i] = rule;
        }
        return rules;
    }

    /**
     * Produces the current full column set for a new prefix; migrate reaches the same shape for
     * older tables by adding the later columns one by one.
     */
    private static String createTableSql(String prefix) {
        return "CREATE TABLE " + tableName(prefix) + "( "
                + "MedicineId" + " INTEGER, "
                + "Enabled" + " INTEGER, "
                + "Importunate" + " INTEGER, "
                + "ImportunateDelayMinutes" + " INTEGER, "
                + "Note" + " TEXT, "
                + "StartDate" + " INTEGER, "
                + "EndDate" + " INTEGER, "
                + "Type" + " INTEGER, "
                + "Reminders" + " TEXT, "
                + "Id" + " INTEGER PRIMARY KEY"
                + " )";
    }

    /**
     * Maps one cursor row to a Schedule; the schedule's medication id comes from the medication
     * argument, while the MedicineId column is used only to attribute legacy-format doses, and a
     * JSONException from the rules aborts the whole row.
     */
    private static Schedule readIntakeReminder(Medication medication, Cursor cursor) throws JSONException {
        int id = CursorUtils.getInt(cursor, "Id");
        Integer responsibleMedicine = CursorUtils.getInteger(cursor, "MedicineId");
        boolean active = CursorUtils.getBoolean(cursor, "Enabled");
        boolean paused = CursorUtils.getBoolean(cursor, "Importunate");
        // Columns added by migrate have no default, so rows that existed before that step hold
        // NULL here; 1 is passed as the fallback interval.
        int interval = CursorUtils.getIntOrDefault(cursor, "ImportunateDelayMinutes", 1);
        String label = CursorUtils.getString(cursor, "Note");
        Date startDate = CursorUtils.getDate(cursor, "StartDate");
        Date endDate = CursorUtils.getDate(cursor, "EndDate");
        // Type holds the enum ordinal written by toContentValues.
        Schedule.RepeatUnit repeatUnit = Schedule.RepeatUnit.of(CursorUtils.getInt(cursor, "Type"));
        Schedule.ScheduleRule[] rules = parseReminders(CursorUtils.getString(cursor, "Reminders"), repeatUnit, responsibleMedicine);
        return new Schedule(id, medication.getId(), repeatUnit, startDate, endDate, rules, active, paused, interval, label);
    }

    /**
     * For example, prefix "Default" gives "Default_IntakeReminders"; the result is concatenated
     * unquoted into every SQL statement of this class.
     */
    public static String tableName(String prefix) {
        return prefix + "_IntakeReminders";
    }

    /**
     * Neither Id nor MedicineId is written here: insert lets SQLite assign the INTEGER PRIMARY
     * KEY, restore adds Id itself, and MedicineId stays as stored.
     */
    private static ContentValues toContentValues(Schedule reminder) {
        ContentValues values = new ContentValues();
        values.put("Enabled", reminder.isActive());
        values.put("Importunate", reminder.isPaused());
        values.put("ImportunateDelayMinutes", reminder.getInterval());
        values.put("Note", reminder.getLabel());
        // A null start or end date is stored as 0 rather than NULL.
        if (reminder.getStartDate() != null) {
            values.put("StartDate", reminder.getStartDate().getTime());
        } else {
            values.put("StartDate", 0);
        }
        if (reminder.getEndDate() != null) {
            values.put("EndDate", reminder.getEndDate().getTime());
        } else {
            values.put("EndDate", 0);
        }
        values.put("Type", reminder.getUnit().ordinal());
        // If serialization fails, the Reminders key is simply left out of the values; the error is
        // logged and reported, and the remaining columns are still returned for saving.
        try {
            values.put("Reminders", serializeReminders(reminder.getRules(), reminder.getUnit()));
        } catch (JSONException je) {
            Log.e("drabefen.medicine_chest", "Can't save reminder", je);
            BiReporter.sendErrorWithThrowable("json", "intake_reminder_dao_save", je);
        }
        return values;
    }

    /**
     * @param repeatUnit вообще это лишний параметр, просто сейчас {@link Schedule.ScheduleRule} не содержит internal unit type, а должен
     *                   Тогда уйдет switch по {@link Schedule.RepeatUnit}
     */
    private static String serializeReminders(Schedule.ScheduleRule[] rules, Schedule.RepeatUnit repeatUnit) throws JSONException {
        // Always writes the newer format with an "intakes" array and "dose_v2"; each rule is cast
        // to the subclass matching repeatUnit, so a rule of a different kind throws
        // ClassCastException.
        JSONArray jsonReminders = new JSONArray();
        for (Schedule.ScheduleRule rule : rules) {

            JSONObject jsonRule = new JSONObject();
            JSONArray jsonMedicines = new JSONArray();
            for (Schedule.ScheduledDose item : rule.getDoses()) {
                JSONObject jsonItem = new JSONObject();
                jsonItem.put("medicineId", item.itemId);
                jsonItem.put("dose_v2", Dose.serializeOrNull(item.dose));
                jsonMedicines.put(jsonItem);
            }
            jsonRule.put("intakes", jsonMedicines);
            JsonDates.writeDate(rule.getStartDate(), jsonRule, "startDate");

            // Keys written per unit mirror those read in parseReminders, and a month rule gets no
            // interval key.
            switch (repeatUnit) {
                case Hour:
                    Schedule.HourlyRule hourlyRule = (Schedule.HourlyRule) rule;
                    jsonRule.put("minute", hourlyRule.getMinute());
                    jsonRule.put("everyXHour", hourlyRule.getHourInterval());
                    break;
                case Day:
                    Schedule.DailyRule dailyRule = (Schedule.DailyRule) rule;
                    jsonRule.put("minute", dailyRule.getMinute());
                    jsonRule.put("hour", dailyRule.getHour());
                    jsonRule.put("everyXDay", dailyRule.getDayInterval());
                    break;
                case Week:
                    Schedule.WeeklyRule weeklyRule = (Schedule.WeeklyRule) rule;
                    jsonRule.put("minute", weeklyRule.getMinute());
                    jsonRule.put("hour", weeklyRule.getHour());
                    jsonRule.put("dayOfWeek", weeklyRule.getWeekday().ordinal());
                    jsonRule.put("everyXWeek", weeklyRule.getWeekInterval());
                    break;
                case Month:
                    Schedule.MonthlyRule monthlyRule = (Schedule.MonthlyRule) rule;
                    jsonRule.put("minute", monthlyRule.getMinute());
                    jsonRule.put("hour", monthlyRule.getHour());
                    jsonRule.put("dayOfMonth", monthlyRule.getDayOfMonth());
                    break;
            }

            jsonReminders.put(jsonRule);
        }
        return jsonReminders.toString();
    }

    /**
     * Ветки switch намеренно проваливаются: от версии {@code fromVersion} применяются все последующие шаги миграции.
     *
     * @param fromVersion версия базы данных
     */
    public static void migrate(SQLiteDatabase database, int fromVersion) {
        // All steps run in one transaction, so any failing statement skips
        // setTransactionSuccessful and endTransaction rolls every step back.
        try {
            database.beginTransaction();
            // Cases fall through, so the entry point decides which steps run: fromVersion 5 adds
            // Importunate and then the three columns of the next step, fromVersion 2 also creates
            // the Default table first, and any version above 14 runs nothing.
            switch (fromVersion) {
                case 1:
                case 2:
                    // The Default table starts with only the earliest columns, and the following
                    // steps add the rest.
                    database.execSQL("CREATE TABLE " + tableName("Default") + "( "
                            + "MedicineId" + " INTEGER, "
                            + "Enabled" + " INTEGER, "
                            + "EndDate" + " INTEGER, "
                            + "Type" + " INTEGER, "
                            + "Reminders" + " TEXT, "
                            + "Id" + " INTEGER PRIMARY KEY"
                            + " )");
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    // Each step alters every table named by the prefixes KitDao returns at that
                    // moment.
                    for (String prefix : KitDao.getAllPrefixes(database)) {
                        database.execSQL("ALTER TABLE " + tableName(prefix) + " ADD COLUMN Importunate INTEGER");
                    }
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                    for (String prefix : KitDao.getAllPrefixes(database)) {
                        database.execSQL("ALTER TABLE " + tableName(prefix) + " ADD COLUMN ImportunateDelayMinutes INTEGER");
                        database.execSQL("ALTER TABLE " + tableName(prefix) + " ADD COLUMN Note TEXT");
                        database.execSQL("ALTER TABLE " + tableName(prefix) + " ADD COLUMN StartDate INTEGER");
                    }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * The caller's schedule id is not stored, so the alarm is scheduled for a copy carrying the
     * row id that SQLite just assigned, and that row id is returned.
     */
    public long insert(Medication medication, Schedule reminder) {
        long now = System.nanoTime();
        ContentValues values = toContentValues(reminder);
        long rowId = database.insert(tableName(medication.getBrand()), null, values);
        ReminderNotificationManager.scheduleReminder(new Schedule((int) rowId, medication.getId(), reminder.getUnit(), reminder.getStartDate(), reminder.getEndDate(), reminder.getRules(), reminder.isActive(), reminder.isPaused(), reminder.getInterval(), reminder.getLabel()), MedicineApp.getAppContext());
        AppUtils.markBackupChanged(MedicineApp.getAppContext());

        BiReporter.sendTiming("intake_reminder_dao_insert", now);
        return rowId;
    }

    public void delete(Medication medication, int reminderId) {
        long now = System.nanoTime();
        // Alarms are cancelled first because getById needs the row to still exist to load the
        // schedule.
        ReminderNotificationManager.cancelAlarms(getById(medication, reminderId), MedicineApp.getAppContext());
        database.delete(tableName(medication.getBrand()), String.format("%s=%s", "Id", reminderId), null);
        AppUtils.markBackupChanged(MedicineApp.getAppContext());

        BiReporter.sendTiming("intake_reminder_dao_delete_one", now);
    }

    public void dropTable(Medication medication) {
        long now = System.nanoTime();
        // All schedules are loaded and their alarms cancelled before the table disappears, since
        // afterwards they can no longer be read.
        for (Schedule reminder : getAll(medication)) {
            ReminderNotificationManager.cancelAlarms(reminder, MedicineApp.getAppContext());
        }
        CursorUtils.dropTable(database, tableName(medication.getBrand()));
        AppUtils.markBackupChanged(MedicineApp.getAppContext());

        BiReporter.sendTiming("intake_reminder_dao_drop", now);
    }

    public Schedule getById(Medication medication, int reminderId) {
        long now = System.nanoTime();
        JSONException ex = null;

        // Id is the primary key, so at most one row matches and only the first is read.
        Cursor cursor = database.rawQuery(String.format("SELECT * FROM %s WHERE %s=%s", tableName(medication.getBrand()), "Id", reminderId), null);
        Schedule reminder = null;
        // Returns null both when no row matches and when its JSON cannot be parsed; in the latter
        // case the exception goes to the timing report.
        if (cursor.moveToFirst()) {
            try {
                reminder = readIntakeReminder(medication, cursor);
            } catch (JSONException je) {
                Log.e("drabefen.medicine_chest", "Can't load intake reminder", je);
                ex = je;
            }
        }
        cursor.close();

        BiReporter.sendTimingWithError("intake_reminder_dao_get", "completed", now, ex);
        return reminder;
    }

    /**
     * Rows whose JSON fails to parse are skipped rather than failing the call; only the last such
     * exception is reported, and items_count counts only the schedules that parsed.
     */
    public Schedule[] getAll(Medication medication) {
        long now = System.nanoTime();
        JSONException ex = null;

        Cursor cursor = database.rawQuery(String.format("SELECT * FROM %s", tableName(medication.getBrand())), null);
        ArrayList<Schedule> reminders = new ArrayList<>();
        while (cursor.moveToNext()) {
            try {
                reminders.add(readIntakeReminder(medication, cursor));
            } catch (JSONException je) {
                ex = je;
                Log.e("drabefen.medicine_chest", "Can't load intake reminder", je);
            }
        }
        cursor.close();

        HashMap<String, Object> data = new HashMap<>();
        data.put("items_count", reminders.size());

        BiReporter.sendTimingWithErrorData("intake_reminder_dao_get_all", "completed", now, data, ex);
        return reminders.toArray(new Schedule[reminders.size()]);
    }

    /**
     * Medicine ids live inside the JSON rules, so every row is read and filtered in memory instead
     * of in SQL.
     */
    public Schedule[] getForMedicine(Medication medication, int medicineId) {
        long now = System.nanoTime();
        JSONException ex = null;

        Cursor cursor = database.rawQuery(String.format("SELECT * FROM %s", tableName(medication.getBrand())), null);
        ArrayList<Schedule> reminders = new ArrayList<>();
        rows:
        while (cursor.moveToNext()) {
            try {
                Schedule reminder = readIntakeReminder(medication, cursor);
                for (Schedule.ScheduleRule rule : reminder.getRules()) {
                    for (Schedule.ScheduledDose item : rule.getDoses()) {
                        // The null check must come first because comparing with the int parameter
                        // unboxes itemId; the labeled continue adds a schedule once even if
                        // several of its doses match, for example two rules both dosing medicine
                        // 7.
                        if (item.itemId != null && medicineId == item.itemId) {
                            reminders.add(reminder);
                            continue rows;
                        }
                    }
                }
            } catch (JSONException je) {
                ex = je;
                Log.e("drabefen.medicine_chest", "Can't load intake reminder", je);
            }
        }
        cursor.close();

        BiReporter.sendTimingWithError("intake_reminder_dao_get_for_medicine", "completed", now, ex);
        return reminders.toArray(new Schedule[reminders.size()]);
    }

    /**
     * Instance methods dereference this field, so this must be called first.
     */
    public void setDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Unlike insert, the backed-up Id is written explicitly, so the restored row and its alarms
     * keep their original identifier.
     */
    protected void restore(Medication medication, Schedule reminder) {
        long now = System.nanoTime();
        ContentValues values = toContentValues(reminder);
        int id = reminder.getId();
        values.put("Id", id);
        database.insert(tableName(medication.getBrand()), null, values);
        ReminderNotificationManager.scheduleReminder(reminder, MedicineApp.getAppContext());
        AppUtils.markBackupChanged(MedicineApp.getAppContext());

        BiReporter.sendTiming("intake_reminder_dao_restore", now);
    }

    /**
     * Rows are matched by the schedule's id, and alarms are rescheduled from the updated schedule
     * after the write.
     */
    public void update(Medication medication, Schedule reminder) {
        long now = System.nanoTime();
        ContentValues values = toContentValues(reminder);
        database.update(tableName(medication.getBrand()), values, "Id=" + reminder.getId(), null);
        ReminderNotificationManager.scheduleReminder(reminder, MedicineApp.getAppContext());
        AppUtils.markBackupChanged(MedicineApp.getAppContext());

        BiReporter.sendTiming("intake_reminder_dao_update", now);
    }
}
