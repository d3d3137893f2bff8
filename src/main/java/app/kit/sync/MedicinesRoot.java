/*
 * Represents one kit in the sync tree: its name plus two lists, medicines and shopping list, each
 * read and written through its own DAO. listEntries emits the name, then for each list a
 * NullCriterion followed by one criterion per stored medicine, and registers a MedicineSyncable
 * for each in the StateStore. A remote list count creates placeholder items through createItems.
 * applyRemoteChange routes an incoming criterion by its path to the kit name, a list count, an
 * item deletion or the registered node that owns the path.
 */
package app.kit.sync;

import app.core.MedicineApp;
import app.medicine.dao.MedicineDao;
import app.medication.Medicine;
import app.medication.Medication;
import app.medication.MedicationBuilder;

import sync.model.Criterion;
import sync.model.NullCriterion;
import sync.model.SyncNode;

import drabefen.core.log.OperationLog;
import drabefen.core.util.Callback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

public class MedicinesRoot implements Syncable {

    /**
     * Kit record; a name change replaces it with a rebuilt copy.
     */
    private Medication medication;
    private String key;
    private StateStore store;
    private MedicineDao.Dao medicinesSource;
    private MedicineDao.Dao shoppingSource;
    /**
     * Set only by setValue on the name; flush saves the kit only when it is true.
     */
    private boolean dirty = false;
    private Callback<SyncNode> cache;
    private OperationLog reporter;

    public MedicinesRoot(String key, Medication medication, StateStore store,
                         MedicineDao.Dao medicinesSource, MedicineDao.Dao shoppingSource,
                         Callback<SyncNode> cache, OperationLog reporter) {
        this(key, medication, store, medicinesSource, shoppingSource, false, cache, reporter);
    }

    public MedicinesRoot(String key, Medication medication, StateStore store,
                         MedicineDao.Dao medicinesSource, MedicineDao.Dao shoppingSource, boolean dirty,
                         Callback<SyncNode> cache, OperationLog reporter) {
        this.key = key;
        this.medication = medication;
        this.store = store;
        this.medicinesSource = medicinesSource;
        this.shoppingSource = shoppingSource;
        this.dirty = dirty;
        this.cache = cache;
        this.reporter = reporter;
    }

    /**
     * Registers one blank, unsaved medicine (id -1) per index from 0 to count-1 under listKey,
     * skipping indexes whose stub key is already registered. A count of zero or less adds nothing.
     * A stub is saved only if a later setValue writes a field to it.
     */
    static void createItems(Medication medication, MedicineDao.Dao repository, StateStore store, int count, String listKey, Callback<SyncNode> cache) {
        for (int i=0; i<count; ++i) {
            Medicine newMed = new Medicine(-1, medication.getId(), i,
                    null, null, new ArrayList<Date>(), null, null, null, null, null,
                    null, false, new ArrayList<>(), null, null,
                    null, null, null, null, null, true, null, null, true, null, null);
            MedicineSyncable stubItem = new MedicineSyncable(newMed, repository,
                    listKey, i, false, store, cache);
            if (store.findExact(stubItem.getKey()) == null) {
                store.register(stubItem.getKey(), stubItem);
            }
        }
    }

    private static String medicinesPath(String myPath) {
        return KitSyncer.joinPath(myPath, "medicines");
    }

    private static String shoppingListPath(String myPath) {
        return KitSyncer.joinPath(myPath, "shopping_list");
    }

