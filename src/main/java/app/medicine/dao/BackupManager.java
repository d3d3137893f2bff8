/*
 * Serializes every kit, together with its prescriptions, medicines, shopping list, reminders and
 * intake history, into one JSON document, and restores documents in formats 1 to 11 after evicting
 * and deleting the current kits. writeBackup always emits format 11 with its sections in a fixed
 * order. restore probes the head of the stream for the version number. It then either loads the
 * whole document through org.json (formats 1 and 2) or walks it with a streaming reader, handing
 * off to one restoreVersionN method per format. The nested *Json classes hold a reader for each
 * format and the single current writer for each entity, and the writer and the newest readers must
 * agree on key names, key order and constructor argument positions. Both directions report
 * progress through reportProgress, which also aborts on cancellation, and both fill an errorData
 * map of counts and image sizes that is sent with a timing event on success and on failure.
 */
package app.medicine.dao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import app.core.MedicineApp;
import app.analytics.AppUtils;
import app.analytics.BiReporter;
import app.analytics.CanceledException;
import app.analytics.TaskCallback;
import app.json.JsonReader2;
import app.json.JsonWriter;
import app.medication.Dose;
import app.medication.DoseRecord;
import app.medication.Measurements;
import app.medication.Medication;
import app.medication.Medicine;
import app.medication.MedicineStorage;
import app.medication.Package;
import app.medication.Schedule;
import app.medication.Schedule.DailyRule;
import app.medication.Schedule.HourlyRule;
import app.medication.Schedule.MonthlyRule;
import app.medication.Schedule.RepeatUnit;
import app.medication.Schedule.ScheduleRule;
import app.medication.Schedule.ScheduledDose;
import app.medication.Schedule.Weekday;
import app.medication.Schedule.WeeklyRule;

import com.drabefen.medicinechest.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import drabefen.core.util.Callback;
import drabefen.core.util.Pair;
import drabefen.core.util.Triplet;

import org.apache.commons.lang3.StringUtils;

import lombok.SneakyThrows;
import lombok.val;

/**
 * Holds only static members and nested static classes, so no instance state is shared between
 * calls. Every call works on the repositories reached through MedicineApp, and on the errorData
 * map and BackupContext passed to it.
 */
public class BackupManager {

    @SneakyThrows
    public static void writeBackup(OutputStream stream, Context context, Callback<Triplet> onProgress, TaskCallback task) {
        // Taken before the kits are read, so the reported timing covers the repository reads as
        // well as the JSON writing.
        long startStreamProcessing = System.nanoTime();
        // Collects the per-section counts set below, plus prescription_images_count and
        // prescription_images_size added by writePrescription and encodeImageBase64. It is
        // reported even when writing fails, so partial image statistics show how far the write
        // got.
        HashMap<String, Object> errorData = new HashMap<>();
        // medCount counts both the medicines and the shopping-list entries, because the
        // shopping-list loop adds to it too.
        int medCount = 0;
        int presCount = 0;
        int remCount = 0;
        int histCount = 0;

        // Fetched once and reused by every section, so each keyed section lists the same kit ids
        // in the same order. On restore, the kits array is read first, and the later sections look
        // their kits up by these ids.
        Medication[] kits = MedicineApp.getKitRepository().getAll();
        // Holds the throwable from the try block so that counts and timing can still be recorded
        // before it is rethrown.
        Throwable error = null;
        try {
            // The encoding is fixed to UTF-8, which is also the encoding restore uses when reading
            // the stream back.
            val writer = new JsonWriter(new OutputStreamWriter(stream, "UTF-8"));
            writer.beginObject();
            // "version" must be the first key. restore's probe searches only the first 64
            // characters for it, and the streaming path checks it with expectField right after
            // beginObject. Changing the number written here needs a matching case in restore's
            // switch.
            writer.name("version");
            writer.writeLong(11L);

            // Each section first reports its phase as position N of 6. It then reports position k
            // of kits.length after each kit, so the same callback receives totals that switch
            // between 6 and the kit count.
            reportProgress(onProgress, task, 0, 6, context.getString(R.string.preferences_backup_dialog_message_backup_kit));
            writer.name("kits");
            writer.beginArray();
            int kitNum = 0;
            for (val kit: kits) {
                // Every kit is written in full, including its storage sites and string sets.
                // readKit requires all of these list keys to be present.
                KitJson.writeKit(writer, kit);
                kitNum++;
                // reportProgress checks cancellation before calling back, so a cancelled task
                // stops the backup between kits with a CanceledException.
                reportProgress(onProgress, task, kitNum, kits.length, context.getString(R.string.preferences_backup_dialog_message_backup_kit));
            }
            writer.endArray();

            reportProgress(onProgress, task, 1, 6, context.getString(R.string.preferences_backup_dialog_message_backup_prescriptions));
            writer.name("prescription_list");
            writer.beginObject();
            int presKitNum = 0;
            for (val kit: kits) {
                val pres = MedicineApp.getNoteTable().getAll(kit);
                presCount += pres.length;
                // Kit ids become JSON object keys through String.valueOf. Restore turns them back
                // with Integer.parseInt, so an id of 7 is written as "7" and looked up again as 7.
                writer.name(String.valueOf(kit.getId()));
                writer.beginArray();
                for (val prescription: pres) {
                    // writePrescription also reports progress for each image, with the image count
                    // as the total, and adds to the image count and size entries in errorData.
                    PrescriptionJson.writePrescription(writer, prescription, context, errorData, onProgress, task);
                }
                writer.endArray();
                presKitNum++;
                reportProgress(onProgress, task, presKitNum, kits.length, context.getString(R.string.preferences_backup_dialog_message_backup_prescriptions));
            }
            writer.endObject();

            reportProgress(onProgress, task, 2, 6, context.getString(R.string.preferences_backup_dialog_message_backup_medicines));
            writer.name("medicines");
            writer.beginObject();
            int medKitNum = 0;
            for (val kit: kits) {
                // Only the medicines list of the intake table is read here; the shopping list of
                // the same table is written as a separate section below.
                val med = MedicineApp.getIntakeTable().medicines.getAll(kit);
                medCount += med.length;
                writer.name(String.valueOf(kit.getId()));
                writer.beginArray();
                for (val medicine: med) {
                    MedicineJson.writeMedicine(writer, medicine);
                }
                writer.endArray();
                medKitNum++;
                reportProgress(onProgress, task, medKitNum, kits.length, context.getString(R.string.preferences_backup_dialog_message_backup_medicines));
            }
            writer.endObject();

            // The shopping-list phase reuses the medicines progress message, so the user sees that
            // message for phases 3 and 4.
            reportProgress(onProgress, task, 3, 6, context.getString(R.string.preferences_backup_dialog_message_backup_medicines));
            writer.name("shopping_list");
            writer.beginObject();
            int shopKitNum = 0;
            for (val kit: kits) {
                val shop = MedicineApp.getIntakeTable().shoppingList.getAll(kit);
                // Shopping-list entries are added to medCount, so medicine_count in errorData is
                // medicines plus shopping-list entries across all kits.
                medCount += shop.length;
                writer.name(String.valueOf(kit.getId()));
                writer.beginArray();
                for (val medicine: shop) {
                    MedicineJson.writeMedicine(writer, medicine);
                }
                writer.endArray();
                shopKitNum++;
                reportProgress(onProgress, task, shopKitNum, kits.length, context.getString(R.string.preferences_backup_dialog_message_backup_medicines));
            }
            writer.endObject();

            reportProgress(onProgress, task, 4, 6, context.getString(R.string.preferences_backup_dialog_message_backup_reminders));
            writer.name("reminder_list");
            writer.beginObject();
            int remKitNum = 0;
            for (val kit: kits) {
                val rem = MedicineApp.getReminderTable().getAll(kit);
                remCount += rem.length;
                writer.name(String.valueOf(kit.getId()));
                writer.beginArray();
                for (val reminder: rem) {
                    ReminderJson.writeReminder(writer, reminder);
                }
                writer.endArray();
                remKitNum++;
                reportProgress(onProgress, task, remKitNum, kits.length, context.getString(R.string.preferences_backup_dialog_message_backup_reminders));
            }
            writer.endObject();

            reportProgress(onProgress, task, 5, 6, context.getString(R.string.preferences_backup_dialog_message_backup_intake_history));
            writer.name("intake_history");
            writer.beginObject();
            int histKitNum = 0;
            for (val kit: kits) {
                // The dosage table returns a collection rather than an array here, hence size()
                // instead of length.
                val hist = MedicineApp.getDosageTable().getAll(kit);
                histCount += hist.size();
                writer.name(String.valueOf(kit.getId()));
                writer.beginArray();
                for (val intake: hist) {
                    // Each intake record is written as a flat object. It does not link to any
                    // medicine id, only to the medicine's name.
                    IntakeHistoryJson.writeIntakeHistory(writer, intake);
                }
                writer.endArray();
                histKitNum++;
                reportProgress(onProgress, task, histKitNum, kits.length, context.getString(R.string.preferences_backup_dialog_message_backup_intake_history));
            }
            writer.endObject();

            // Closes the top-level object. restoreVersion11 stops reading after intake_history and
            // never reads a key beyond it.
            writer.endObject();
            // Closing happens inside the try, so a failure while closing is caught and reported
            // like any other write error.
            writer.close();
        } catch (Throwable t) {
            Log.e("example.medicine_chest", "Error during json stream processing", t);
            error = t;
        }

        // The counts are stored after the try, so they exist even when writing stopped early. They
        // then hold the values reached at that point, and the sections not yet written count as
        // zero.
        errorData.put("kit_count", kits.length);
        errorData.put("medicine_count", medCount);
        errorData.put("prescription_count", presCount);
        errorData.put("reminder_count", remCount);
        errorData.put("intake_history_count", histCount);

        // Only a backup written to the end clears the pending changes.
        if (error == null) AppUtils.resetBackupChanges(context);

        // One timing event covers both outcomes: error is null on success and the caught throwable
        // on failure.
        BiReporter.sendTimingWithErrorData("backup_dao_backup_write_to_stream",
                "completed", startStreamProcessing, errorData, error);
        if (error != null) {
            // Rethrown only after reporting, so the caller still sees the original throwable
            // rather than a wrapped one.
            throw error;
        }
    }

    /**
     * Replaces all current kits and their data with the backup read from the stream. The format
     * number picks which restoreVersionN runs. An unsupported number is rejected before any
     * restoreVersionN runs, so current data is not touched in that case. On success it reloads the
     * current kit and clears the pending-change marker, and it reports a timing event on both
     * success and failure.
     */
    public static void restore(InputStream stream, BackupContext backupContext, Callback<Triplet> onProgress,
                               TaskCallback task)
            throws UnsupportedVersionException, IOException, ParseException, JSONException {
        long startStreamProcessing = System.nanoTime();
        // errorData is filled by the chosen restoreVersionN and by the prescription readers. It is
        // sent even when restore fails part way, so the counts it holds then show the sections
        // already finished.
        HashMap<String, Object> errorData = new HashMap<>();
        try {
            // The 4096-character buffer is larger than the 2048-character mark limit below, so the
            // mark stays valid while the probe reads ahead.
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"), 4096);
            // -1 means the probe did not find a version. That value sends the stream to the
            // whole-document path below.
            int version = -1;
            JsonReader2 jsonReader = null;
            JSONObject json = null;
            // peek at the head of the stream to pick streaming or whole-document parsing
            reader.mark(2048);
            char[] buffer = new char[64];
            // read may fill fewer than 64 characters for a short stream. The slots left over stay
            // '\0' and simply do not match the search.
            reader.read(buffer);
            String probe = new String(buffer);
            // The position must be greater than zero because a JSON object starts with '{', so a
            // real key can never begin at index 0.
            int probePos = probe.indexOf("\"version\":");
            if (probePos > 0) {
                int probePosEnd = probe.indexOf(",", probePos);
                // The digits run from just after the 10-character "version": token up to the next
                // comma. For input starting {"version":11,"kits":[ probePos is 1, the digits begin
                // at 11 and the comma is at 13, so substring(11, 13) gives "11". The parse
                // therefore requires the number to follow the colon with no space and a comma
                // inside the 64 probed characters.
                version = Integer.parseInt(probe.substring(probePos + 10, probePosEnd));
            }
            // Rewinds to the mark so that whichever parser is chosen sees the stream from its
            // opening brace.
            reader.reset();
            // Formats 1 and 2, and any stream whose probe failed, are loaded whole into an
            // org.json tree. Formats 3 and later are read one value at a time, so the whole
            // document, images included, is never built in memory at once.
            if (version == -1 || version < 3) {
                json = readJson(reader);
                // getInt throws JSONException when the loaded document has no "version" key, which
                // ends the restore before any kit is evicted.
                version = json.getInt("version");
            } else {
                jsonReader = new JsonReader2(reader);
                jsonReader.beginObject();
                // In the streaming path "version" must be the very first key, which is how
                // writeBackup emits it.
                expectField(jsonReader, "version");
                version = jsonReader.nextInt();
            }
            // The version is stored before dispatching, so a failure inside any restoreVersionN is
            // reported together with the format it was reading.
            errorData.put("version", version);
            // Formats 1 and 2 receive only the parsed tree, while formats 3 to 11 receive the
            // streaming reader, the BackupContext and the progress callbacks.
            switch (version) {
                case 1:
                    restoreVersion1(json, errorData);
                    break;
                case 2:
                    restoreVersion2(json, errorData);
                    break;
                case 3:
                    restoreVersion3(jsonReader, errorData, backupContext, onProgress, task);
                    break;
                case 4:
                    restoreVersion4(jsonReader, errorData, backupContext, onProgress, task);
                    break;
                case 5:
                    restoreVersion5(jsonReader, errorData, backupContext, onProgress, task);
                    break;
                case 6:
                    restoreVersion6(jsonReader, errorData, backupContext, onProgress, task);
                    break;
                case 7:
                    restoreVersion7(jsonReader, errorData, backupContext, onProgress, task);
                    break;
                case 8:
                    restoreVersion8(jsonReader, errorData, backupContext, onProgress, task);
                    break;
                case 9:
                    restoreVersion9(jsonReader, errorData, backupContext, onProgress, task);
                    break;
                case 10:
                    restoreVersion10(jsonReader, errorData, backupContext, onProgress, task);
                    break;
                case 11:
                    restoreVersion11(jsonReader, errorData, backupContext, onProgress, task);
                    break;
                // Unknown numbers, including formats newer than 11, end up here after only the
                // version has been read. No restoreVersionN has run at that point, so current data
                // is left as it was.
                default:
                    final String versionStr = String.valueOf(version);
                    Log.e("example.medicine_chest", "Unsupported backup version: " + versionStr);
                    throw new UnsupportedVersionException(versionStr);
            }
            // Closed only after the format reader returns. The top-level closing brace is never
            // consumed, and every key after intake_history is ignored.
            reader.close();

            // Runs only after every section has been restored, since the kits that existed before
            // were evicted and deleted.
            MedicineApp.loadCurrentKit();
            AppUtils.resetBackupChanges(backupContext.context);
        } catch (Throwable t) {
            BiReporter.sendTimingWithErrorData("backup_dao_restore",
                    "completed", startStreamProcessing, errorData, t);
            throw t;
        }
        // Reached only when nothing was thrown, so each restore sends exactly one timing event.
        BiReporter.sendTimingWithErrorData("backup_dao_restore",
                "completed", startStreamProcessing, errorData, null);
    }

    /**
     * Reads the rest of the stream and drops line breaks between lines. JSON needs no newlines
     * between tokens and cannot hold a raw newline inside a string, so dropping them keeps the
     * document's meaning. An empty stream yields "", which JSONObject rejects with JSONException.
     */
    private static JSONObject readJson(BufferedReader reader) throws IOException, JSONException {
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        return new JSONObject(builder.toString());
    }

    /**
     * Reads format 10. It uses the same kit, prescription and intake-history readers as format 11.
     * Medicines are added with insert rather than restore, and reminders are read with
     * readReminderV5, which keeps no reminder start date, note or snooze delay, and no start date
     * or interval for each rule.
     */
    private static void restoreVersion10(JsonReader2 reader, HashMap<String, Object> errorData,
                                         BackupContext backupContext, Callback<Triplet> onProgress,
                                         TaskCallback task)
            throws ParseException, JSONException {
        int histCount = 0;
        // The existing kits are listed and evicted first. deleteAll then runs only after the
        // "kits" key has been confirmed, so a file with the wrong first section fails before
        // anything is deleted.
        Medication[] kits = MedicineApp.getKitRepository().getAll();
        for (val kit: kits) {
            evictKit(kit);
        }
        reportProgress(onProgress, task, 0, 6, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_kit));
        expectField(reader, "kits");
        // Every later section resolves kits by id against the kits restored just below, which is
        // why the kits array must come first in the file.
        MedicineApp.getKitRepository().deleteAll();
        reader.beginArray();
        while (reader.hasNext()) {
            // Each kit keeps the id read from the file, and the later sections use those ids as
            // their object keys.
            MedicineApp.getKitRepository().restoreKit(KitJson.readKit(reader));
        }
        reader.endArray();
        // The count is taken from the repository after restoring, not from the array, so it shows
        // what the repository now holds.
        errorData.put("kit_count", MedicineApp.getKitRepository().getAll().length);

