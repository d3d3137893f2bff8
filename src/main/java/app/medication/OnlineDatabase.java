/*
 * Describes a shared instructions database backed by online search engines: it holds the engine
 * list and remembers the chosen engine as an index stored in the default shared preferences, under
 * a key given as a string resource.
 */
package app.medication;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class OnlineDatabase extends SharedDatabase {
    private SearchEngine[] engines;
    private int preferenceKey;

    public OnlineDatabase(int sharedId, int titleRes, int preferenceKey, SearchEngine[] engines) {
        super(sharedId, titleRes);
        this.engines = engines;
        this.preferenceKey = preferenceKey;
    }

    // Falls back to the first engine when the given one is not in the list.
    private int indexOf(SearchEngine engine) {
        for (int i = 0; i < engines.length; i++) {
            // Engines are matched by reference, so an equal but separate SearchEngine object is
            // not found.
            if (engines[i] == engine) return i;
        }
        return 0;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    public SearchEngine[] getEngines() {
        return engines;
    }

    public SearchEngine getSelected(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored index defaults to 0 and is used directly as an array index into engines.
        int preferred = preferences.getInt(context.getString(preferenceKey), 0);
        return engines[preferred];
    }

    public void setSelected(Context context, SearchEngine searchEngine) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int searchIndex = indexOf(searchEngine);
        // The write is skipped when the stored index already matches; commit writes synchronously.
        int current = preferences.getInt(context.getString(preferenceKey), 0);
        if (current == searchIndex) return;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(context.getString(preferenceKey), searchIndex);
        editor.commit();
    }

    /**
     * A search engine's display name, URL template and character encoding, all final.
     */
    public static class SearchEngine {
        public final String name;
        public final String url;
        public final String encoding;

        /**
         * Defaults the encoding to UTF-8.
         */
        public SearchEngine(String name, String url) {
            this(name, url, "UTF-8");
        }

        public SearchEngine(String name, String url, String encoding) {
            this.name = name;
            this.url = url;
            this.encoding = encoding;
        }
    }
}