    /**
     * Static router for a remote criterion under the kit path myPath. The name goes to the
     * registered node with the longest prefix, which must be a MedicinesRoot. A list count creates
     * stubs with the app's intake-table DAOs. A path ending in a number must sit directly under a
     * list; a null value there deletes the item, and any other value is ignored. Other paths go to
     * the owning node's setValue, or are logged when no node is registered.
     */
    public static void applyRemoteChange(Medication medication, String myPath, StateStore store,
                                         Criterion criterion, OperationLog reporter, Callback<SyncNode> cache) throws FieldNotFoundException {
        if (criterion.key.equals(KitSyncer.joinPath(myPath, "name"))) {
            MedicinesRoot myNode = (MedicinesRoot) store.findByPrefix(criterion.key);
            MedicationBuilder builder = new MedicationBuilder(medication);
            builder.setName((String) criterion.value);
            // Only the record is replaced; dirty is not set here.
            myNode.medication = builder.build();
            return;
        }
        String[] pathSplit = criterion.key.split("/");
        String lastPathEntry = pathSplit[pathSplit.length - 1];
        if ("medicines".equals(lastPathEntry)) {
            int count = (int) criterion.value;
            createItems(medication, MedicineApp.getIntakeTable().medicines, store, count, medicinesPath(myPath), cache);
        } else if ("shopping_list".equals(lastPathEntry)) {
            int count = (int) criterion.value;
            createItems(medication, MedicineApp.getIntakeTable().shoppingList, store, count, shoppingListPath(myPath), cache);
        } else {
            try {
                // Parsing serves as the test for an item index: a numeric last segment such as
                // medicines/2 stays here, while medicines/2/name falls to the catch below.
                Integer.parseInt(lastPathEntry);
                String secondLastPathEntry = pathSplit[pathSplit.length - 2];
                if (!secondLastPathEntry.equals("medicines") && !secondLastPathEntry.equals("shopping_list")) {
                    reporter.addEntry(new OperationLog.LogEntry("WARN", "unexpected list key: " + criterion.key));
                    return;
                }
                if (criterion.value == null) {
                    Syncable existed = store.findByPrefix(criterion.key);
                    if (existed != null) {
                        existed.onRemoteDeleted();
                    }
                }
            } catch (NumberFormatException e) {
                Syncable existed = store.findByPrefix(criterion.key);
                if (existed != null) {
                    existed.setValue(criterion.key, criterion.value);
                } else {
                    reporter.addEntry(new OperationLog.LogEntry("WARN", "syncable not found for " + criterion.key));
                }
            }
        }
    }

    @Override
    public Object getValue(String path) throws FieldNotFoundException {
        String[] pathSplit = path.split("/");
        String lastEntry = pathSplit[pathSplit.length - 1];
        switch (lastEntry) {
            case "name":
                return medication.getName();
            default:
                throw new FieldNotFoundException(path);
        }
    }

    @Override
    public boolean needsResync() {
        return false;
    }

    /**
     * Saves the kit through the app's kit repository when dirty and returns no remote keys to
     * remove.
     */
    @Override
    public Collection<String> flush() {
        if (dirty) {
            MedicineApp.getKitRepository().updateKit(medication);
        }
        return Collections.emptyList();
    }

    /**
     * Unknown keys are logged as warnings instead of throwing, unlike MedicineSyncable.
     */
    @Override
    public void setValue(String path, Object value) {
        if (path.equals(KitSyncer.joinPath(key, "name"))) {
            dirty = true;
            MedicationBuilder builder = new MedicationBuilder(medication);
            builder.setName((String) value);
            medication = builder.build();
        } else if (path.equals(KitSyncer.joinPath(key, "medicines"))) {
            int count = (int) value;
            createItems(medication, medicinesSource, store, count, medicinesPath(key), cache);
        } else if (path.equals(KitSyncer.joinPath(key, "shopping_list"))) {
            int count = (int) value;
            createItems(medication, shoppingSource, store, count, shoppingListPath(key), cache);
        } else {
            reporter.addEntry(new OperationLog.LogEntry("WARN", "unknown key: " + path));
        }
    }

    @Override
    public void onRemoteDeleted() {
    }

    /**
     * Builds the full outgoing state and registers a fresh node per stored medicine, using its
     * remoteId as split key. Each call appends new registrations even if the store already holds
     * entries for those keys.
     */
    public Collection<Criterion> listEntries(StateStore stateStore) {
        ArrayList<Criterion> criteria = new ArrayList<>();
        criteria.add(new Criterion(KitSyncer.joinPath(key, "name"), medication.getName(), false));
        Medicine[] medicines = medicinesSource.getAll(medication);
        String medicinesKey = medicinesPath(key);
        criteria.add(new NullCriterion(medicinesKey));
        for (Medicine med : medicines) {
            MedicineSyncable syncable = new MedicineSyncable(
                    med, medicinesSource, medicinesKey, med.getRemoteId(), stateStore, cache);
            criteria.add(new Criterion(medicinesKey, syncable, false));
            stateStore.register(syncable.getKey(), syncable);
        }
        medicines = shoppingSource.getAll(medication);
        String shoppingListKey = shoppingListPath(key);
        criteria.add(new NullCriterion(shoppingListKey));
        for (Medicine med : medicines) {
            MedicineSyncable syncable = new MedicineSyncable(
                    med, shoppingSource, shoppingListKey, med.getRemoteId(), stateStore, cache);
            criteria.add(new Criterion(shoppingListKey, syncable, false));
            stateStore.register(syncable.getKey(), syncable);
        }
        return criteria;
    }

    @Override
    public String getKey() {
        return key;
    }

    public Medication getRecord() {
        return medication;
    }
}