        int presCount = 0;
        reportProgress(onProgress, task, 1, 6, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_prescriptions));
        expectField(reader, "prescription_list");
        reader.beginObject();
        while (reader.hasNext()) {
            // Section keys are kit ids written as decimal strings. A key that is not a number
            // makes Integer.parseInt throw, which aborts the restore part way.
            val kit = MedicineApp.getKitRepository().getById(Integer.parseInt(reader.nextName()));
            reader.beginArray();
            while (reader.hasNext()) {
                presCount += 1;
                // readPrescriptionRemote may save image files and add their names to the Package,
                // and it records non-critical image errors in backupContext.
                MedicineApp.getNoteTable().insert(kit, PrescriptionJson.readPrescriptionRemote(kit, reader, backupContext, errorData, onProgress, task));
            }
            reader.endArray();
        }
        reader.endObject();

        reportProgress(onProgress, task, 2, 6, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_medicines));
        expectField(reader, "medicines");
        int medCount = 0;
        reader.beginObject();
        while (reader.hasNext()) {
            val kitId = Integer.parseInt(reader.nextName());
            val kit = MedicineApp.getKitRepository().getById(kitId);
            reader.beginArray();
            while (reader.hasNext()) {
                medCount += 1;
                // Format 10 adds medicines with insert, unlike format 11, which calls restore for
                // this list.
                MedicineApp.getIntakeTable().medicines.insert(kit, MedicineJson.readMedicine(kit, reader));
            }
            reader.endArray();
        }
        reader.endObject();

        reportProgress(onProgress, task, 3, 6, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_medicines));
        expectField(reader, "shopping_list");
        reader.beginObject();
        while (reader.hasNext()) {
            val kitId = Integer.parseInt(reader.nextName());
            val kit = MedicineApp.getKitRepository().getById(kitId);
            reader.beginArray();
            while (reader.hasNext()) {
                // Shopping-list entries add to medCount, matching how writeBackup counts them.
                medCount += 1;
                MedicineApp.getIntakeTable().shoppingList.insert(kit, MedicineJson.readMedicine(kit, reader));
            }
            reader.endArray();
        }
        reader.endObject();

        int remCount = 0;
        reportProgress(onProgress, task, 4, 6, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_reminders));
        expectField(reader, "reminder_list");
        reader.beginObject();
        while (reader.hasNext()) {
            val kit = MedicineApp.getKitRepository().getById(Integer.parseInt(reader.nextName()));
            reader.beginArray();
            while (reader.hasNext()) {
                remCount += 1;
                // Reminders go through the reminder table's restore for every streaming format,
                // while prescriptions, shopping lists and intake history use insert.
                MedicineApp.getReminderTable().restore(kit, ReminderJson.readReminderV5(kit, reader));
            }
            reader.endArray();
        }
        reader.endObject();

        reportProgress(onProgress, task, 5, 6, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_intake_history));
        expectField(reader, "intake_history");
        reader.beginObject();
        while (reader.hasNext()) {
            val kit = MedicineApp.getKitRepository().getById(Integer.parseInt(reader.nextName()));
            reader.beginArray();
            while (reader.hasNext()) {
                histCount += 1;
                // Only the name, date, amount and form of the parsed record are passed on. The
                // value given as the record's last constructor argument is not used here.
                val intake = IntakeHistoryJson.readIntakeHistoryV2(reader);
                MedicineApp.getDosageTable().insert(kit, intake.getName(), intake.getDate(),
                        intake.getDose().getAmount(), intake.getDose().getForm());
            }
            reader.endArray();
        }
        reader.endObject();

        // The counts are stored only once every section has been read, so a failure part way
        // leaves only kit_count and any image statistics in errorData.
        errorData.put("medicine_count", medCount);
        errorData.put("prescription_count", presCount);
        errorData.put("reminder_count", remCount);
        errorData.put("intake_history_count", histCount);
    }

    /**
     * Reads format 11, the format writeBackup produces. Each section is read in the order it was
     * written, and each expectField call enforces that order. The readers used are readKit,
     * readPrescriptionRemote, readMedicine, readReminder and readIntakeHistoryV2, which are the
     * counterparts of the writers used by writeBackup.
     */
    private static void restoreVersion11(JsonReader2 reader, HashMap<String, Object> errorData,
                                         BackupContext backupContext, Callback<Triplet> onProgress,
                                         TaskCallback task)
            throws ParseException, JSONException {
        int histCount = 0;
        Medication[] kits = MedicineApp.getKitRepository().getAll();
        for (val kit: kits) {
            // Every existing kit is evicted before deleteAll, for the same reasons as in the older
            // formats.
            evictKit(kit);
        }
        reportProgress(onProgress, task, 0, 6, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_kit));
        expectField(reader, "kits");
        MedicineApp.getKitRepository().deleteAll();
        reader.beginArray();
        while (reader.hasNext()) {
            // readKit builds each kit with all six string and storage sets that writeKit emits,
            // and it requires all of those keys to be present.
            MedicineApp.getKitRepository().restoreKit(KitJson.readKit(reader));
        }
        reader.endArray();
        errorData.put("kit_count", MedicineApp.getKitRepository().getAll().length);

        int presCount = 0;
        reportProgress(onProgress, task, 1, 6, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_prescriptions));
        expectField(reader, "prescription_list");
        reader.beginObject();
        while (reader.hasNext()) {
            val kit = MedicineApp.getKitRepository().getById(Integer.parseInt(reader.nextName()));
            reader.beginArray();
            while (reader.hasNext()) {
                presCount += 1;
                // Prescription images are written to new photo files as they are read, so the
                // image progress reports appear inside this phase.
                MedicineApp.getNoteTable().insert(kit, PrescriptionJson.readPrescriptionRemote(kit, reader, backupContext, errorData, onProgress, task));
            }
            reader.endArray();
        }
        reader.endObject();

        reportProgress(onProgress, task, 2, 6, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_medicines));
        expectField(reader, "medicines");
        int medCount = 0;
        reader.beginObject();
        while (reader.hasNext()) {
            val kitId = Integer.parseInt(reader.nextName());
            val kit = MedicineApp.getKitRepository().getById(kitId);
            reader.beginArray();
            while (reader.hasNext()) {
                medCount += 1;
                // Medicines in format 11 go through restore, while the shopping list below and
                // medicines in formats 3 to 10 use insert.
                MedicineApp.getIntakeTable().medicines.restore(kit, MedicineJson.readMedicine(kit, reader));
            }
            reader.endArray();
        }
        reader.endObject();

        reportProgress(onProgress, task, 3, 6, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_medicines));
        expectField(reader, "shopping_list");
        reader.beginObject();
        while (reader.hasNext()) {
            val kitId = Integer.parseInt(reader.nextName());
            val kit = MedicineApp.getKitRepository().getById(kitId);
            reader.beginArray();
            while (reader.hasNext()) {
                medCount += 1;
                // The shopping list is still added with insert, even though it is read with the
                // same readMedicine used for medicines above.
                MedicineApp.getIntakeTable().shoppingList.insert(kit, MedicineJson.readMedicine(kit, reader));
            }
            reader.endArray();
        }
        reader.endObject();

        int remCount = 0;
        reportProgress(onProgress, task, 4, 6, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_reminders));
        expectField(reader, "reminder_list");
        reader.beginObject();
        while (reader.hasNext()) {
            val kit = MedicineApp.getKitRepository().getById(Integer.parseInt(reader.nextName()));
            reader.beginArray();
            while (reader.hasNext()) {
                remCount += 1;
                // readReminder is the only reader that keeps the reminder's start date, note and
                // snooze delay, along with the start date and repeat interval of each rule.
                MedicineApp.getReminderTable().restore(kit, ReminderJson.readReminder(kit, reader));
            }
            reader.endArray();
        }
        reader.endObject();

        reportProgress(onProgress, task, 5, 6, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_intake_history));
        expectField(reader, "intake_history");
        reader.beginObject();
        while (reader.hasNext()) {
            val kit = MedicineApp.getKitRepository().getById(Integer.parseInt(reader.nextName()));
            reader.beginArray();
            while (reader.hasNext()) {
                histCount += 1;
                // readIntakeHistoryV2 keeps the dose form, which format 8 and older do not carry.
                val intake = IntakeHistoryJson.readIntakeHistoryV2(reader);
                MedicineApp.getDosageTable().insert(kit, intake.getName(), intake.getDate(),
                        intake.getDose().getAmount(), intake.getDose().getForm());
            }
            reader.endArray();
        }
        reader.endObject();

        errorData.put("medicine_count", medCount);
        errorData.put("prescription_count", presCount);
        errorData.put("reminder_count", remCount);
        errorData.put("intake_history_count", histCount);
    }

    /**
     * Reads format 9. Its kits carry dose-form lists but no active-substance or acquire-place
     * lists. Medicines use readMedicineV8, which reads storage as a plain string and has no
     * purchase or manufacturer fields. Reminders use readReminderV5.
     */
    private static void restoreVersion9(JsonReader2 reader, HashMap<String, Object> errorData,
                                        BackupContext backupContext, Callback<Triplet> onProgress,
                                        TaskCallback task)
            throws ParseException, JSONException {
        int histCount = 0;
        Medication[] kits = MedicineApp.getKitRepository().getAll();
        for (val kit: kits) {
            evictKit(kit);
        }
        reportProgress(onProgress, task, 0, 6, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_kit));
        expectField(reader, "kits");
        MedicineApp.getKitRepository().deleteAll();
        reader.beginArray();
        while (reader.hasNext()) {
            // readKitWithDoseForms leaves the active-substance and acquire-place sets of each kit
            // empty.
            MedicineApp.getKitRepository().restoreKit(KitJson.readKitWithDoseForms(reader));
        }
        reader.endArray();
        errorData.put("kit_count", MedicineApp.getKitRepository().getAll().length);

        int presCount = 0;
        reportProgress(onProgress, task, 1, 6, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_prescriptions));
        expectField(reader, "prescription_list");
        reader.beginObject();
        while (reader.hasNext()) {
            val kit = MedicineApp.getKitRepository().getById(Integer.parseInt(reader.nextName()));
            reader.beginArray();
            while (reader.hasNext()) {
                presCount += 1;
                MedicineApp.getNoteTable().insert(kit, PrescriptionJson.readPrescriptionRemote(kit, reader, backupContext, errorData, onProgress, task));
            }
            reader.endArray();
        }
        reader.endObject();

        reportProgress(onProgress, task, 2, 6, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_medicines));
        expectField(reader, "medicines");
        int medCount = 0;
        reader.beginObject();
        while (reader.hasNext()) {
            val kitId = Integer.parseInt(reader.nextName());
            val kit = MedicineApp.getKitRepository().getById(kitId);
            reader.beginArray();
            while (reader.hasNext()) {
                medCount += 1;
                // readMedicineV8 reads the structured "dose" string and the "prescriptionIds"
                // list, but still reads storage as a plain name.
                MedicineApp.getIntakeTable().medicines.insert(kit, MedicineJson.readMedicineV8(kit, reader));
            }
            reader.endArray();
        }
        reader.endObject();

        reportProgress(onProgress, task, 3, 6, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_medicines));
        expectField(reader, "shopping_list");
        reader.beginObject();
        while (reader.hasNext()) {
            val kitId = Integer.parseInt(reader.nextName());
            val kit = MedicineApp.getKitRepository().getById(kitId);
            reader.beginArray();
            while (reader.hasNext()) {
                medCount += 1;
                MedicineApp.getIntakeTable().shoppingList.insert(kit, MedicineJson.readMedicineV8(kit, reader));
            }
            reader.endArray();
        }
        reader.endObject();

        int remCount = 0;
        reportProgress(onProgress, task, 4, 6, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_reminders));
        expectField(reader, "reminder_list");
        reader.beginObject();
        while (reader.hasNext()) {
            val kit = MedicineApp.getKitRepository().getById(Integer.parseInt(reader.nextName()));
            reader.beginArray();
            while (reader.hasNext()) {
                remCount += 1;
                // readReminderV5 reads "dose_v2" strings for each intake, as format 11 does, but
                // keeps no start dates or intervals.
                MedicineApp.getReminderTable().restore(kit, ReminderJson.readReminderV5(kit, reader));
            }
            reader.endArray();
        }
        reader.endObject();

        reportProgress(onProgress, task, 5, 6, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_intake_history));
        expectField(reader, "intake_history");
        reader.beginObject();
        while (reader.hasNext()) {
            val kit = MedicineApp.getKitRepository().getById(Integer.parseInt(reader.nextName()));
            reader.beginArray();
            while (reader.hasNext()) {
                histCount += 1;
                // Format 9 history entries carry a dose form, so the V2 reader is used.
                val intake = IntakeHistoryJson.readIntakeHistoryV2(reader);
                MedicineApp.getDosageTable().insert(kit, intake.getName(), intake.getDate(),
                        intake.getDose().getAmount(), intake.getDose().getForm());
            }
            reader.endArray();
        }
        reader.endObject();

        errorData.put("medicine_count", medCount);
        errorData.put("prescription_count", presCount);
        errorData.put("reminder_count", remCount);
        errorData.put("intake_history_count", histCount);
    }

    /**
     * Reads format 8. Kits are read with readKitMinimal, medicines with readMedicineV7, which
     * keeps a list of expiration dates and numeric doses, and reminders with readReminderV4.
     * Intake history entries carry no dose form.
     */
    private static void restoreVersion8(JsonReader2 reader, HashMap<String, Object> errorData,
                                        BackupContext backupContext, Callback<Triplet> onProgress,
                                        TaskCallback task)
            throws ParseException, JSONException {
        int histCount = 0;
        Medication[] kits = MedicineApp.getKitRepository().getAll();
        for (val kit: kits) {
            evictKit(kit);
        }
        reportProgress(onProgress, task, 0, 6, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_kit));
        expectField(reader, "kits");
        MedicineApp.getKitRepository().deleteAll();
        reader.beginArray();
        while (reader.hasNext()) {
            // readKitMinimal skips syncRoot and gives each kit empty active-substance,
            // acquire-place and dose-form sets.
            MedicineApp.getKitRepository().restoreKit(KitJson.readKitMinimal(reader));
        }
        reader.endArray();
        errorData.put("kit_count", MedicineApp.getKitRepository().getAll().length);

        int presCount = 0;
        reportProgress(onProgress, task, 1, 6, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_prescriptions));
        expectField(reader, "prescription_list");
        reader.beginObject();
        while (reader.hasNext()) {
            val kit = MedicineApp.getKitRepository().getById(Integer.parseInt(reader.nextName()));
            reader.beginArray();
            while (reader.hasNext()) {
                presCount += 1;
                MedicineApp.getNoteTable().insert(kit, PrescriptionJson.readPrescriptionRemote(kit, reader, backupContext, errorData, onProgress, task));
            }
            reader.endArray();
        }
        reader.endObject();

        reportProgress(onProgress, task, 2, 6, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_medicines));
        expectField(reader, "medicines");
        int medCount = 0;
        reader.beginObject();
        while (reader.hasNext()) {
            val kitId = Integer.parseInt(reader.nextName());
            val kit = MedicineApp.getKitRepository().getById(kitId);
            reader.beginArray();
            while (reader.hasNext()) {
                medCount += 1;
                // readMedicineV7 reads "expirationDates" as a list of epoch milliseconds and
                // "dosage" as a plain number.
                MedicineApp.getIntakeTable().medicines.insert(kit, MedicineJson.readMedicineV7(kit, reader));
            }
            reader.endArray();
        }
        reader.endObject();

        reportProgress(onProgress, task, 3, 6, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_medicines));
        expectField(reader, "shopping_list");
        reader.beginObject();
        while (reader.hasNext()) {
            val kitId = Integer.parseInt(reader.nextName());
            val kit = MedicineApp.getKitRepository().getById(kitId);
            reader.beginArray();
            while (reader.hasNext()) {
                medCount += 1;
                MedicineApp.getIntakeTable().shoppingList.insert(kit, MedicineJson.readMedicineV7(kit, reader));
            }
            reader.endArray();
        }
        reader.endObject();

        int remCount = 0;
        reportProgress(onProgress, task, 4, 6, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_reminders));
        expectField(reader, "reminder_list");
        reader.beginObject();
        while (reader.hasNext()) {
            val kit = MedicineApp.getKitRepository().getById(Integer.parseInt(reader.nextName()));
            reader.beginArray();
            while (reader.hasNext()) {
                remCount += 1;
                // readReminderV4 reads numeric intake doses and the snooze flag, with the delay
                // fixed at 1.
                MedicineApp.getReminderTable().restore(kit, ReminderJson.readReminderV4(kit, reader));
            }
            reader.endArray();
        }
        reader.endObject();

        reportProgress(onProgress, task, 5, 6, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_intake_history));
        expectField(reader, "intake_history");
        reader.beginObject();
        while (reader.hasNext()) {
            val kit = MedicineApp.getKitRepository().getById(Integer.parseInt(reader.nextName()));
            reader.beginArray();
            while (reader.hasNext()) {
                histCount += 1;
                // readIntakeHistory ignores dose forms, so every restored record gets a null form.
                val intake = IntakeHistoryJson.readIntakeHistory(reader);
                MedicineApp.getDosageTable().insert(kit, intake.getName(), intake.getDate(),
                        intake.getDose().getAmount(), intake.getDose().getForm());
            }
            reader.endArray();
        }
        reader.endObject();

        errorData.put("medicine_count", medCount);
        errorData.put("prescription_count", presCount);
        errorData.put("reminder_count", remCount);
        errorData.put("intake_history_count", histCount);
    }

    /**
     * Reads format 7, which matches format 8 except that medicines use readMedicineV6, which keeps
     * a single "expirationDate" string instead of a list.
     */
    private static void restoreVersion7(JsonReader2 reader, HashMap<String, Object> errorData,
                                        BackupContext backupContext, Callback<Triplet> onProgress,
                                        TaskCallback task)
            throws ParseException, JSONException {
        int histCount = 0;
        Medication[] kits = MedicineApp.getKitRepository().getAll();
        for (val kit: kits) {
            evictKit(kit);
        }
        reportProgress(onProgress, task, 0, 6, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_kit));
        expectField(reader, "kits");
        MedicineApp.getKitRepository().deleteAll();
        reader.beginArray();
        while (reader.hasNext()) {
            MedicineApp.getKitRepository().restoreKit(KitJson.readKitMinimal(reader));
        }
        reader.endArray();
        errorData.put("kit_count", MedicineApp.getKitRepository().getAll().length);

        int presCount = 0;
        reportProgress(onProgress, task, 1, 6, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_prescriptions));
        expectField(reader, "prescription_list");
        reader.beginObject();
        while (reader.hasNext()) {
            val kit = MedicineApp.getKitRepository().getById(Integer.parseInt(reader.nextName()));
            reader.beginArray();
            while (reader.hasNext()) {
                presCount += 1;
                MedicineApp.getNoteTable().insert(kit, PrescriptionJson.readPrescriptionRemote(kit, reader, backupContext, errorData, onProgress, task));
            }
            reader.endArray();
        }
        reader.endObject();

        reportProgress(onProgress, task, 2, 6, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_medicines));
        expectField(reader, "medicines");
        int medCount = 0;
        reader.beginObject();
        while (reader.hasNext()) {
            val kitId = Integer.parseInt(reader.nextName());
            val kit = MedicineApp.getKitRepository().getById(kitId);
            reader.beginArray();
            while (reader.hasNext()) {
                medCount += 1;
                // readMedicineV6 turns its single expiration date into a list of zero or one
                // entries through toDateList.
                MedicineApp.getIntakeTable().medicines.insert(kit, MedicineJson.readMedicineV6(kit, reader));
            }
            reader.endArray();
        }
        reader.endObject();

        reportProgress(onProgress, task, 3, 6, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_medicines));
        expectField(reader, "shopping_list");
        reader.beginObject();
        while (reader.hasNext()) {
            val kitId = Integer.parseInt(reader.nextName());
            val kit = MedicineApp.getKitRepository().getById(kitId);
            reader.beginArray();
            while (reader.hasNext()) {
                medCount += 1;
                MedicineApp.getIntakeTable().shoppingList.insert(kit, MedicineJson.readMedicineV6(kit, reader));
            }
            reader.endArray();
        }
        reader.endObject();

        int remCount = 0;
        reportProgress(onProgress, task, 4, 6, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_reminders));
        expectField(reader, "reminder_list");
        reader.beginObject();
        while (reader.hasNext()) {
            val kit = MedicineApp.getKitRepository().getById(Integer.parseInt(reader.nextName()));
            reader.beginArray();
            while (reader.hasNext()) {
                remCount += 1;
                MedicineApp.getReminderTable().restore(kit, ReminderJson.readReminderV4(kit, reader));
            }
            reader.endArray();
        }
        reader.endObject();

        reportProgress(onProgress, task, 5, 6, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_intake_history));
        expectField(reader, "intake_history");
        reader.beginObject();
        while (reader.hasNext()) {
            val kit = MedicineApp.getKitRepository().getById(Integer.parseInt(reader.nextName()));
            reader.beginArray();
            while (reader.hasNext()) {
                histCount += 1;
                // Intake history in format 7 has the same shape as in format 8.
                val intake = IntakeHistoryJson.readIntakeHistory(reader);
                MedicineApp.getDosageTable().insert(kit, intake.getName(), intake.getDate(),
                        intake.getDose().getAmount(), intake.getDose().getForm());
            }
            reader.endArray();
        }
        reader.endObject();

        errorData.put("medicine_count", medCount);
        errorData.put("prescription_count", presCount);
        errorData.put("reminder_count", remCount);
        errorData.put("intake_history_count", histCount);
    }

    /**
     * Reads format 6, which matches format 7 except that medicines use readMedicineV5. That reader
     * has no shelf-life, notice-days or opened-date fields, so those stay null.
     */
    private static void restoreVersion6(JsonReader2 reader, HashMap<String, Object> errorData,
                                        BackupContext backupContext, Callback<Triplet> onProgress,
                                        TaskCallback task)
            throws ParseException, JSONException {
        int histCount = 0;
        Medication[] kits = MedicineApp.getKitRepository().getAll();
        for (val kit: kits) {
            evictKit(kit);
        }
        reportProgress(onProgress, task, 0, 6, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_kit));
        expectField(reader, "kits");
        MedicineApp.getKitRepository().deleteAll();
        reader.beginArray();
        while (reader.hasNext()) {
            MedicineApp.getKitRepository().restoreKit(KitJson.readKitMinimal(reader));
        }
        reader.endArray();
        errorData.put("kit_count", MedicineApp.getKitRepository().getAll().length);

        int presCount = 0;
        reportProgress(onProgress, task, 1, 6, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_prescriptions));
        expectField(reader, "prescription_list");
        reader.beginObject();
        while (reader.hasNext()) {
            val kit = MedicineApp.getKitRepository().getById(Integer.parseInt(reader.nextName()));
            reader.beginArray();
            while (reader.hasNext()) {
                presCount += 1;
                MedicineApp.getNoteTable().insert(kit, PrescriptionJson.readPrescriptionRemote(kit, reader, backupContext, errorData, onProgress, task));
            }
            reader.endArray();
        }
        reader.endObject();

        reportProgress(onProgress, task, 2, 6, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_medicines));
        expectField(reader, "medicines");
        int medCount = 0;
        reader.beginObject();
        while (reader.hasNext()) {
            val kitId = Integer.parseInt(reader.nextName());
            val kit = MedicineApp.getKitRepository().getById(kitId);
            reader.beginArray();
            while (reader.hasNext()) {
                medCount += 1;
                // readMedicineV5 keeps a medicine's own intake history, without dose forms, as
                // Measurements.
                MedicineApp.getIntakeTable().medicines.insert(kit, MedicineJson.readMedicineV5(kit, reader));
            }
            reader.endArray();
        }
        reader.endObject();

        reportProgress(onProgress, task, 3, 6, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_medicines));
        expectField(reader, "shopping_list");
        reader.beginObject();
        while (reader.hasNext()) {
            val kitId = Integer.parseInt(reader.nextName());
            val kit = MedicineApp.getKitRepository().getById(kitId);
            reader.beginArray();
            while (reader.hasNext()) {
                medCount += 1;
                MedicineApp.getIntakeTable().shoppingList.insert(kit, MedicineJson.readMedicineV5(kit, reader));
            }
            reader.endArray();
        }
        reader.endObject();

        int remCount = 0;
        reportProgress(onProgress, task, 4, 6, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_reminders));
        expectField(reader, "reminder_list");
        reader.beginObject();
        while (reader.hasNext()) {
            val kit = MedicineApp.getKitRepository().getById(Integer.parseInt(reader.nextName()));
            reader.beginArray();
            while (reader.hasNext()) {
                remCount += 1;
                MedicineApp.getReminderTable().restore(kit, ReminderJson.readReminderV4(kit, reader));
            }
            reader.endArray();
        }
        reader.endObject();

        reportProgress(onProgress, task, 5, 6, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_intake_history));
        expectField(reader, "intake_history");
        reader.beginObject();
        while (reader.hasNext()) {
            val kit = MedicineApp.getKitRepository().getById(Integer.parseInt(reader.nextName()));
            reader.beginArray();
            while (reader.hasNext()) {
                histCount += 1;
                // Format 6 is the oldest format that has the intake_history section.
                val intake = IntakeHistoryJson.readIntakeHistory(reader);
                MedicineApp.getDosageTable().insert(kit, intake.getName(), intake.getDate(),
                        intake.getDose().getAmount(), intake.getDose().getForm());
            }
            reader.endArray();
        }
        reader.endObject();

        errorData.put("medicine_count", medCount);
        errorData.put("prescription_count", presCount);
        errorData.put("reminder_count", remCount);
        errorData.put("intake_history_count", histCount);
    }

    /**
     * Reads format 5. It has five sections, with no intake_history, so progress totals are 5 and
     * errorData gets no intake_history_count. Medicines use readMedicineV4 and reminders use
     * readReminderV4.
     */
    private static void restoreVersion5(JsonReader2 reader, HashMap<String, Object> errorData,
                                        BackupContext backupContext, Callback<Triplet> onProgress,
                                        TaskCallback task)
            throws ParseException, JSONException {
        Medication[] kits = MedicineApp.getKitRepository().getAll();
        for (val kit: kits) {
            evictKit(kit);
        }
        reportProgress(onProgress, task, 0, 5, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_kit));
        expectField(reader, "kits");
        MedicineApp.getKitRepository().deleteAll();
        reader.beginArray();
        while (reader.hasNext()) {
            // Kits are read the same way as in formats 4 to 8.
            MedicineApp.getKitRepository().restoreKit(KitJson.readKitMinimal(reader));
        }
        reader.endArray();
        errorData.put("kit_count", MedicineApp.getKitRepository().getAll().length);

        int presCount = 0;
        reportProgress(onProgress, task, 1, 5, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_prescriptions));
        expectField(reader, "prescription_list");
        reader.beginObject();
        while (reader.hasNext()) {
            val kit = MedicineApp.getKitRepository().getById(Integer.parseInt(reader.nextName()));
            reader.beginArray();
            while (reader.hasNext()) {
                presCount += 1;
                MedicineApp.getNoteTable().insert(kit, PrescriptionJson.readPrescriptionRemote(kit, reader, backupContext, errorData, onProgress, task));
            }
            reader.endArray();
        }
        reader.endObject();

        reportProgress(onProgress, task, 2, 5, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_medicines));
        expectField(reader, "medicines");
        int medCount = 0;
        reader.beginObject();
        while (reader.hasNext()) {
            val kitId = Integer.parseInt(reader.nextName());
            val kit = MedicineApp.getKitRepository().getById(kitId);
            reader.beginArray();
            while (reader.hasNext()) {
                medCount += 1;
                // readMedicineV4 differs from readMedicineV3 only by skipping "remoteId".
                MedicineApp.getIntakeTable().medicines.insert(kit, MedicineJson.readMedicineV4(kit, reader));
            }
            reader.endArray();
        }
        reader.endObject();

        reportProgress(onProgress, task, 3, 5, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_medicines));
        expectField(reader, "shopping_list");
        reader.beginObject();
        while (reader.hasNext()) {
            val kitId = Integer.parseInt(reader.nextName());
            val kit = MedicineApp.getKitRepository().getById(kitId);
            reader.beginArray();
            while (reader.hasNext()) {
                medCount += 1;
                MedicineApp.getIntakeTable().shoppingList.insert(kit, MedicineJson.readMedicineV4(kit, reader));
            }
            reader.endArray();
        }
        reader.endObject();

        int remCount = 0;
        reportProgress(onProgress, task, 4, 5, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_reminders));
        expectField(reader, "reminder_list");
        reader.beginObject();
        while (reader.hasNext()) {
            val kit = MedicineApp.getKitRepository().getById(Integer.parseInt(reader.nextName()));
            reader.beginArray();
            while (reader.hasNext()) {
                remCount += 1;
                // Format 5 reminders carry the snooze flag that format 4 lacks.
                MedicineApp.getReminderTable().restore(kit, ReminderJson.readReminderV4(kit, reader));
            }
            reader.endArray();
        }
        reader.endObject();

        errorData.put("medicine_count", medCount);
        errorData.put("prescription_count", presCount);
        errorData.put("reminder_count", remCount);
    }

    /**
     * Reads format 4. It matches format 5 except that reminders use readReminderV3, which has no
     * snooze flag, so every restored reminder is not snoozed.
     */
    private static void restoreVersion4(JsonReader2 reader, HashMap<String, Object> errorData,
                                        BackupContext backupContext, Callback<Triplet> onProgress,
                                        TaskCallback task)
            throws ParseException, JSONException {
        Medication[] kits = MedicineApp.getKitRepository().getAll();
        for (val kit: kits) {
            evictKit(kit);
        }
        reportProgress(onProgress, task, 0, 5, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_kit));
        expectField(reader, "kits");
        MedicineApp.getKitRepository().deleteAll();
        reader.beginArray();
        while (reader.hasNext()) {
            // readKitMinimal accepts and skips "syncRoot", a key that readKitCompact for format 3
            // does not handle.
            MedicineApp.getKitRepository().restoreKit(KitJson.readKitMinimal(reader));
        }
        reader.endArray();
        errorData.put("kit_count", MedicineApp.getKitRepository().getAll().length);

        int presCount = 0;
        reportProgress(onProgress, task, 1, 5, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_prescriptions));
        expectField(reader, "prescription_list");
        reader.beginObject();
        while (reader.hasNext()) {
            val kit = MedicineApp.getKitRepository().getById(Integer.parseInt(reader.nextName()));
            reader.beginArray();
            while (reader.hasNext()) {
                presCount += 1;
                MedicineApp.getNoteTable().insert(kit, PrescriptionJson.readPrescriptionRemote(kit, reader, backupContext, errorData, onProgress, task));
            }
            reader.endArray();
        }
        reader.endObject();

        reportProgress(onProgress, task, 2, 5, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_medicines));
        expectField(reader, "medicines");
        int medCount = 0;
        reader.beginObject();
        while (reader.hasNext()) {
            val kitId = Integer.parseInt(reader.nextName());
            val kit = MedicineApp.getKitRepository().getById(kitId);
            reader.beginArray();
            while (reader.hasNext()) {
                medCount += 1;
                // Medicines in format 4 are read with the same reader as in format 5.
                MedicineApp.getIntakeTable().medicines.insert(kit, MedicineJson.readMedicineV4(kit, reader));
            }
            reader.endArray();
        }
        reader.endObject();

        reportProgress(onProgress, task, 3, 5, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_medicines));
        expectField(reader, "shopping_list");
        reader.beginObject();
        while (reader.hasNext()) {
            val kitId = Integer.parseInt(reader.nextName());
            val kit = MedicineApp.getKitRepository().getById(kitId);
            reader.beginArray();
            while (reader.hasNext()) {
                medCount += 1;
                MedicineApp.getIntakeTable().shoppingList.insert(kit, MedicineJson.readMedicineV4(kit, reader));
            }
            reader.endArray();
        }
        reader.endObject();

        int remCount = 0;
        reportProgress(onProgress, task, 4, 5, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_reminders));
        expectField(reader, "reminder_list");
        reader.beginObject();
        while (reader.hasNext()) {
            val kit = MedicineApp.getKitRepository().getById(Integer.parseInt(reader.nextName()));
            reader.beginArray();
            while (reader.hasNext()) {
                remCount += 1;
                // readReminderV3 gives each rule a list of intakes, each with a medicine id and a
                // numeric dose.
                MedicineApp.getReminderTable().restore(kit, ReminderJson.readReminderV3(kit, reader));
            }
            reader.endArray();
        }
        reader.endObject();

        errorData.put("medicine_count", medCount);
        errorData.put("prescription_count", presCount);
        errorData.put("reminder_count", remCount);
    }

    /**
     * Reads format 3, the oldest streaming format. Kits use readKitCompact, prescriptions use
     * readPrescription, where images are bare base64 strings, medicines use readMedicineV3, and
     * reminders use readReminderLegacy, where a single medicine id belongs to the whole reminder.
     */
    private static void restoreVersion3(JsonReader2 reader, HashMap<String, Object> errorData,
                                        BackupContext backupContext, Callback<Triplet> onProgress,
                                        TaskCallback task)
            throws ParseException, JSONException {
        Medication[] kits = MedicineApp.getKitRepository().getAll();
        for (val kit: kits) {
            evictKit(kit);
        }
        reportProgress(onProgress, task, 0, 5, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_kit));
        expectField(reader, "kits");
        MedicineApp.getKitRepository().deleteAll();
        reader.beginArray();
        while (reader.hasNext()) {
            // readKitCompact reads storage sites as plain strings and has no "syncRoot" case, so
            // each kit gets a null sync root.
            MedicineApp.getKitRepository().restoreKit(KitJson.readKitCompact(reader));
        }
        reader.endArray();
        errorData.put("kit_count", MedicineApp.getKitRepository().getAll().length);

        int presCount = 0;
        reportProgress(onProgress, task, 1, 5, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_prescriptions));
        expectField(reader, "prescription_list");
        reader.beginObject();
        while (reader.hasNext()) {
            val kit = MedicineApp.getKitRepository().getById(Integer.parseInt(reader.nextName()));
            reader.beginArray();
            while (reader.hasNext()) {
                presCount += 1;
                // readPrescription, unlike the reader for later formats, takes each image as a
                // plain base64 string rather than an object.
                MedicineApp.getNoteTable().insert(kit, PrescriptionJson.readPrescription(kit, reader, backupContext, errorData, onProgress, task));
            }
            reader.endArray();
        }
        reader.endObject();

        reportProgress(onProgress, task, 2, 5, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_medicines));
        expectField(reader, "medicines");
        int medCount = 0;
        reader.beginObject();
        while (reader.hasNext()) {
            val kitId = Integer.parseInt(reader.nextName());
            val kit = MedicineApp.getKitRepository().getById(kitId);
            reader.beginArray();
            while (reader.hasNext()) {
                medCount += 1;
                // readMedicineV3 keeps no remoteId case and no intake history.
                MedicineApp.getIntakeTable().medicines.insert(kit, MedicineJson.readMedicineV3(kit, reader));
            }
            reader.endArray();
        }
        reader.endObject();

        reportProgress(onProgress, task, 3, 5, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_medicines));
        expectField(reader, "shopping_list");
        reader.beginObject();
        while (reader.hasNext()) {
            val kitId = Integer.parseInt(reader.nextName());
            val kit = MedicineApp.getKitRepository().getById(kitId);
            reader.beginArray();
            while (reader.hasNext()) {
                medCount += 1;
                MedicineApp.getIntakeTable().shoppingList.insert(kit, MedicineJson.readMedicineV3(kit, reader));
            }
            reader.endArray();
        }
        reader.endObject();

        int remCount = 0;
        reportProgress(onProgress, task, 4, 5, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_reminders));
        expectField(reader, "reminder_list");
        reader.beginObject();
        while (reader.hasNext()) {
            val kit = MedicineApp.getKitRepository().getById(Integer.parseInt(reader.nextName()));
            reader.beginArray();
            while (reader.hasNext()) {
                remCount += 1;
                // readReminderLegacy applies the reminder-level medicineId to every rule's single
                // dose.
                MedicineApp.getReminderTable().restore(kit, ReminderJson.readReminderLegacy(kit, reader));
            }
            reader.endArray();
        }
        reader.endObject();

        errorData.put("medicine_count", medCount);
        errorData.put("prescription_count", presCount);
        errorData.put("reminder_count", remCount);
    }

    /**
     * Reads format 1 from the whole parsed tree: kits, medicines and the shopping list only. It
     * reports no progress and ignores any prescription or reminder data.
     */
    private static void restoreVersion1(JSONObject json, HashMap<String, Object> errorData)
            throws ParseException, JSONException {
        // The kits array is fetched before anything is evicted, so a document without it fails
        // with JSONException while current data is still in place.
        JSONArray kits = json.getJSONArray("kits");
        for (val kit: MedicineApp.getKitRepository().getAll()) {
            evictKit(kit);
        }
        MedicineApp.getKitRepository().deleteAll();
        for (int i = 0; i < kits.length(); i++) {
            // kitFromJson fills the kit's sets from string arrays. Its sync root is null and its
            // table prefix is "Default".
            MedicineApp.getKitRepository().restoreKit(KitJson.kitFromJson(kits.getJSONObject(i)));
        }
        JSONObject medicinesJson = json.getJSONObject("medicines");
        JSONObject shoppingListJson = json.getJSONObject("shopping_list");
        int medCount = 0;
        // The kit ids are taken from the medicines object. shopping_list must hold an array under
        // every one of them, or getJSONArray throws in the middle of the loop.
        JSONArray kitNames = medicinesJson.names();
        for (int i = 0; i < kitNames.length(); i++) {
            val kit = MedicineApp.getKitRepository().getById(Integer.parseInt(kitNames.getString(i)));
            JSONArray medicines = medicinesJson.getJSONArray(kitNames.getString(i));
            JSONArray shopping = shoppingListJson.getJSONArray(kitNames.getString(i));
            // Medicines and shopping-list entries of a kit are inserted one by one, each adding
            // one to medCount.
            for (int j = 0; j < medicines.length(); j++) {
                MedicineApp.getIntakeTable().medicines.insert(kit, MedicineJson.medicineFromJson(kit, medicines.getJSONObject(j)));
                medCount++;
            }
            for (int j = 0; j < shopping.length(); j++) {
                MedicineApp.getIntakeTable().shoppingList.insert(kit, MedicineJson.medicineFromJson(kit, shopping.getJSONObject(j)));
                medCount++;
            }
        }
        // kit_count here is the length of the array in the file, whereas the streaming formats
        // count the repository after restoring.
        errorData.put("kit_count", kits.length());
        errorData.put("medicine_count", medCount);
    }

    /**
     * Reads format 2 from the whole parsed tree. It adds prescriptions and reminders to format 1,
     * and medicines are read with medicineFromJsonLegacy, which also keeps prescription links and
     * notification flags.
     */
    private static void restoreVersion2(JSONObject json, HashMap<String, Object> errorData)
            throws ParseException, JSONException {
        // Fetched before eviction, so a document lacking "kits" fails before current data changes.
        JSONArray kits = json.getJSONArray("kits");
        for (val kit: MedicineApp.getKitRepository().getAll()) {
            evictKit(kit);
        }
        MedicineApp.getKitRepository().deleteAll();
        for (int i = 0; i < kits.length(); i++) {
            MedicineApp.getKitRepository().restoreKit(KitJson.kitFromJson(kits.getJSONObject(i)));
        }
        JSONObject medicinesJson = json.getJSONObject("medicines");
        JSONObject shoppingListJson = json.getJSONObject("shopping_list");
        // All four keyed objects must exist. Each of them must then hold an array for every kit id
        // listed in "medicines".
        JSONObject prescriptionsJson = json.getJSONObject("prescription_list");
        JSONObject remindersJson = json.getJSONObject("reminder_list");
        int medCount = 0;
        int presCount = 0;
        int remCount = 0;
        JSONArray kitNames = medicinesJson.names();
        for (int i = 0; i < kitNames.length(); i++) {
            val kit = MedicineApp.getKitRepository().getById(Integer.parseInt(kitNames.getString(i)));
            JSONArray medicines = medicinesJson.getJSONArray(kitNames.getString(i));
            JSONArray shopping = shoppingListJson.getJSONArray(kitNames.getString(i));
            JSONArray prescriptions = prescriptionsJson.getJSONArray(kitNames.getString(i));
            JSONArray reminders = remindersJson.getJSONArray(kitNames.getString(i));
            // The counts grow before the items of a kit are inserted, so a failure while inserting
            // leaves counts that include entries not yet stored.
            medCount += medicines.length() + shopping.length();
            presCount += prescriptions.length();
            remCount += reminders.length();
            for (int j = 0; j < medicines.length(); j++) {
                MedicineApp.getIntakeTable().medicines.insert(kit, MedicineJson.medicineFromJsonLegacy(kit, medicines.getJSONObject(j)));
            }
            for (int j = 0; j < shopping.length(); j++) {
                MedicineApp.getIntakeTable().shoppingList.insert(kit, MedicineJson.medicineFromJsonLegacy(kit, shopping.getJSONObject(j)));
            }
            for (int j = 0; j < prescriptions.length(); j++) {
                MedicineApp.getNoteTable().insert(kit, PrescriptionJson.prescriptionFromJson(kit, prescriptions.getJSONObject(j)));
            }
            for (int j = 0; j < reminders.length(); j++) {
                // reminderFromJson applies an optional reminder-level medicineId to every rule's
                // single dose.
                MedicineApp.getReminderTable().restore(kit, ReminderJson.reminderFromJson(kit, reminders.getJSONObject(j)));
            }
        }
        errorData.put("kit_count", kits.length());
        errorData.put("medicine_count", medCount);
        errorData.put("prescription_count", presCount);
        errorData.put("reminder_count", remCount);
    }

    /**
     * Thrown by restore for a format number with no matching case. The number is kept as a string
     * so callers can show which format was refused.
     */
    public static class UnsupportedVersionException extends Exception {
        public final String version;

        public UnsupportedVersionException(String version) {
            this.version = version;
        }

        @Override
        public String toString() {
            // Overrides toString, so printing the exception shows the refused number, for example
            // "Unsupported version 12".
            return "Unsupported version " + version;
        }
    }

    /**
     * Every restore path calls this for each existing kit before the repository's deleteAll.
     */
    private static void evictKit(Medication kit) {
        MedicineApp.getKitRepository().evictKit(kit);
    }

    /**
     * A new formatter is made on each call because SimpleDateFormat keeps mutable state and is not
     * safe to share between threads. The pattern has minute precision: a time of 08:30:45 is
     * written as 08:30 and reads back as 08:30:00. The 'Z' is a quoted literal, so the zone comes
     * from the UTC setting, not from the text.
     */
    private static DateFormat utcDateFormat() {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
        df.setTimeZone(tz);
        return df;
    }

    public static class BackupContext {
        public final Context context;
        /**
         * Holds string resource ids of problems that did not stop the restore, such as a
         * prescription image that could not be saved. Being a set, repeated failures of the same
         * kind leave one entry.
         */
        public final HashSet<Integer> nonCriticalErrors = new HashSet<>();

        public BackupContext(Context context) {
            this.context = context;
        }
    }

    /**
     * Reads and writes the entries of the intake_history section. readIntakeHistory is used for
     * formats 6 to 8 and readIntakeHistoryV2 for formats 9 to 11.
     */
    public static class IntakeHistoryJson {

        /**
         * Keys whose value is null are omitted by the putOptional helpers, and the readers then
         * leave that field null. The date is always formatted, at minute precision.
         */
        public static void writeIntakeHistory(JsonWriter writer, DoseRecord intake) {
            writer.beginObject();

            putOptionalString(writer, "medicineName", intake.getName());
            putOptionalString(writer, "date", utcDateFormat().format(intake.getDate()));
            putOptionalDouble(writer, "amount", intake.getDose().getAmount());
            putOptionalString(writer, "doseForm", intake.getDose().getForm());

            writer.endObject();
        }

        /**
         * Format 6 to 8 entries have no "doseForm", so the dose is built with a null form. amount
         * stays null when the key is absent.
         */
        public static DoseRecord readIntakeHistory(JsonReader2 reader) throws ParseException {
            reader.beginObject();
            String medName = null;
            Date date = null;
            Double amount = null;
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "medicineName":
                        medName = reader.nextString();
                        break;
                    case "date":
                        date = utcDateFormat().parse(reader.nextString());
                        break;
                    case "amount":
                        amount = reader.nextDouble();
                        break;
                }
            }
            reader.endObject();
            // The record gets -1 as its last argument. The restore loops read only its name, date
            // and dose from it.
            return new DoseRecord(medName, date, new Dose(amount, null), -1);
        }

        /**
         * Matches readIntakeHistory but also keeps "doseForm", which writeIntakeHistory emits when
         * the form is set.
         */
        public static DoseRecord readIntakeHistoryV2(JsonReader2 reader) throws ParseException {
            reader.beginObject();
            String medName = null;
            Date date = null;
            Double amount = null;
            String form = null;
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "medicineName":
                        medName = reader.nextString();
                        break;
                    case "date":
                        date = utcDateFormat().parse(reader.nextString());
                        break;
                    case "amount":
                        amount = reader.nextDouble();
                        break;
                    case "doseForm":
                        form = reader.nextString();
                        break;
                }
            }
            reader.endObject();
            return new DoseRecord(medName, date, new Dose(amount, form), -1);
        }
    }

    /**
     * Builds Schedule objects from reminder JSON in each format, and writes the format 11 shape.
     * Key names differ from the Schedule getters: "importunate" holds the paused flag,
     * "importunateDelay" the interval and "note" the label.
     */
    public static class ReminderJson {

        /**
         * Reads a format 11 reminder. "type" must come before "reminders", because readIntakes is
         * handed the type read so far; writeReminder emits type second and reminders last. Keys
         * that are absent keep the defaults set below: enabled true, not snoozed, delay 1, note
         * null.
         */
        public static Schedule readReminder(Medication kit, JsonReader2 reader) throws ParseException {
            Integer id = null;
            RepeatUnit type = null;
            Date endDate = null;
            Date startDate = null;
            Boolean enabled = true;
            boolean snoozed = false;
            // Applies when the key is absent; writeReminder always writes this key.
            int importunateDelay = 1;
            String note = null;
            ArrayList<ScheduleRule> reminders = null;

            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "id":
                        id = reader.nextInt();
                        break;
                    case "type":
                        // The type is stored as the enum's ordinal by writeReminder and read back
                        // through RepeatUnit.of. Reordering RepeatUnit's constants would change
                        // what existing files mean.
                        type = RepeatUnit.of(reader.nextInt());
                        break;
                    case "reminders":
                        // The type is captured at this point, so a "reminders" array appearing
                        // before "type" would be read with a null type.
                        reminders = ReminderIntakesJson.readIntakes(reader, type);
                        break;
                    case "endDate":
                        endDate = utcDateFormat().parse(reader.nextString());
                        break;
                    case "startDate":
                        startDate = utcDateFormat().parse(reader.nextString());
                        break;
                    case "enabled":
                        enabled = reader.nextBoolean();
                        break;
                    // The "importunate" key holds the paused flag, which writeReminder takes from
                    // isPaused.
                    case "importunate":
                        snoozed = reader.nextBoolean();
                        break;
                    case "importunateDelay":
                        importunateDelay = reader.nextInt();
                        break;
                    case "note":
                        note = reader.nextString();
                        break;
                }
            }
            reader.endObject();

            // The owner id comes from the kit whose key the reminder was listed under, not from
            // the reminder object. The rule list is turned into an array of exactly its size.
            return new Schedule(id, kit.getId(), type, startDate, endDate, reminders.toArray(new ScheduleRule[reminders.size()]),
                    enabled, snoozed, importunateDelay, note);
        }

        /**
         * Reads a format 2 reminder from the tree. "id", "type", "reminders" and "enabled" are
         * required, and getInt or getBoolean throws JSONException when one is missing. An optional
         * reminder-level "medicineId" is passed to every rule. The start date is null, the
         * reminder is not snoozed, the delay is 1 and the note is null.
         */
        public static Schedule reminderFromJson(Medication kit, JSONObject reminderJson)
                throws ParseException, JSONException {
            RepeatUnit type = RepeatUnit.of(reminderJson.getInt("type"));
            Integer medicineId = (reminderJson.has("medicineId"))
                    ? Integer.valueOf(reminderJson.getInt("medicineId")) : null;
            return new Schedule(reminderJson.getInt("id"), kit.getId(), type, null,  reminderJson.has("endDate")
                    ? utcDateFormat().parse(reminderJson.getString("endDate")) : null,
                    ReminderIntakesJson.parseIntakesJson(reminderJson.getJSONArray("reminders"), type, medicineId),
                    reminderJson.getBoolean("enabled"), false, 1, null);
        }

        /**
         * Reads a format 3 reminder. Its single "medicineId" belongs to the whole reminder and
         * must come before "reminders", since readLegacyIntakes receives the value as it stands at
         * that moment. A medicineId appearing later leaves every dose without a medicine.
         */
        public static Schedule readReminderLegacy(Medication kit, JsonReader2 reader) throws ParseException {
            Integer id = null;
            Integer medicineId = null;
            RepeatUnit type = null;
            Date endDate = null;
            Boolean enabled = true;
            ArrayList<ScheduleRule> reminders = null;

            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "id":
                        id = reader.nextInt();
                        break;
                    case "medicineId":
                        medicineId = reader.nextInt();
                        break;
                    case "type":
                        type = RepeatUnit.of(reader.nextInt());
                        break;
                    case "reminders":
                        reminders = ReminderIntakesJson.readLegacyIntakes(reader, type, medicineId);
                        break;
                    case "endDate":
                        endDate = utcDateFormat().parse(reader.nextString());
                        break;
                    case "enabled":
                        enabled = reader.nextBoolean();
                        break;
                }
            }
            reader.endObject();

            return new Schedule(id, kit.getId(), type, null, endDate, reminders.toArray(new ScheduleRule[reminders.size()]),
                    enabled, false, 1, null);
        }

        /**
         * Reads a format 4 reminder. Each rule holds an "intakes" list with numeric doses, and no
         * snooze flag is read, so the reminder is built as not snoozed with delay 1.
         */
        public static Schedule readReminderV3(Medication kit, JsonReader2 reader) throws ParseException {
            Integer id = null;
            RepeatUnit type = null;
            Date endDate = null;
            Boolean enabled = true;
            ArrayList<ScheduleRule> reminders = null;

            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "id":
                        id = reader.nextInt();
                        break;
                    case "type":
                        type = RepeatUnit.of(reader.nextInt());
                        break;
                    case "reminders":
                        reminders = ReminderIntakesJson.readIntakesV3(reader, type);
                        break;
                    case "endDate":
                        endDate = utcDateFormat().parse(reader.nextString());
                        break;
                    case "enabled":
                        enabled = reader.nextBoolean();
                        break;
                }
            }
            reader.endObject();

            return new Schedule(id, kit.getId(), type, null, endDate, reminders.toArray(new ScheduleRule[reminders.size()]),
                    enabled, false, 1, null);
        }

        /**
         * Reads formats 5 to 8. It is readReminderV3 plus the "importunate" flag, while the delay
         * stays at 1 and the note at null.
         */
        public static Schedule readReminderV4(Medication kit, JsonReader2 reader) throws ParseException {
            Integer id = null;
            RepeatUnit type = null;
            Date endDate = null;
            Boolean enabled = true;
            boolean snoozed = false;
            ArrayList<ScheduleRule> reminders = null;

            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "id":
                        id = reader.nextInt();
                        break;
                    case "type":
                        type = RepeatUnit.of(reader.nextInt());
                        break;
                    case "reminders":
                        reminders = ReminderIntakesJson.readIntakesV3(reader, type);
                        break;
                    case "endDate":
                        endDate = utcDateFormat().parse(reader.nextString());
                        break;
                    case "enabled":
                        enabled = reader.nextBoolean();
                        break;
                    case "importunate":
                        snoozed = reader.nextBoolean();
                        break;
                }
            }
            reader.endObject();

            return new Schedule(id, kit.getId(), type, null, endDate, reminders.toArray(new ScheduleRule[reminders.size()]),
                    enabled, snoozed, 1, null);
        }

        /**
         * Reads formats 9 and 10. It matches readReminderV4, but intake doses are "dose_v2"
         * strings parsed through Dose.fromJson by readIntakesV4.
         */
        public static Schedule readReminderV5(Medication kit, JsonReader2 reader) throws ParseException {
            Integer id = null;
            RepeatUnit type = null;
            Date endDate = null;
            Boolean enabled = true;
            boolean snoozed = false;
            ArrayList<ScheduleRule> reminders = null;

            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "id":
                        id = reader.nextInt();
                        break;
                    case "type":
                        type = RepeatUnit.of(reader.nextInt());
                        break;
                    case "reminders":
                        reminders = ReminderIntakesJson.readIntakesV4(reader, type);
                        break;
                    case "endDate":
                        endDate = utcDateFormat().parse(reader.nextString());
                        break;
                    case "enabled":
                        enabled = reader.nextBoolean();
                        break;
                    case "importunate":
                        snoozed = reader.nextBoolean();
                        break;
                }
            }
            reader.endObject();

            return new Schedule(id, kit.getId(), type, null, endDate, reminders.toArray(new ScheduleRule[reminders.size()]),
                    enabled, snoozed, 1, null);
        }

        /**
         * Writes the format 11 reminder read by readReminder. "type" is written before "reminders"
         * so that the reader knows the rule class when it reaches the rules.
         */
        public static void writeReminder(JsonWriter writer, Schedule schedule) {
            writer.beginObject();

            writer.name("id");
            writer.writeLong(schedule.getId());
            writer.name("type");
            // Stored as the ordinal; readReminder turns it back with RepeatUnit.of.
            writer.writeLong(schedule.getUnit().ordinal());
            // End and start dates are written only when set, at minute precision. readReminder
            // leaves them null when absent.
            if (schedule.getEndDate() != null) {
                writer.name("endDate");
                writer.writeString(utcDateFormat().format(schedule.getEndDate()));
            }
            if (schedule.getStartDate() != null) {
                writer.name("startDate");
                writer.writeString(utcDateFormat().format(schedule.getStartDate()));
            }
            writer.name("enabled");
            writer.writeBoolean(schedule.isActive());
            writer.name("importunate");
            writer.writeBoolean(schedule.isPaused());
            writer.name("importunateDelay");
            writer.writeLong(schedule.getInterval());
            writer.name("note");
            writer.writeString(schedule.getLabel());
            writer.name("reminders");
            // The rule list is written last and cast by type inside writeIntakes, so every rule
            // must be the subclass matching this schedule's unit.
            ReminderIntakesJson.writeIntakes(writer, schedule.getRules(), schedule.getUnit());

            writer.endObject();
        }
    }

    /**
     * Converts the rule list of a reminder. Each reader builds one rule per array element,
     * choosing MonthlyRule, WeeklyRule, DailyRule or HourlyRule from the reminder's unit, and
     * ignores the fields that rule does not use.
     */
    public static class ReminderIntakesJson {

        /**
         * Reads format 11 rules, which carry a start date, an interval and a list of intakes with
         * "dose_v2" strings. Inside a rule the keys may come in any order, because the rule is
         * built only after its object is closed.
         */
        public static ArrayList<ScheduleRule> readIntakes(JsonReader2 reader, RepeatUnit type) throws ParseException {
            ArrayList<ScheduleRule> reminders = new ArrayList<>();
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();
                Date startDate = null;
                Weekday dayOfWeek = null;
                Integer hour = null;
                Integer minute = null;
                Integer dayOfMonth = null;
                // The three intervals default to 1, because writeIntakes writes only the interval
                // that matches the unit. A daily rule, for example, never carries everyXWeek.
                Integer everyXDay = 1;
                Integer everyXWeek = 1;
                Integer everyXHour = 1;
                ArrayList<ScheduledDose> doses = new ArrayList<>();
                while (reader.hasNext()) {
                    switch (reader.nextName()) {
                        case "startDate":
                            startDate = utcDateFormat().parse(reader.nextString());
                            break;
                        case "dayOfWeek":
                            // The weekday is written as its ordinal and read back through
                            // Weekday.fromIndex, so both sides depend on the order of Weekday's
                            // constants.
                            dayOfWeek = Weekday.fromIndex(reader.nextInt());
                            break;
                        case "hour":
                            hour = reader.nextInt();
                            break;
                        case "minute":
                            minute = reader.nextInt();
                            break;
                        case "dayOfMonth":
                            dayOfMonth = reader.nextInt();
                            break;
                        case "everyXDay":
                            everyXDay = reader.nextInt();
                            break;
                        case "everyXWeek":
                            everyXWeek = reader.nextInt();
                            break;
                        case "everyXHour":
                            everyXHour = reader.nextInt();
                            break;
                        case "intakes": {
                            reader.beginArray();
                            while (reader.hasNext()) {
                                reader.beginObject();
                                Integer medicineId = null;
                                // An intake without "dose_v2" keeps a Dose with null amount and
                                // form rather than a null Dose.
                                Dose dose = new Dose(null, null);
                                while (reader.hasNext()) {
                                    switch (reader.nextName()) {
                                        case "medicineId":
                                            medicineId = reader.nextInt();
                                            break;
                                        case "dose_v2":
                                            dose = Dose.fromJson(reader.nextString());
                                            break;
                                    }
                                }
                                reader.endObject();
                                // A medicineId absent from the intake object stays null.
                                // writeIntakes omits it when the dose has no item id.
                                doses.add(new ScheduledDose(medicineId, dose));
                            }
                            reader.endArray();
                            break;
                        }
                    }
                }
                reader.endObject();
                // Picks the rule class from the unit. Fields the unit does not use are dropped: an
                // Hour rule, for example, keeps only minute and everyXHour.
                switch (type) {
                    case Month:
                        reminders.add(new MonthlyRule(startDate, doses, dayOfMonth, hour, minute));
                        break;
                    case Week:
                        reminders.add(new WeeklyRule(startDate, doses, dayOfWeek, hour, minute, everyXWeek));
                        break;
                    case Day:
                        reminders.add(new DailyRule(startDate, doses, hour, minute, everyXDay));
                        break;
                    case Hour:
                        reminders.add(new HourlyRule(startDate, doses, minute, everyXHour));
                        break;
                }
            }
            reader.endArray();
            return reminders;
        }

        /**
         * Builds format 2 rules from the tree. Each rule object holds one numeric "dose" that
         * becomes the only ScheduledDose, tied to the reminder-level medicineId. The start date is
         * null and every interval is 1. The result has the same length and order as the JSON
         * array.
         */
        public static ScheduleRule[] parseIntakesJson(JSONArray reminders,
                                                      RepeatUnit type,
                                                      Integer medicineId) throws JSONException {
            ScheduleRule[] schedules = new ScheduleRule[reminders.length()];
            for (int i = 0; i < reminders.length(); i++) {
                JSONObject reminder = reminders.getJSONObject(i);
                // getDouble throws JSONException when "dose" is missing, as getInt does for the
                // time fields read below.
                double oldDose = reminder.getDouble("dose");
                ArrayList<ScheduledDose> doses = new ArrayList<>();
                doses.add(new ScheduledDose(medicineId, new Dose(oldDose, null)));
                ScheduleRule schedule = null;
                switch (type) {
                    case Month:
                        schedule = new MonthlyRule(null, doses, reminder.getInt("dayOfMonth"),
                                reminder.getInt("hour"), reminder.getInt("minute"));
                        break;
                    case Week:
                        Weekday dayOfWeek = Weekday.fromIndex(reminder.getInt("dayOfWeek"));
                        schedule = new WeeklyRule(null, doses, dayOfWeek, reminder.getInt("hour"),
                                reminder.getInt("minute"), 1);
                        break;
                    case Day:
                        schedule = new DailyRule(null, doses, reminder.getInt("hour"),
                                reminder.getInt("minute"), 1);
                        break;
                    case Hour:
                        schedule = new HourlyRule(null, doses, reminder.getInt("minute"), 1);
                        break;
                }
                schedules[i] = schedule;
            }
            return schedules;
        }

        /**
         * Streaming counterpart of parseIntakesJson for format 3. Each rule object has an optional
         * numeric "dose", and a missing dose gives a Dose with null amount. The medicineId passed
         * in goes to every rule's single ScheduledDose.
         */
        public static ArrayList<ScheduleRule> readLegacyIntakes(JsonReader2 reader,
                                                                RepeatUnit type,
                                                                Integer medicineId) {
            ArrayList<ScheduleRule> reminders = new ArrayList<>();
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();
                Weekday dayOfWeek = null;
                Integer hour = null;
                Integer minute = null;
                Integer dayOfMonth = null;
                Double dose = null;
                ArrayList<ScheduledDose> doses = new ArrayList<>();
                while (reader.hasNext()) {
                    switch (reader.nextName()) {
                        case "dayOfWeek":
                            dayOfWeek = Weekday.fromIndex(reader.nextInt());
                            break;
                        case "hour":
                            hour = reader.nextInt();
                            break;
                        case "minute":
                            minute = reader.nextInt();
                            break;
                        case "dayOfMonth":
                            dayOfMonth = reader.nextInt();
                            break;
                        case "dose":
                            dose = reader.nextDouble();
                            break;
                    }
                }
                reader.endObject();
                // The ScheduledDose is added after the rule object is closed, so its "dose" key
                // may appear anywhere in the rule.
                doses.add(new ScheduledDose(medicineId, new Dose(dose, null)));
                switch (type) {
                    case Month:
                        reminders.add(new MonthlyRule(null, doses, dayOfMonth, hour, minute));
                        break;
                    case Week:
                        reminders.add(new WeeklyRule(null, doses, dayOfWeek, hour, minute, 1));
                        break;
                    case Day:
                        reminders.add(new DailyRule(null, doses, hour, minute, 1));
                        break;
                    case Hour:
                        reminders.add(new HourlyRule(null, doses, minute, 1));
                        break;
                }
            }
            reader.endArray();
            return reminders;
        }

        /**
         * Reads rules for formats 4 to 8. Each rule carries an "intakes" list whose doses are
         * plain numbers. A missing dose becomes 0, unlike readIntakesV4 where it becomes a null
         * amount. Start dates are null and intervals 1.
         */
        public static ArrayList<ScheduleRule> readIntakesV3(JsonReader2 reader, RepeatUnit type) {
            ArrayList<ScheduleRule> reminders = new ArrayList<>();
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();
                Weekday dayOfWeek = null;
                Integer hour = null;
                Integer minute = null;
                Integer dayOfMonth = null;
                ArrayList<ScheduledDose> doses = new ArrayList<>();
                while (reader.hasNext()) {
                    switch (reader.nextName()) {
                        case "dayOfWeek":
                            dayOfWeek = Weekday.fromIndex(reader.nextInt());
                            break;
                        case "hour":
                            hour = reader.nextInt();
                            break;
                        case "minute":
                            minute = reader.nextInt();
                            break;
                        case "dayOfMonth":
                            dayOfMonth = reader.nextInt();
                            break;
                        case "intakes":
                            reader.beginArray();
                            while (reader.hasNext()) {
                                reader.beginObject();
                                Integer medicineId = null;
                                // A primitive double, so an intake without "dose" yields amount 0
                                // rather than null.
                                double dose = 0;
                                while (reader.hasNext()) {
                                    switch (reader.nextName()) {
                                        case "medicineId":
                                            medicineId = reader.nextInt();
                                            break;
                                        case "dose":
                                            dose = reader.nextDouble();
                                            break;
                                    }
                                }
                                reader.endObject();
                                doses.add(new ScheduledDose(medicineId, new Dose(dose, null)));
                            }
                            reader.endArray();
                            break;
                    }
                }
                reader.endObject();
                switch (type) {
                    case Month:
                        reminders.add(new MonthlyRule(null, doses, dayOfMonth, hour, minute));
                        break;
                    case Week:
                        reminders.add(new WeeklyRule(null, doses, dayOfWeek, hour, minute, 1));
                        break;
                    case Day:
                        reminders.add(new DailyRule(null, doses, hour, minute, 1));
                        break;
                    case Hour:
                        reminders.add(new HourlyRule(null, doses, minute, 1));
                        break;
                }
            }
            reader.endArray();
            return reminders;
        }

        /**
         * Reads rules for formats 9 and 10. It matches readIntakesV3, but each intake dose is a
         * "dose_v2" string parsed through Dose.fromJson, and start dates and intervals are still
         * not read.
         */
        public static ArrayList<ScheduleRule> readIntakesV4(JsonReader2 reader, RepeatUnit type) {
            ArrayList<ScheduleRule> reminders = new ArrayList<>();
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();
                Weekday dayOfWeek = null;
                Integer hour = null;
                Integer minute = null;
                Integer dayOfMonth = null;
                ArrayList<ScheduledDose> doses = new ArrayList<>();
                while (reader.hasNext()) {
                    switch (reader.nextName()) {
                        case "dayOfWeek":
                            dayOfWeek = Weekday.fromIndex(reader.nextInt());
                            break;
                        case "hour":
                            hour = reader.nextInt();
                            break;
                        case "minute":
                            minute = reader.nextInt();
                            break;
                        case "dayOfMonth":
                            dayOfMonth = reader.nextInt();
                            break;
                        case "intakes":
                            reader.beginArray();
                            while (reader.hasNext()) {
                                reader.beginObject();
                                Integer medicineId = null;
                                Dose dose = new Dose(null, null);
                                while (reader.hasNext()) {
                                    switch (reader.nextName()) {
                                        case "medicineId":
                                            medicineId = reader.nextInt();
                                            break;
                                        case "dose_v2":
                                            dose = Dose.fromJson(reader.nextString());
                                            break;
                                    }
                                }
                                reader.endObject();
                                doses.add(new ScheduledDose(medicineId, dose));
                            }
                            reader.endArray();
                            break;
                    }
                }
                reader.endObject();
                switch (type) {
                    case Month:
                        reminders.add(new MonthlyRule(null, doses, dayOfMonth, hour, minute));
                        break;
                    case Week:
                        reminders.add(new WeeklyRule(null, doses, dayOfWeek, hour, minute, 1));
                        break;
                    case Day:
                        reminders.add(new DailyRule(null, doses, hour, minute, 1));
                        break;
                    case Hour:
                        reminders.add(new HourlyRule(null, doses, minute, 1));
                        break;
                }
            }
            reader.endArray();
            return reminders;
        }

        /**
         * Writes each rule as intakes first, then an optional startDate, then the time fields of
         * its class. Every rule must be the class matching type, or the cast throws
         * ClassCastException. readIntakes accepts these keys in any order within a rule.
         */
        public static void writeIntakes(JsonWriter writer, ScheduleRule[] reminders, RepeatUnit type) {
            writer.beginArray();
            for (ScheduleRule schedule: reminders) {
                writer.beginObject();

                writer.name("intakes");
                writer.beginArray();
                for (ScheduledDose dose: schedule.getDoses()) {
                    writer.beginObject();
                    // medicineId is omitted when the item id is null, and readIntakes then leaves
                    // it null.
                    putOptionalInt(writer, "medicineId", dose.itemId);
                    writer.name("dose_v2");
                    // serializeOrNull is the counterpart of the Dose.fromJson call used by
                    // readIntakes and readIntakesV4.
                    writer.writeString(Dose.serializeOrNull(dose.dose));
                    writer.endObject();
                }
                writer.endArray();
                if (schedule.getStartDate() != null) {
                    writer.name("startDate");
                    writer.writeString(utcDateFormat().format((schedule.getStartDate())));
                }

                switch (type) {
                    case Month:
                        MonthlyRule value = (MonthlyRule)schedule;
                        writer.name("minute");
                        writer.writeLong(value.getMinute());
                        writer.name("hour");
                        writer.writeLong(value.getHour());
                        writer.name("dayOfMonth");
                        writer.writeLong(value.getDayOfMonth());
                        break;
                    case Week:
                        WeeklyRule value1 = (WeeklyRule)schedule;
                        writer.name("minute");
                        writer.writeLong(value1.getMinute());
                        writer.name("hour");
                        writer.writeLong(value1.getHour());
                        writer.name("dayOfWeek");
                        // Written as the ordinal and read back with Weekday.fromIndex.
                        writer.writeLong(value1.getWeekday().ordinal());
                        writer.name("everyXWeek");
                        writer.writeLong(value1.getWeekInterval());
                        break;
                    case Day:
                        DailyRule value2 = (DailyRule)schedule;
                        writer.name("minute");
                        writer.writeLong(value2.getMinute());
                        writer.name("hour");
                        writer.writeLong(value2.getHour());
                        writer.name("everyXDay");
                        writer.writeLong(value2.getDayInterval());
                        break;
                    case Hour:
                        HourlyRule value3 = (HourlyRule)schedule;
                        writer.name("minute");
                        writer.writeLong(value3.getMinute());
                        writer.name("everyXHour");
                        writer.writeLong(value3.getHourInterval());
                        break;
                }
                writer.endObject();
            }
            writer.endArray();
        }
    }

    /**
     * Converts medicines in each format. JSON keys map to Medicine fields by constructor position
     * rather than by name: the value of "dosageForm", for example, is passed where the readers
     * hold location, and writeMedicine fills it from getNote.
     */
    public static class MedicineJson {

        /**
         * Reads a format 1 medicine from the tree. "id", "name" and "prescriptionRequired" are
         * required, and the others are read only when present. A single "expirationDate" becomes a
         * list of zero or one entries. Prescription links are empty, and both notification flags
         * are set to true.
         */
        public static Medicine medicineFromJson(Medication kit, JSONObject medJson) throws ParseException, JSONException {
            Date expirationDate = (medJson.has("expirationDate"))
                    ? utcDateFormat().parse(medJson.getString("expirationDate"))
                    : null;
            // The storage string goes through toStorage, so an empty name gives null storage,
            // while a non-empty one gives storage with no temperature.
            return new Medicine(medJson.getInt("id"), kit.getId(), null, medJson.getString("name"),
                    medJson.has("category") ? medJson.getString("category") : null,
                    toDateList(expirationDate),
                    medJson.has("dosageForm") ? medJson.getString("dosageForm") : null,
                    medJson.has("storage") ? toStorage(medJson.getString("storage")) : null,
                    medJson.has("boxingSize") ? medJson.getDouble("boxingSize") : null,
                    medJson.has("boxingCount") ? medJson.getInt("boxingCount") : null,
                    medJson.has("balance") ? medJson.getDouble("balance") : null,
                    (medJson.has("dosage"))
                            ? new Dose(medJson.getDouble("dosage"), null)
                            : null,
                    medJson.getBoolean("prescriptionRequired"), Collections.<Integer>emptyList(),
                    (medJson.has("notes")) ? medJson.getString("notes") : null, null, null, null,
                    null, null, null, true, null,
                    null, true, null, null);
        }

        /**
         * Reads a medicine in formats 10 and 11; writeMedicine writes the same keys. Keys map to
         * fields under other names, for example notes to location, prescriptionRequired to
         * opened, activeDrugSubstance to manufacturer, manufacturer to barcode, and acquirePlace
         * to lotNumber. writeMedicine uses the same pairing, so a rename has to be made on both
         * sides.
         */
        public static Medicine readMedicine(Medication kit, JsonReader2 reader) throws ParseException {
            Integer id = null;
            String name = null;
            String category = null;
            // Starts as an empty list, so a medicine without "expirationDates" is restored with no
            // dates, which matches writeMedicine omitting an empty list.
            ArrayList<Date> expirationDates = new ArrayList<>();
            String note = null;
            String location = null;
            MedicineStorage storage = null;
            Double weight = null;
            Integer packageCount = null;
            Double volume = null;
            Dose dose = null;
            boolean opened = false;
            ArrayList<Integer> reminderHours = new ArrayList<>();

            String manufacturer = null;
            Integer shelfLifeDays = null;
            Date openedDate = null;

            // notifiable and editable default to true when their keys are absent, although
            // writeMedicine always writes both.
            boolean notifiable = true;
            Integer remainingCount = null;

            boolean editable = true;
            ArrayList<Measurements.Measurement> measurements = new ArrayList<>();

            Date purchaseDate = null;
            Double price = null;
            String lotNumber = null;
            String barcode = null;
            Integer minTemperature = null;

            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "id":
                        id = reader.nextInt();
                        break;
                    case "name":
                        name = reader.nextString();
                        break;
                    case "category":
                        category = reader.nextString();
                        break;
                    case "expirationDates":
                        // Expiration dates are stored as epoch milliseconds through readDateList,
                        // so they keep full precision. The other dates in this object are
                        // minute-precision UTC strings.
                        expirationDates = readDateList(reader);
                        break;
                    case "notes":
                        note = reader.nextString();
                        break;
                    case "dosageForm":
                        location = reader.nextString();
                        break;
                    case "storage":
                        // Format 10 and 11 storage is an object with name and temperature, unlike
                        // the plain string of older formats.
                        storage = StorageJson.readStorage(reader);
                        break;
                    case "boxingSize":
                        weight = reader.nextDouble();
                        break;
                    case "boxingCount":
                        packageCount = reader.nextInt();
                        break;
                    case "balance":
                        volume = reader.nextDouble();
                        break;
                    case "dose":
                        // "dose" holds a string produced by Dose.serializeOrNull and parsed back
                        // with Dose.fromJson.
                        dose = Dose.fromJson(reader.nextString());
                        break;
                    case "activeDrugSubstance":
                        manufacturer = reader.nextString();
                        break;
                    case "storageTemperature":
                        minTemperature = reader.nextInt();
                        break;
                    case "prescriptionIds":
                        // The list replaces the default empty list as a whole rather than being
                        // appended to.
                        reminderHours = readIntegerList(reader);
                        break;
                    case "openedBoxingValidDays":
                        shelfLifeDays = reader.nextInt();
                        break;
                    case "lastBoxingOpenDate":
                        openedDate = utcDateFormat().parse(reader.nextString());
                        break;
                    case "prescriptionRequired":
                        opened = reader.nextBoolean();
                        break;
                    case "acquireDate":
                        purchaseDate = utcDateFormat().parse(reader.nextString());
                        break;
                    case "acquirePrice":
                        price = reader.nextDouble();
                        break;
                    case "acquirePlace":
                        lotNumber = reader.nextString();
                        break;
                    case "manufacturer":
                        barcode = reader.nextString();
                        break;

                    case "notificationShelfLifeEnabled":
                        notifiable = reader.nextBoolean();
                        break;

                    case "notificationShelfLifeEnabledDaysBefore":
                        remainingCount = reader.nextInt();
                        break;

                    case "notificationAmountEnabled":
                        editable = reader.nextBoolean();
                        break;

                    case "remoteId":
                        // The remote id that writeMedicine emits is consumed and dropped, so a
                        // restored medicine has none.
                        reader.skipValue();
                        break;

                    // The medicine's own intake history is kept as Measurements. It is separate
                    // from the kit-level intake_history section.
                    case "intakeHistory": {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            reader.beginObject();
                            Date date = null;
                            // An entry without "intakeHistoryAmount" gets 0, and one without a
                            // date keeps a null date.
                            double amount = 0;
                            String form = null;
                            while (reader.hasNext()) {
                                switch (reader.nextName()) {
                                    case "intakeHistoryDate":
                                        date = utcDateFormat().parse(reader.nextString());
                                        break;
                                    case "intakeHistoryAmount":
                                        amount = reader.nextDouble();
                                        break;
                                    case "intakeHistoryDoseForm":
                                        form = reader.nextString();
                                        break;
                                }
                            }
                            reader.endObject();
                            measurements.add(new Measurements.Measurement(date, new Dose(amount, form)));
                        }
                        reader.endArray();
                        break;
                    }
                }
            }
            reader.endObject();

            // The owner id comes from the kit argument, and the third constructor argument is null
            // in every medicine reader.
            return new Medicine(id, kit.getId(), null, name, category, expirationDates,
                    location, storage, weight, packageCount, volume, dose, opened, reminderHours,
                    note, manufacturer, minTemperature, barcode, purchaseDate, price, lotNumber,
                    notifiable, remainingCount, shelfLifeDays, editable, new Measurements(measurements), openedDate);
        }

        /**
         * Reads a format 2 medicine from the tree. It matches medicineFromJson, but an optional
         * single "prescriptionId" becomes a one-element list, and both notification flags are read
         * from the file. getBoolean throws JSONException when either flag is missing.
         */
        public static Medicine medicineFromJsonLegacy(Medication kit, JSONObject medJson) throws ParseException, JSONException {
            Date expirationDate = (medJson.has("expirationDate"))
                    ? utcDateFormat().parse(medJson.getString("expirationDate"))
                    : null;
            return new Medicine(medJson.getInt("id"), kit.getId(), null, medJson.getString("name"),
                    medJson.has("category") ? medJson.getString("category") : null,
                    toDateList(expirationDate),
                    medJson.has("dosageForm") ? medJson.getString("dosageForm") : null,
                    medJson.has("storage") ? toStorage(medJson.getString("storage")) : null,
                    medJson.has("boxingSize") ? medJson.getDouble("boxingSize") : null,
                    medJson.has("boxingCount") ? medJson.getInt("boxingCount") : null,
                    medJson.has("balance") ? medJson.getDouble("balance") : null,
                    (medJson.has("dosage"))
                            ? new Dose(medJson.getDouble("dosage"), null)
                            : null,
                    medJson.getBoolean("prescriptionRequired"), (medJson.has("prescriptionId"))
                    ? Arrays.asList(medJson.getInt("prescriptionId")) : new ArrayList<Integer>(),
                    (medJson.has("notes")) ? medJson.getString("notes") : null, null, null, null,
                    null, null, null, medJson.getBoolean("notificationShelfLifeEnabled"), null,
                    null, medJson.getBoolean("notificationAmountEnabled"), null, null);
        }

        /**
         * Reads a format 3 medicine: a single expiration date, storage as a plain string and a
         * numeric "dosage". No remoteId case and no intake history are read. Each "prescriptionId"
         * key that appears is appended to the list.
         */
        public static Medicine readMedicineV3(Medication kit, JsonReader2 reader) throws ParseException {
            Integer id = null;
            String name = null;
            String category = null;
            Date expirationDate = null;
            String note = null;
            String location = null;
            String storage = null;
            Double weight = null;
            Integer packageCount = null;
            Double volume = null;
            Double dose = null;
            boolean opened = false;
            ArrayList<Integer> reminderHours = new ArrayList<>();
            boolean notifiable = true;
            boolean editable = true;

            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "id":
                        id = reader.nextInt();
                        break;
                    case "name":
                        name = reader.nextString();
                        break;
                    case "category":
                        category = reader.nextString();
                        break;
                    case "expirationDate":
                        expirationDate = utcDateFormat().parse(reader.nextString());
                        break;
                    case "notes":
                        note = reader.nextString();
                        break;
                    case "dosageForm":
                        location = reader.nextString();
                        break;
                    case "storage":
                        storage = reader.nextString();
                        break;
                    case "boxingSize":
                        weight = reader.nextDouble();
                        break;
                    case "boxingCount":
                        packageCount = reader.nextInt();
                        break;
                    case "balance":
                        volume = reader.nextDouble();
                        break;
                    case "dosage":
                        dose = reader.nextDouble();
                        break;
                    case "prescriptionRequired":
                        opened = reader.nextBoolean();
                        break;
                    case "notificationShelfLifeEnabled":
                        notifiable = reader.nextBoolean();
                        break;
                    case "notificationAmountEnabled":
                        editable = reader.nextBoolean();
                        break;
                    case "prescriptionId":
                        // Appends rather than replaces, so a prescriptionId present once yields a
                        // one-element list.
                        reminderHours.add(reader.nextInt());
                        break;
                }
            }
            reader.endObject();

            // toStorage turns a missing or empty storage name into null, and the numeric dose
            // becomes a Dose with a null form.
            return new Medicine(id, kit.getId(), null, name, category, toDateList(expirationDate),
                    location, toStorage(storage), weight, packageCount, volume,
                    (dose != null) ? new Dose(dose, null) : null,
                    opened, reminderHours, note, null, null, null, null, null, null,
                    notifiable, null, null, editable, null, null);
        }

        /**
         * Reads formats 4 and 5. It matches readMedicineV3 and adds a "remoteId" case, so that key
         * is skipped.
         */
        public static Medicine readMedicineV4(Medication kit, JsonReader2 reader) throws ParseException {
            Integer id = null;
            String name = null;
            String category = null;
            Date expirationDate = null;
            String note = null;
            String location = null;
            String storage = null;
            Double weight = null;
            Integer packageCount = null;
            Double volume = null;
            Double dose = null;
            boolean opened = false;
            ArrayList<Integer> reminderHours = new ArrayList<>();
            boolean notifiable = true;
            boolean editable = true;

            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "id":
                        id = reader.nextInt();
                        break;
                    case "name":
                        name = reader.nextString();
                        break;
                    case "category":
                        category = reader.nextString();
                        break;
                    case "expirationDate":
                        expirationDate = utcDateFormat().parse(reader.nextString());
                        break;
                    case "notes":
                        note = reader.nextString();
                        break;
                    case "dosageForm":
                        location = reader.nextString();
                        break;
                    case "storage":
                        storage = reader.nextString();
                        break;
                    case "boxingSize":
                        weight = reader.nextDouble();
                        break;
                    case "boxingCount":
                        packageCount = reader.nextInt();
                        break;
                    case "balance":
                        volume = reader.nextDouble();
                        break;
                    case "dosage":
                        dose = reader.nextDouble();
                        break;
                    case "prescriptionRequired":
                        opened = reader.nextBoolean();
                        break;
                    case "notificationShelfLifeEnabled":
                        notifiable = reader.nextBoolean();
                        break;
                    case "notificationAmountEnabled":
                        editable = reader.nextBoolean();
                        break;
                    case "prescriptionId":
                        reminderHours.add(reader.nextInt());
                        break;
                    case "remoteId":
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();

            return new Medicine(id, kit.getId(), null, name, category, toDateList(expirationDate),
                    location, toStorage(storage), weight, packageCount, volume,
                    (dose != null) ? new Dose(dose, null) : null,
                    opened, reminderHours, note, null, null, null, null, null, null,
                    notifiable, null, null, editable, null, null);
        }

        /**
         * Reads format 6. It adds the medicine's own "intakeHistory" entries, which have a date
         * and amount but no dose form, so each Measurement gets a null form.
         */
        public static Medicine readMedicineV5(Medication kit, JsonReader2 reader) throws ParseException {
            Integer id = null;
            String name = null;
            String category = null;
            Date expirationDate = null;
            String note = null;
            String location = null;
            String storage = null;
            Double weight = null;
            Integer packageCount = null;
            Double volume = null;
            Double dose = null;
            boolean opened = false;
            ArrayList<Integer> reminderHours = new ArrayList<>();
            boolean notifiable = true;
            boolean editable = true;
            ArrayList<Measurements.Measurement> measurements = new ArrayList<>();

            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "id":
                        id = reader.nextInt();
                        break;
                    case "name":
                        name = reader.nextString();
                        break;
                    case "category":
                        category = reader.nextString();
                        break;
                    case "expirationDate":
                        expirationDate = utcDateFormat().parse(reader.nextString());
                        break;
                    case "notes":
                        note = reader.nextString();
                        break;
                    case "dosageForm":
                        location = reader.nextString();
                        break;
                    case "storage":
                        storage = reader.nextString();
                        break;
                    case "boxingSize":
                        weight = reader.nextDouble();
                        break;
                    case "boxingCount":
                        packageCount = reader.nextInt();
                        break;
                    case "balance":
                        volume = reader.nextDouble();
                        break;
                    case "dosage":
                        dose = reader.nextDouble();
                        break;
                    case "prescriptionRequired":
                        opened = reader.nextBoolean();
                        break;
                    case "notificationShelfLifeEnabled":
                        notifiable = reader.nextBoolean();
                        break;
                    case "notificationAmountEnabled":
                        editable = reader.nextBoolean();
                        break;
                    case "prescriptionId":
                        reminderHours.add(reader.nextInt());
                        break;
                    case "remoteId":
                        reader.skipValue();
                        break;
                    case "intakeHistory": {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            reader.beginObject();
                            Date date = null;
                            double amount = 0;
                            while (reader.hasNext()) {
                                switch (reader.nextName()) {
                                    case "intakeHistoryDate":
                                        date = utcDateFormat().parse(reader.nextString());
                                        break;
                                    case "intakeHistoryAmount":
                                        amount = reader.nextDouble();
                                        break;
                                }
                            }
                            reader.endObject();
                            // The amount defaults to 0 when absent, and the dose form is always
                            // null in this format.
                            measurements.add(new Measurements.Measurement(date, new Dose(amount, null)));
                        }
                        reader.endArray();
                        break;
                    }
                }
            }
            reader.endObject();

            return new Medicine(id, kit.getId(), null, name, category, toDateList(expirationDate),
                    location, toStorage(storage), weight, packageCount, volume,
                    (dose != null) ? new Dose(dose, null) : null,
                    opened, reminderHours, note, null, null, null, null, null,
                    null, notifiable, null, null, editable, new Measurements(measurements), null);
        }

        /**
         * Reads format 7. It adds notice days before expiry
         * ("notificationShelfLifeEnabledDaysBefore"), valid days after opening
         * ("openedBoxingValidDays") and the last opening date. Expiration is still a single date.
         */
        public static Medicine readMedicineV6(Medication kit, JsonReader2 reader) throws ParseException {
            Integer id = null;
            String name = null;
            String category = null;
            Date expirationDate = null;
            String note = null;
            String location = null;
            String storage = null;
            Double weight = null;
            Integer packageCount = null;
            Double volume = null;
            Double dose = null;
            boolean opened = false;
            ArrayList<Integer> reminderHours = new ArrayList<>();
            boolean notifiable = true;
            Integer notifiableDays = null;
            Integer shelfLife = null;
            boolean editable = true;
            ArrayList<Measurements.Measurement> measurements = new ArrayList<>();
            Date openedDate = null;

            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "id":
                        id = reader.nextInt();
                        break;
                    case "name":
                        name = reader.nextString();
                        break;
                    case "category":
                        category = reader.nextString();
                        break;
                    case "expirationDate":
                        expirationDate = utcDateFormat().parse(reader.nextString());
                        break;
                    case "notes":
                        note = reader.nextString();
                        break;
                    case "dosageForm":
                        location = reader.nextString();
                        break;
                    case "storage":
                        storage = reader.nextString();
                        break;
                    case "boxingSize":
                        weight = reader.nextDouble();
                        break;
                    case "boxingCount":
                        packageCount = reader.nextInt();
                        break;
                    case "balance":
                        volume = reader.nextDouble();
                        break;
                    case "dosage":
                        dose = reader.nextDouble();
                        break;
                    case "prescriptionRequired":
                        opened = reader.nextBoolean();
                        break;
                    case "notificationShelfLifeEnabled":
                        notifiable = reader.nextBoolean();
                        break;
                    case "notificationShelfLifeEnabledDaysBefore":
                        notifiableDays = reader.nextInt();
                        break;
                    case "notificationAmountEnabled":
                        editable = reader.nextBoolean();
                        break;
                    case "prescriptionId":
                        reminderHours.add(reader.nextInt());
                        break;
                    case "openedBoxingValidDays":
                        shelfLife = reader.nextInt();
                        break;
                    case "lastBoxingOpenDate":
                        // Parsed at minute precision, like every date string in this class.
                        openedDate = utcDateFormat().parse(reader.nextString());
                        break;
                    case "remoteId":
                        reader.skipValue();
                        break;
                    case "intakeHistory": {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            reader.beginObject();
                            Date date = null;
                            double amount = 0;
                            while (reader.hasNext()) {
                                switch (reader.nextName()) {
                                    case "intakeHistoryDate":
                                        date = utcDateFormat().parse(reader.nextString());
                                        break;
                                    case "intakeHistoryAmount":
                                        amount = reader.nextDouble();
                                        break;
                                }
                            }
                            reader.endObject();
                            measurements.add(new Measurements.Measurement(date, new Dose(amount, null)));
                        }
                        reader.endArray();
                        break;
                    }
                }
            }
            reader.endObject();

            return new Medicine(id, kit.getId(), null, name, category, toDateList(expirationDate),
                    location, toStorage(storage), weight, packageCount, volume,
                    (dose != null) ? new Dose(dose, null) : null,
                    opened, reminderHours, note, null, null, null, null, null,
                    null, notifiable, notifiableDays, shelfLife, editable, new Measurements(measurements), openedDate);
        }

        /**
         * Reads format 8, the first format with an "expirationDates" list of epoch milliseconds.
         * The dose is still a plain number and prescription links are still single
         * "prescriptionId" keys.
         */
        public static Medicine readMedicineV7(Medication kit, JsonReader2 reader) throws ParseException {
            Integer id = null;
            String name = null;
            String category = null;
            ArrayList<Date> expirationDates = new ArrayList<>();
            String note = null;
            String location = null;
            String storage = null;
            Double weight = null;
            Integer packageCount = null;
            Double volume = null;
            Double dose = null;
            boolean opened = false;
            ArrayList<Integer> reminderHours = new ArrayList<>();
            boolean notifiable = true;
            Integer notifiableDays = null;
            Integer shelfLife = null;
            boolean editable = true;
            ArrayList<Measurements.Measurement> measurements = new ArrayList<>();
            Date openedDate = null;

            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "id":
                        id = reader.nextInt();
                        break;
                    case "name":
                        name = reader.nextString();
                        break;
                    case "category":
                        category = reader.nextString();
                        break;
                    case "expirationDates":
                        expirationDates = readDateList(reader);
                        break;
                    case "notes":
                        note = reader.nextString();
                        break;
                    case "dosageForm":
                        location = reader.nextString();
                        break;
                    case "storage":
                        storage = reader.nextString();
                        break;
                    case "boxingSize":
                        weight = reader.nextDouble();
                        break;
                    case "boxingCount":
                        packageCount = reader.nextInt();
                        break;
                    case "balance":
                        volume = reader.nextDouble();
                        break;
                    case "dosage":
                        dose = reader.nextDouble();
                        break;
                    case "prescriptionRequired":
                        opened = reader.nextBoolean();
                        break;
                    case "notificationShelfLifeEnabled":
                        notifiable = reader.nextBoolean();
                        break;
                    case "notificationShelfLifeEnabledDaysBefore":
                        notifiableDays = reader.nextInt();
                        break;
                    case "notificationAmountEnabled":
                        editable = reader.nextBoolean();
                        break;
                    case "prescriptionId":
                        reminderHours.add(reader.nextInt());
                        break;
                    case "openedBoxingValidDays":
                        shelfLife = reader.nextInt();
                        break;
                    case "lastBoxingOpenDate":
                        openedDate = utcDateFormat().parse(reader.nextString());
                        break;
                    case "remoteId":
                        reader.skipValue();
                        break;
                    case "intakeHistory": {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            reader.beginObject();
                            Date date = null;
                            double amount = 0;
                            while (reader.hasNext()) {
                                switch (reader.nextName()) {
                                    case "intakeHistoryDate":
                                        date = utcDateFormat().parse(reader.nextString());
                                        break;
                                    case "intakeHistoryAmount":
                                        amount = reader.nextDouble();
                                        break;
                                }
                            }
                            reader.endObject();
                            measurements.add(new Measurements.Measurement(date, new Dose(amount, null)));
                        }
                        reader.endArray();
                        break;
                    }
                }
            }
            reader.endObject();

            return new Medicine(id, kit.getId(), null, name, category, expirationDates,
                    location, toStorage(storage), weight, packageCount, volume,
                    (dose != null) ? new Dose(dose, null) : null,
                    opened, reminderHours, note, null, null, null, null, null,
                    null, notifiable, notifiableDays, shelfLife, editable, new Measurements(measurements), openedDate);
        }

        /**
         * Reads format 9. It switches to a structured "dose" string, a "prescriptionIds" list and
         * dose forms on intake history entries. Storage is still a plain string, and there are no
         * manufacturer, substance, temperature or purchase fields.
         */
        public static Medicine readMedicineV8(Medication kit, JsonReader2 reader) throws ParseException {
            Integer id = null;
            String name = null;
            String category = null;
            ArrayList<Date> expirationDates = new ArrayList<>();
            String note = null;
            String location = null;
            String storage = null;
            Double weight = null;
            Integer packageCount = null;
            Double volume = null;
            Dose dose = null;
            boolean opened = false;

            ArrayList<Integer> reminderHours = new ArrayList<>();

            Integer shelfLifeDays = null;
            Date openedDate = null;

            boolean notifiable = true;
            Integer remainingCount = null;

            boolean editable = true;
            ArrayList<Measurements.Measurement> measurements = new ArrayList<>();

            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "id":
                        id = reader.nextInt();
                        break;
                    case "name":
                        name = reader.nextString();
                        break;
                    case "category":
                        category = reader.nextString();
                        break;
                    case "expirationDates":
                        expirationDates = readDateList(reader);
                        break;
                    case "notes":
                        note = reader.nextString();
                        break;
                    case "dosageForm":
                        location = reader.nextString();
                        break;
                    case "storage":
                        storage = reader.nextString();
                        break;
                    case "boxingSize":
                        weight = reader.nextDouble();
                        break;
                    case "boxingCount":
                        packageCount = reader.nextInt();
                        break;
                    case "balance":
                        volume = reader.nextDouble();
                        break;
                    case "dose":
                        dose = Dose.fromJson(reader.nextString());
                        break;
                    case "prescriptionIds":
                        reminderHours = readIntegerList(reader);
                        break;
                    case "openedBoxingValidDays":
                        shelfLifeDays = reader.nextInt();
                        break;
                    case "lastBoxingOpenDate":
                        openedDate = utcDateFormat().parse(reader.nextString());
                        break;
                    case "prescriptionRequired":
                        opened = reader.nextBoolean();
                        break;

                    case "notificationShelfLifeEnabled":
                        notifiable = reader.nextBoolean();
                        break;

                    case "notificationShelfLifeEnabledDaysBefore":
                        remainingCount = reader.nextInt();
                        break;

                    case "notificationAmountEnabled":
                        editable = reader.nextBoolean();
                        break;

                    case "remoteId":
                        reader.skipValue();
                        break;

                    case "intakeHistory": {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            reader.beginObject();
                            Date date = null;
                            double amount = 0;
                            String form = null;
                            while (reader.hasNext()) {
                                switch (reader.nextName()) {
                                    case "intakeHistoryDate":
                                        date = utcDateFormat().parse(reader.nextString());
                                        break;
                                    case "intakeHistoryAmount":
                                        amount = reader.nextDouble();
                                        break;
                                    case "intakeHistoryDoseForm":
                                        form = reader.nextString();
                                        break;
                                }
                            }
                            reader.endObject();
                            // Missing keys give a null date, amount 0 or a null form on the
                            // Measurement.
                            measurements.add(new Measurements.Measurement(date, new Dose(amount, form)));
                        }
                        reader.endArray();
                        break;
                    }
                }
            }
            reader.endObject();

            return new Medicine(id, kit.getId(), null, name, category, expirationDates,
                    location, toStorage(storage), weight, packageCount, volume, dose, opened, reminderHours,
                    note, null, null, null, null, null, null,
                    notifiable, remainingCount, shelfLifeDays, editable, new Measurements(measurements), openedDate);
        }

        /**
         * Writes the format 11 medicine that readMedicine reads, pairing getters to keys by
         * position, as described at readMedicine. Keys with null values are left out, and
         * readMedicine's defaults then apply. Changing a key here without changing readMedicine
         * breaks restore of new backups.
         */
        public static void writeMedicine(JsonWriter writer, Medicine medicine) {
            writer.beginObject();

            writer.name("id");
            writer.writeLong(medicine.getId());
            writer.name("name");
            writer.writeString(medicine.getName());
            putOptionalString(writer, "category", medicine.getDescription());
            // An empty date list is left out; readMedicine then starts from an empty list, so the
            // result is the same.
            if (medicine.getDates().size() > 0) {
                writer.name("expirationDates");
                writeDateList(writer, medicine.getDates());
            }
            putOptionalString(writer, "notes", medicine.getLocation());
            putOptionalString(writer, "dosageForm", medicine.getNote());
            if (medicine.getStorage() != null) {
                writer.name("storage");
                StorageJson.writeStorage(writer, medicine.getStorage());
            }
            // Always written, as an empty array when there are no links, and read back through
            // readIntegerList.
            writer.name("prescriptionIds");
            writeIntegerList(writer, medicine.getPrescriptionIds());

            writer.name("prescriptionRequired");
            writer.writeBoolean(medicine.isPrescriptionRequired());
            writer.name("notificationShelfLifeEnabled");
            writer.writeBoolean(medicine.isNotifiable());
            putOptionalInt(writer, "notificationShelfLifeEnabledDaysBefore", medicine.getRemainingCount());
            writer.name("notificationAmountEnabled");
            writer.writeBoolean(medicine.isAmountNotification());
            putOptionalDouble(writer, "boxingSize", medicine.getWeight());
            putOptionalInt(writer, "boxingCount", medicine.getPackageCount());
            putOptionalDouble(writer, "balance", medicine.getVolume());

            // serializeOrNull gives null for a missing dose, and the key is then omitted.
            putOptionalString(writer, "dose", Dose.serializeOrNull(medicine.getDosage()));
            // Written when set, but readMedicine skips it.
            putOptionalInt(writer, "remoteId", medicine.getRemoteId());
            putOptionalInt(writer, "openedBoxingValidDays", medicine.getShelfLifeDays());
            if (medicine.getOpenedDate() != null) {
                writer.name("lastBoxingOpenDate");
                writer.writeString(utcDateFormat().format(medicine.getOpenedDate()));
            }
            putOptionalString(writer, "activeDrugSubstance", medicine.getActiveSubstance());
            putOptionalInt(writer, "storageTemperature", medicine.getMinTemperature());
            if (medicine.getPurchaseDate() != null) {
                writer.name("acquireDate");
                writer.writeString(utcDateFormat().format(medicine.getPurchaseDate()));
            }
            putOptionalDouble(writer, "acquirePrice", medicine.getPrice());
            putOptionalString(writer, "acquirePlace", medicine.getLotNumber());
            putOptionalString(writer, "manufacturer", medicine.getManufacturer());

            // Always written, possibly as an empty array. Each entry's date is written at minute
            // precision, and amount and form are left out when null.
            writer.name("intakeHistory");
            writer.beginArray();
            for (Measurements.Measurement measurement: medicine.getMeasurements().getMeasurements()) {
                writer.beginObject();
                writer.name("intakeHistoryDate");
                writer.writeString(utcDateFormat().format(measurement.getDate()));
                putOptionalDouble(writer, "intakeHistoryAmount", measurement.getDosage().getAmount());
                putOptionalString(writer, "intakeHistoryDoseForm", measurement.getDosage().getForm());
                writer.endObject();
            }
            writer.endArray();

            writer.endObject();
        }

        /**
         * Wraps a single optional date for the older formats: null gives an empty list and a date
         * gives a list of one.
         */
        private static ArrayList<Date> toDateList(Date date) {
            ArrayList<Date> list = new ArrayList<>();
            if (date != null) {
                list.add(date);
            }
            return list;
        }
    }

    /**
     * Converts prescriptions, stored as Package objects whose images are saved as files on restore
     * and embedded as base64 on backup. Image counts and byte sizes are added to the shared
     * errorData map in both directions.
     */
    public static class PrescriptionJson {

        /**
         * Reads a format 2 prescription: "id", "name" and "content" are required, and there are no
         * images.
         */
        public static Package prescriptionFromJson(Medication kit, JSONObject presJson)
                throws JSONException {
            return new Package(presJson.getInt("id"), kit.getId(), null,
                    presJson.getString("name"), presJson.getString("content"), new ArrayList<Package.PackageItem>());
        }

        /**
         * Reads a format 3 prescription, whose images are bare base64 strings. Each is decoded,
         * saved as a PNG in a new photo file, and recorded by file name. A file that cannot be
         * saved is reported as a non-critical error and left out of the Package.
         */
        public static Package readPrescription(Medication kit, JsonReader2 reader,
                                               BackupContext backupContext, HashMap<String, Object> errorData,
                                               Callback<Triplet> onProgress, TaskCallback task) {
            Integer id = null;
            Integer imagesCount = null;
            String name = null;
            String content = null;
            ArrayList<Package.PackageItem> images = new ArrayList<>();

            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "id":
                        id = reader.nextInt();
                        break;
                    case "name":
                        name = reader.nextString();
                        break;
                    case "content":
                        content = reader.nextString();
                        break;
                    case "images": {
                        reader.beginArray();
                        int imagePos = 0;
                        while (reader.hasNext()) {
                            // The image total is unboxed from imagesCount, so "imagesCount" must
                            // come before "images". With three images the calls are 0 of 3, 1 of 3
                            // and 2 of 3, each before its image.
                            reportProgress(onProgress, task, imagePos, imagesCount, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_prescription_images, name));
                            // decodeImage also adds the decoded byte length to
                            // prescription_images_size.
                            Bitmap bitmap = decodeImage(reader.nextString(), errorData);
                            OutputStream out = null;
                            try {
                                final File file = AppUtils.createPhotoFile(backupContext.context);
                                out = new FileOutputStream(file);
                                // PNG is lossless and ignores the quality argument, so the saved
                                // file may differ in size from the data in the backup.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                // Format 3 passes the absolute path straight to getFileName, while
                                // readPrescriptionRemote first turns it into a file URL.
                                String imagePath = MedicineApp.getSettings().getFileName(file.getAbsolutePath());
                                images.add(new Package.PackageItem(imagePath, null));
                            } catch (IOException e) {
                                BiReporter.sendErrorWithThrowable("backup", "restore_save_prescription_image", e);
                                backupContext.nonCriticalErrors.add(R.string.preferences_backup_non_critical_error_prescription_images);
                            } finally {
                                if (out != null) {
                                    try {
                                        out.close();
                                    } catch (IOException e) {
                                        BiReporter.sendErrorWithThrowable("backup", "restore_save_prescription_image", e);
                                    }
                                }
                            }
                            imagePos++;
                        }
                        // imagePos counts every image in the array, including those that failed to
                        // save.
                        if (!errorData.containsKey("prescription_images_count")) {
                            errorData.put("prescription_images_count", 0);
                        }
                        errorData.put("prescription_images_count", ((int)errorData.get("prescription_images_count") + imagePos));
                        reader.endArray();
                        break;
                    }
                    case "imagesCount":
                        imagesCount = reader.nextInt();
                        break;
                }
            }
            reader.endObject();
            return new Package(id, kit.getId(), null, name, content, images);
        }

        /**
         * Reads a prescription in formats 4 to 11. Each image is an object holding remoteId, which
         * is skipped, and content. The path goes through toFileUrl before getFileName, unlike
         * format 3.
         */
        public static Package readPrescriptionRemote(Medication kit, JsonReader2 reader,
                                                     BackupContext backupContext, HashMap<String, Object> errorData,
                                                     Callback<Triplet> onProgress, TaskCallback task) {
            Integer id = null;
            Integer imagesCount = null;
            String name = null;
            String content = null;
            ArrayList<Package.PackageItem> images = new ArrayList<>();

            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "id":
                        id = reader.nextInt();
                        break;
                    case "remoteId":
                        reader.skipValue();
                        break;
                    case "name":
                        name = reader.nextString();
                        break;
                    case "content":
                        content = reader.nextString();
                        break;
                    case "images": {
                        reader.beginArray();
                        int imagePos = 0;
                        while (reader.hasNext()) {
                            reader.beginObject();
                            // Unboxed for the progress total, so "imagesCount" must precede
                            // "images", which is the order writePrescription uses.
                            int total = imagesCount;
                            reportProgress(onProgress, task, imagePos, total, backupContext.context.getString(R.string.preferences_backup_dialog_message_restore_prescription_images, name));
                            String imagePath = null;
                            while (reader.hasNext()) {
                                switch (reader.nextName()) {
                                    case "remoteId":
                                        reader.skipValue();
                                        break;
                                    case "content":
                                        Bitmap bitmap = decodeImage(reader.nextString(), errorData);
                                        OutputStream out = null;
                                        try {
                                            final File file = AppUtils.createPhotoFile(backupContext.context);
                                            out = new FileOutputStream(file);
                                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                            // Set only after compress has finished without an
                                            // IOException, so an image that failed to save leaves
                                            // imagePath null.
                                            imagePath = AppUtils.toFileUrl(file.getAbsolutePath());
                                        } catch (IOException e) {
                                            BiReporter.sendErrorWithThrowable("backup", "restore_save_prescription_image", e);
                                            backupContext.nonCriticalErrors.add(R.string.preferences_backup_non_critical_error_prescription_images);
                                        } finally {
                                            if (out != null) {
                                                try {
                                                    out.close();
                                                } catch (IOException e) {
                                                    BiReporter.sendErrorWithThrowable("backup", "restore_save_prescription_image", e);
                                                }
                                            }
                                        }
                                        break;
                                }
                            }
                            // An image backed up without content (its file was gone) or not saved is left out.
                            if (imagePath != null) images.add(new Package.PackageItem(MedicineApp.getSettings().getFileName(imagePath), null));
                            reader.endObject();
                            imagePos++;
                        }
                        if (!errorData.containsKey("prescription_images_count")) {
                            errorData.put("prescription_images_count", 0);
                        }
                        // The count adds every image object read, including those dropped for a
                        // missing or failed image.
                        errorData.put("prescription_images_count", ((int)errorData.get("prescription_images_count") + imagePos));
                        reader.endArray();
                        break;
                    }
                    case "imagesCount":
                        imagesCount = reader.nextInt();
                        break;
                }
            }
            reader.endObject();
            return new Package(id, kit.getId(), null, name, content, images);
        }

        /**
         * Writes the format 11 prescription that readPrescriptionRemote reads. Each image is
         * written as an object holding its remoteId and its base64 content. Progress is reported
         * once per image, with the image count of this prescription as the total.
         */
        public static void writePrescription(JsonWriter writer, Package pres,
                                             Context context, HashMap<String, Object> errorData,
                                             Callback<Triplet> onProgress, TaskCallback task) {
            writer.beginObject();

            writer.name("id");
            writer.writeLong(pres.getId());
            // Left out when the prescription has no remote id; the reader skips the key in any
            // case.
            putOptionalInt(writer, "remoteId", pres.getRemoteId());
            writer.name("name");
            writer.writeString(pres.getName());
            writer.name("content");
            // The description is stored under "content", and readers pass that value back in the
            // same constructor position.
            writer.writeString(pres.getDescription());
            Collection<Package.PackageItem> items = pres.getItems();
            if (!errorData.containsKey("prescription_images_count")) {
                errorData.put("prescription_images_count", 0);
            }
            // The count of images to back up is added before any image is encoded, so it includes
            // images whose files turn out to be missing.
            errorData.put("prescription_images_count", ((int)errorData.get("prescription_images_count") + items.size()));
            writer.name("imagesCount");
            // Written before "images" so that the reader already has the total when image progress
            // starts.
            writer.writeLong(items.size());
            writer.name("images");
            writer.beginArray();
            int pos = 0;
            for (Package.PackageItem image: items) {
                writer.beginObject();
                writer.name("remoteId");
                // Readers skip the image's remoteId.
                writer.writeNumber(image.remoteId);
                // Reported before each image is encoded, so cancellation is checked before every
                // image as well as between kits.
                reportProgress(onProgress, task, pos, items.size(), context.getString(R.string.preferences_backup_dialog_message_backup_prescription_images, pres.getName()));
                try {
                    writer.name("content");
                    // The stored file name is turned into a path by the settings before encoding.
                    // The encoded text is written as raw JSON, so it must already be a valid JSON
                    // value.
                    writer.writeRaw(encodeImageBase64(MedicineApp.getSettings().getFilePath(image.name, true), context, errorData));
                } catch (FileNotFoundException e) {
                    BiReporter.sendErrorWithThrowable("backup", "save_prescription_image_to_base64", e);
                }
                writer.endObject();
                pos++;
            }
            writer.endArray();

            writer.endObject();
        }

        /**
         * Returns the encoded text from AppUtils and adds the second value of the returned pair to
         * prescription_images_size.
         */
        private static String encodeImageBase64(String path, Context context, HashMap<String, Object> errorData) throws FileNotFoundException {
            Pair<String, Integer> content = AppUtils.encodeImageBase64(path, context);
            if (!errorData.containsKey("prescription_images_size")) {
                errorData.put("prescription_images_size", 0);
            }
            errorData.put("prescription_images_size", ((int)errorData.get("prescription_images_size") + content.second));
            return content.first;
        }

        /**
         * Decodes the base64 text with the default flags, adds the decoded byte length to
         * prescription_images_size, and returns BitmapFactory's bitmap for those bytes.
         */
        private static Bitmap decodeImage(String data, HashMap<String, Object> errorData) {
            final byte[] content = Base64.decode(data, Base64.DEFAULT);
            if (!errorData.containsKey("prescription_images_size")) {
                errorData.put("prescription_images_size", 0);
            }
            errorData.put("prescription_images_size", ((int)errorData.get("prescription_images_size") + content.length));
            return BitmapFactory.decodeByteArray(content, 0, content.length);
        }
    }

    /**
     * Converts storage sites, each a JSON object with an optional "name" and an optional
     * "temperature". Used for kits in formats 10 and 11 and for the storage of each medicine in
     * the same formats.
     */
    public static class StorageJson {

        /**
         * Reads an array of storage objects into a set, so entries that MedicineStorage treats as
         * equal collapse into one.
         */
        public static HashSet<MedicineStorage> readStorageSites(JsonReader2 reader) {
            reader.beginArray();
            HashSet<MedicineStorage> storages = new HashSet<>();
            while (reader.hasNext()) {
                storages.add(readStorage(reader));
            }
            reader.endArray();
            return storages;
        }

        /**
         * A missing name or temperature stays null in the returned MedicineStorage.
         */
        public static MedicineStorage readStorage(JsonReader2 reader) {
            String storage = null;
            Integer temperature = null;
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "name":
                        storage = reader.nextString();
                        break;
                    case "temperature":
                        temperature = reader.nextInt();
                        break;
                }
            }
            reader.endObject();
            return new MedicineStorage(storage, temperature);
        }

        /**
         * Null name or temperature is left out, and readStorage turns the absence back into null.
         */
        public static void writeStorage(JsonWriter writer, MedicineStorage storage) {
            writer.beginObject();
            putOptionalString(writer, "name", storage.getName());
            putOptionalInt(writer, "temperature", storage.getTemperature());
            writer.endObject();
        }

        public static void writeStorageSites(JsonWriter writer, Collection<MedicineStorage> storages) {
            writer.beginArray();
            for (MedicineStorage storage: storages) {
                writeStorage(writer, storage);
            }
            writer.endArray();
        }
    }

    /**
     * Converts kits. All six string sets and the storage set are written under JSON keys that
     * differ from the getter names. Each reader passes its sets to the Medication constructor in
     * fixed positions, so writeKit and the readers must change together.
     */
    public static class KitJson {

        /**
         * Reads a format 1 or 2 kit from the tree. Storage sites are plain strings, and empty ones
         * are dropped by toStorage. The table prefix is "Default" and the sync root is null. The
         * active-substance, acquire-place and all-dose-form sets are empty.
         */
        public static Medication kitFromJson(JSONObject kitJson) throws JSONException {
            String[] storage = toStringArray(kitJson.getJSONArray("userStorageSites"));
            HashSet<MedicineStorage> storages = new HashSet<>();
            for (String oneStorage: storage) {
                MedicineStorage store = toStorage(oneStorage);
                if (store != null) {
                    storages.add(store);
                }
            }
            return new Medication(kitJson.getInt("id"), kitJson.getString("name"), "Default", null, storages,
                    new HashSet<>(Arrays.asList(toStringArray(kitJson.getJSONArray("userMedicines")))),
                    new HashSet<String>(), new HashSet<String>(),
                    new HashSet<>(Arrays.asList(toStringArray(kitJson.getJSONArray("userCategories")))),
                    new HashSet<>(Arrays.asList(toStringArray(kitJson.getJSONArray("userDosageForms")))),
                    new HashSet<String>());
        }

        /**
         * Reads a format 10 or 11 kit. Every list key that writeKit emits must be present, since
         * each list is copied into a new HashSet and a missing key leaves it null.
         */
        public static Medication readKit(JsonReader2 reader) {
            ArrayList<String> acquirePlaces = null;
            ArrayList<String> categories = null;
            HashSet<MedicineStorage> storages = null;
            ArrayList<String> medicineTags = null;
            ArrayList<String> activeDrugSubstances = null;
            ArrayList<String> doseForms = null;
            ArrayList<String> allDoseForms = null;
            Integer id = null;
            String name = null;
            String syncRoot = null;
            String tablesPrefix = null;

            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "id":
                        id = reader.nextInt();
                        break;
                    case "name":
                        name = reader.nextString();
                        break;
                    case "syncRoot":
                        // The sync root is consumed and dropped, so restored kits get a null sync
                        // root.
                        reader.skipValue();
                        break;
                    case "tablesPrefix":
                        tablesPrefix = reader.nextString();
                        break;
                    case "userStorageSites":
                        storages = StorageJson.readStorageSites(reader);
                        break;
                    case "userMedicines":
                        medicineTags = readStringList(reader);
                        break;
                    case "userActiveDrugSubstances":
                        activeDrugSubstances = readStringList(reader);
                        break;
                    case "userAcquirePlaces":
                        acquirePlaces = readStringList(reader);
                        break;
                    case "userCategories":
                        categories = readStringList(reader);
                        break;
                    case "userDosageForms":
                        doseForms = readStringList(reader);
                        break;
                    case "userDoseForms":
                        allDoseForms = readStringList(reader);
                        break;
                }
            }
            reader.endObject();
            // The lists are copied into sets, so duplicate strings in the file collapse into one
            // entry.
            return new Medication(id, name, tablesPrefix, syncRoot, new HashSet<>(storages),
                    new HashSet<>(medicineTags), new HashSet<>(activeDrugSubstances),
                    new HashSet<>(acquirePlaces), new HashSet<>(categories),
                    new HashSet<>(doseForms), new HashSet<>(allDoseForms));
        }

        /**
         * Reads a format 3 kit with string storage sites, and no sync root, substance,
         * acquire-place or all-dose-form sets. "userStorageSites", "userMedicines",
         * "userCategories" and "userDosageForms" must all be present.
         */
        public static Medication readKitCompact(JsonReader2 reader) {
            Integer id = null;
            String name = null;
            String syncRoot = null;
            String tablesPrefix = null;
            HashSet<MedicineStorage> storages = null;
            ArrayList<String> medicines = null;
            ArrayList<String> categories = null;
            ArrayList<String> doseForms = null;

            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "id":
                        id = reader.nextInt();
                        break;
                    case "name":
                        name = reader.nextString();
                        break;
                    case "tablesPrefix":
                        tablesPrefix = reader.nextString();
                        break;
                    case "userStorageSites":
                        storages = readStorageSet(reader);
                        break;
                    case "userMedicines":
                        medicines = readStringList(reader);
                        break;
                    case "userCategories":
                        categories = readStringList(reader);
                        break;
                    case "userDosageForms":
                        doseForms = readStringList(reader);
                        break;
                }
            }
            reader.endObject();
            return new Medication(id, name, tablesPrefix, syncRoot, new HashSet<>(storages),
                    new HashSet<>(medicines), new HashSet<String>(), new HashSet<String>(),
                    new HashSet<>(categories), new HashSet<>(doseForms), new HashSet<String>());
        }

        /**
         * Reads kits for formats 4 to 8. It matches readKitCompact and also accepts a "syncRoot"
         * key, which it skips.
         */
        public static Medication readKitMinimal(JsonReader2 reader) {
            ArrayList<String> categories = null;
            HashSet<MedicineStorage> storages = null;
            ArrayList<String> medicineTags = null;
            ArrayList<String> doseForms = null;
            Integer id = null;
            String name = null;
            String syncRoot = null;
            String tablesPrefix = null;

            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "id":
                        id = reader.nextInt();
                        break;
                    case "name":
                        name = reader.nextString();
                        break;
                    case "syncRoot":
                        reader.skipValue();
                        break;
                    case "tablesPrefix":
                        tablesPrefix = reader.nextString();
                        break;
                    case "userStorageSites":
                        storages = readStorageSet(reader);
                        break;
                    case "userMedicines":
                        medicineTags = readStringList(reader);
                        break;
                    case "userCategories":
                        categories = readStringList(reader);
                        break;
                    case "userDosageForms":
                        doseForms = readStringList(reader);
                        break;
                }
            }
            reader.endObject();
            return new Medication(id, name, tablesPrefix, syncRoot, new HashSet<>(storages),
                    new HashSet<>(medicineTags), new HashSet<String>(), new HashSet<String>(),
                    new HashSet<>(categories), new HashSet<>(doseForms), new HashSet<String>());
        }

        /**
         * Reads a format 9 kit. It matches readKitMinimal and adds "userDoseForms", which fills
         * the last set of the Medication.
         */
        public static Medication readKitWithDoseForms(JsonReader2 reader) {
            ArrayList<String> categories = null;
            HashSet<MedicineStorage> storages = null;
            ArrayList<String> medicineTags = null;
            ArrayList<String> doseForms = null;
            ArrayList<String> allDoseForms = null;
            Integer id = null;
            String name = null;
            String syncRoot = null;
            String tablesPrefix = null;

            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "id":
                        id = reader.nextInt();
                        break;
                    case "name":
                        name = reader.nextString();
                        break;
                    case "syncRoot":
                        reader.skipValue();
                        break;
                    case "tablesPrefix":
                        tablesPrefix = reader.nextString();
                        break;
                    case "userStorageSites":
                        storages = readStorageSet(reader);
                        break;
                    case "userMedicines":
                        medicineTags = readStringList(reader);
                        break;
                    case "userCategories":
                        categories = readStringList(reader);
                        break;
                    case "userDosageForms":
                        doseForms = readStringList(reader);
                        break;
                    case "userDoseForms":
                        allDoseForms = readStringList(reader);
                        break;
                }
            }
            reader.endObject();
            return new Medication(id, name, tablesPrefix, syncRoot, new HashSet<>(storages),
                    new HashSet<>(medicineTags), new HashSet<String>(), new HashSet<String>(),
                    new HashSet<>(categories), new HashSet<>(doseForms), new HashSet<>(allDoseForms));
        }

        /**
         * Writes the format 11 kit read by readKit. Each value is written under a key whose name
         * differs from its getter, for example getForm under "syncRoot" and getBrand under
         * "tablesPrefix", and readKit passes them back in the matching constructor positions.
         */
        public static void writeKit(JsonWriter writer, Medication kit) {
            writer.beginObject();

            writer.name("id");
            writer.writeLong(kit.getId());
            writer.name("name");
            writer.writeString(kit.getName());
            writer.name("syncRoot");
            // Written from getForm although readKit skips this key, so the value does not survive
            // a restore.
            writer.writeString(kit.getForm());
            writer.name("tablesPrefix");
            writer.writeString(kit.getBrand());

            writer.name("userStorageSites");
            StorageJson.writeStorageSites(writer, kit.getComponents());

            writer.name("userMedicines");
            writeStringList(writer, kit.getTags());

            writer.name("userActiveDrugSubstances");
            writeStringList(writer, kit.getCategories());

            writer.name("userAcquirePlaces");
            writeStringList(writer, kit.getRoutes());

            writer.name("userCategories");
            writeStringList(writer, kit.getAllergies());

            writer.name("userDosageForms");
            writeStringList(writer, kit.getConflicts());

            writer.name("userDoseForms");
            writeStringList(writer, kit.getInteractions());

            writer.endObject();
        }
    }

    /**
     * The streaming readers use this to enforce key order: the next key must be exactly the
     * expected one, or JSONException names both keys. Reordering sections in writeBackup therefore
     * breaks restore.
     */
    private static void expectField(JsonReader2 reader, String expected) throws JSONException {
        String actual = reader.nextName();
        if (!expected.equals(actual)) {
            throw new JSONException(String.format("Unexpected json field %s while should be %s", actual, expected));
        }
    }

    /**
     * Writes the key only for a non-null value. Readers then keep their own default, which is null
     * for most fields.
     */
    private static void putOptionalInt(JsonWriter writer, String name, Integer value) {
        if (value != null) {
            writer.name(name);
            writer.writeNumber(value);
        }
    }

    private static void putOptionalDouble(JsonWriter writer, String name, Double value) {
        if (value != null) {
            writer.name(name);
            writer.writeNumber(value);
        }
    }

    private static void putOptionalString(JsonWriter writer, String name, String value) {
        if (value != null) {
            writer.name(name);
            writer.writeString(value);
        }
    }

    @SneakyThrows
    private static void reportProgress(Callback<Triplet> onProgress, TaskCallback task,
                                       int position, int total, String message) {
        if (task.isCancelled()) {
            throw new CanceledException();
        }
        onProgress.onResult(new Triplet(message, position, total));
    }

    /**
     * Copies a JSON array of strings into a String array of the same length. getString throws
     * JSONException for an index that holds no value.
     */
    private static String[] toStringArray(JSONArray array) throws JSONException {
        String[] values = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            values[i] = array.getString(i);
        }
        return values;
    }

    /**
     * StringUtils.isEmpty is true for both null and "", so either gives null storage. Any other
     * name gives storage with no temperature.
     */
    private static MedicineStorage toStorage(String store) {
        if (StringUtils.isEmpty(store)) {
            return null;
        }
        return new MedicineStorage(store, null);
    }

    /**
     * Dates are stored as epoch milliseconds and keep full precision, unlike the minute-precision
     * strings from utcDateFormat.
     */
    private static ArrayList<Date> readDateList(JsonReader2 reader) {
        ArrayList<Date> result = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            result.add(new Date(reader.nextLong()));
        }
        reader.endArray();
        return result;
    }

    /**
     * Written as epoch milliseconds, the counterpart of readDateList.
     */
    private static void writeDateList(JsonWriter writer, Collection<Date> dates) {
        writer.beginArray();
        for (Date date: dates) {
            writer.writeLong(date.getTime());
        }
        writer.endArray();
    }

    /**
     * Reads a JSON array of numbers in order, and an empty array gives an empty list.
     */
    private static ArrayList<Integer> readIntegerList(JsonReader2 reader) {
        ArrayList<Integer> result = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            result.add(reader.nextInt());
        }
        reader.endArray();
        return result;
    }

    /**
     * Each id is written as a long, and readIntegerList reads it back with nextInt.
     */
    private static void writeIntegerList(JsonWriter writer, Collection<Integer> ids) {
        writer.beginArray();
        for (Integer id: ids) {
            writer.writeLong(id);
        }
        writer.endArray();
    }

    private static ArrayList<String> readStringList(JsonReader2 reader) {
        ArrayList<String> result = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            result.add(reader.nextString());
        }
        reader.endArray();
        return result;
    }

    /**
     * Order follows the collection's iteration order, and the readers copy the values into sets
     * anyway.
     */
    private static void writeStringList(JsonWriter writer, Collection<String> strings) {
        writer.beginArray();
        for (String s: strings) {
            writer.writeString(s);
        }
        writer.endArray();
    }

    /**
     * Used by formats 3 to 9, where storage sites are plain names. Unlike toStorage it keeps empty
     * names, and every entry gets a null temperature.
     */
    private static HashSet<MedicineStorage> readStorageSet(JsonReader2 reader) {
        HashSet<MedicineStorage> storages = new HashSet<>();
        Collection<String> storageStrings = readStringList(reader);
        for (String store: storageStrings) {
            storages.add(new MedicineStorage(store, null));
        }
        return storages;
    }
}
