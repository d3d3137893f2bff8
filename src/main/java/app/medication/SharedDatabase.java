/*
 * Defines the instruction databases as static instances with fixed ids 0 to 3, and stores the
 * current choice and an update-check flag in the default shared preferences. fromPreferences maps
 * a stored id back to one of the instances, setCurrent writes an id, and createInfo opens a
 * MedicineInstructionsDao for a database's id on the app database. Subclasses decide isLocal.
 */
package app.medication;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.core.MedicineApp;
import app.medicine.dao.MedicineInstructionsDao;

import com.drabefen.medicinechest.R;

public abstract class SharedDatabase {
    /**
     * Id 0 is also the fallback: fromPreferences and setCurrent use it as the default when no id
     * has been stored.
     */
    public static final SharedDatabase international = new OnlineDatabase(0, R.string.shared_database_international, R.string.key_preferences_medicine_instructions_selected_search_engine_international,
            new OnlineDatabase.SearchEngine[]{
                    new OnlineDatabase.SearchEngine("Google", "https://www.google.com/search?q=%s"),
                    new OnlineDatabase.SearchEngine("drugs.com", "https://www.drugs.com/search.php?searchterm=%s"),
                    new OnlineDatabase.SearchEngine("drugbank.ca", "http://www.drugbank.ca/unearth/q?utf8=%%E2%%9C%%93&query=%s&searcher=drugs&approved=1&vet_approved=1&nutraceutical=1&illicit=1&withdrawn=1&investigational=1&button=")
            });
    /**
     * The id stored in preferences and passed to MedicineInstructionsDao; it must match a case in
     * fromPreferences to be restored.
     */
    private final int sharedId;
    private final int titleRes;

    /**
     * The only local database among these instances, with id 1.
     */
    public static final SharedDatabase russia =
            new LocalDatabase(1, "russia", R.string.shared_database_russian);
    public static final SharedDatabase online = new OnlineDatabase(2, R.string.shared_database_russian, R.string.key_preferences_medicine_instructions_selected_search_engine_russia_online,
            new OnlineDatabase.SearchEngine[]{new OnlineDatabase.SearchEngine("rlsnet.ru", "http://pda.rlsnet.ru/search_result.htm?word=%s", "windows-1251"),
                    new OnlineDatabase.SearchEngine("Яндекс.Здоровье", "https://yandex.ru/health/apteki/search?text=%s")});
    public static final SharedDatabase ukraine = new OnlineDatabase(3, R.string.shared_database_ukraine, R.string.key_preferences_medicine_instructions_selected_search_engine_ukraine,
            new OnlineDatabase.SearchEngine[]{
                    new OnlineDatabase.SearchEngine("tabletki.ua", "https://tabletki.ua/%s/")
            });

    public SharedDatabase(int sharedId, int titleRes) {
        this.sharedId = sharedId;
        this.titleRes = titleRes;
    }

    public static SharedDatabase fromPreferences(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Example: a stored 3 returns ukraine; a stored 7, or no stored value, falls to the
        // default branch and returns international.
        int sharedId = preferences.getInt(context.getString(R.string.key_preferences_medicine_instructions_current), international.getId());
        switch (sharedId) {
            case 1:
                return russia;
            case 2:
                return online;
            case 3:
                return ukraine;
            default:
                return international;
        }
    }

    /**
     * Defaults to true when the flag was never written.
     */
    public static boolean isUpdateCheckEnabled(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getString(R.string.key_preferences_medicine_instructions_check_for_updates), true);
    }

    public static void setCurrent(Context context, SharedDatabase selectedDatabase) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int current = preferences.getInt(context.getString(R.string.key_preferences_medicine_instructions_current), international.getId());
        // Skips the write when the id is already stored; the comparison is by id, so any instance
        // with the same id counts as current.
        if (current == selectedDatabase.getId()) return;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(context.getString(R.string.key_preferences_medicine_instructions_current), selectedDatabase.getId());
        editor.commit();
    }

    public abstract boolean isLocal();

    public static void setUpdateCheckEnabled(Context context, boolean checkForUpdates) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Writes unconditionally, unlike setCurrent, and commit blocks until saved.
        editor.putBoolean(context.getString(R.string.key_preferences_medicine_instructions_check_for_updates), checkForUpdates);
        editor.commit();
    }
    /**
     * Builds a new DAO on each call, scoped to this database's id and the app-wide database from
     * MedicineApp.
     */
    public MedicineInstructionsDao createInfo() {
        return new MedicineInstructionsDao(sharedId, MedicineApp.getDatabase());
    }

    public int getId() {
        return sharedId;
    }

    /**
     * Resolves the title resource through the given context, so the text follows that context's
     * configuration.
     */
    public String getTitle(Context context) {
        return context.getString(titleRes);
    }
}
