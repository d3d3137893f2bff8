/*
 * Holds the syncables of one sync pass as key and node pairs in registration order, and drives
 * saving. saveAll flushes every node, asks the remote client to drop the temporary field for each
 * key a flush returns, then gathers needsResync. Keys may repeat, and the lookups return the
 * earliest match on ties.
 */
package app.kit.sync;

import app.analytics.BiReporter;

import c.e.a.sync.SyncClient;

import drabefen.core.log.OperationLog;
import drabefen.core.log.SyncLogger;
import drabefen.core.util.Pair;

import java.util.ArrayList;

import org.json.JSONException;

public class StateStore {

    private ArrayList<Pair<String, Syncable>> entries = new ArrayList<>();
    /**
     * Client used only by saveAll to remove temporary fields under stateKey.
     */
    private SyncClient remote;
    private String stateKey;
    private OperationLog log;

    public StateStore(SyncClient remote, String stateKey, OperationLog log) {
        this.remote = remote;
        this.stateKey = stateKey;
        this.log = log;
    }

    public void register(String key, Syncable syncable) {
        entries.add(new Pair<>(key, syncable));
    }

    /**
     * Returns true when any node corrected its data while flushing.
     */
    public boolean saveAll() {
        String report = "Ask to remove local states: ";
        // Every entry is flushed before any needsResync call, because needsResync reports corrections
        // made during flush. A failed removal is logged and marks the log failed, and the loop
        // goes on.
        for (Pair<String, Syncable> p : entries) {
            for (String remoteKey : p.second.flush()) {
                try {
                    report += String.format("%s: %s. ", remoteKey, remote.removeTempField(stateKey, remoteKey));
                } catch (JSONException e) {
                    log.addEntry(new OperationLog.LogEntry("ERROR", "Error occurred during deleting remote state: " + BiReporter.getStackTraceText(e)));
                    log.markFailed();
                }
            }
        }
        SyncLogger.info(log, "example.medicine_chest", report);
        boolean wasCorrected = false;
        for (Pair<String, Syncable> p : entries) {
            // |= does not short-circuit, so every one-shot needsResync is consumed.
            wasCorrected |= p.second.needsResync();
        }
        return wasCorrected;
    }

    // the entry with the longest key that prefixes the given key wins
    public Syncable findByPrefix(String remoteKey) {
        Syncable longest = null;
        int longestLength = 0;
        for (Pair<String, Syncable> entry : entries) {
            // Plain string prefix test, so key a/med also prefixes a/medicines/0. The strict <
            // keeps the earlier entry on equal length, and no match returns null.
            if (remoteKey.startsWith(entry.first) && longestLength < entry.first.length()) {
                longest = entry.second;
                longestLength = entry.first.length();
            }
        }
        return longest;
    }

    /**
     * Returns the longest-prefix node only when its key equals remoteKey minus its last segment,
     * e.g. node k/medicines/0 for k/medicines/0/name. remoteKey needs a slash and a matching
     * entry, or else substring or getKey throws.
     */
    public Syncable findByPath(String remoteKey) {
        Syncable longest = findByPrefix(remoteKey);
        if (longest.getKey().equals(remoteKey.substring(0, remoteKey.lastIndexOf("/")))) {
            return longest;
        }
        return null;
    }

    /**
     * First entry whose key equals remoteKey exactly, or null.
     */
    public Syncable findExact(String remoteKey) {
        for (Pair<String, Syncable> entry : entries) {
            if (remoteKey.equals(entry.first)) {
                return entry.second;
            }
        }
        return null;
    }
}
