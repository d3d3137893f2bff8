/*
 * Mirrors one stored medicine record as a node of the sync tree. getValue and entries read the
 * record under remote field names, and some of these map to differently named fields (notes is the
 * location, acquire_place the lot number). setValue gathers remote writes into a builder, which
 * flush applies and saves. Flags make flush and needsResync answer once each, and needsResync
 * reports a correction only if flush ran first. A record with a negative id is not yet stored, so
 * flush inserts it and takes the new row id; onRemoteDeleted removes the row and makes later
 * writes and saves no-ops.
 */
package app.kit.sync;

import android.util.Log;

import app.analytics.AppUtils;
import app.core.MedicineApp;
import app.medicine.dao.MedicineDao;
import app.medication.Medication;
import app.medication.Medicine;
import app.medication.MedicineBuilder;
import app.medication.MedicineStorage;

import sync.model.Criterion;
import sync.model.SyncNode;

import drabefen.core.util.Callback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class MedicineSyncable extends SyncNode implements Syncable {

    /**
     * Current record, reassigned by flush, onVersionChanged and setItem.
     */
    private Medicine item;
    /**
     * Kit the record belongs to, looked up once at construction and passed to every repository
     * call.
     */
    private Medication kit;
    private MedicineDao.Dao repository;
    /**
     * Created on the first setValue from the current record and reused by every later write; stays
     * null if no remote field was written.
     */
    private MedicineBuilder editor;
    /**
     * Save request: starts from the constructor's dirty flag and is set by each recognised field
     * write; flush saves only when it is true.
     */
    private boolean changed = false;
    /**
     * Set by onRemoteDeleted; afterwards setValue ignores input and flush does not save.
     */
    private boolean removed = false;
    /**
     * Makes flush run once per instance; a second call returns at once.
     */
    private boolean flushed = false;
    /**
     * Makes needsResync report wasCorrected only on its first call.
     */
    private boolean consumed = false;
    /**
     * Set when flush had to fix a negative balance.
     */
    private boolean wasCorrected = false;
    /**
     * Store handed to createItems when a nested list count arrives through setValue.
     */
    private StateStore parentStore;
    /**
     * Receives this node from onVersionChanged.
     */
    private Callback<SyncNode> cache;

    /**
     * Builds a clean node: flush saves nothing unless setValue changes a field.
     */
    protected MedicineSyncable(Medicine item, MedicineDao.Dao repository,
                               String listKey, Integer splitKey, StateStore parentStore, Callback<SyncNode> cache) {
        this(item, repository, listKey, splitKey, false, parentStore, cache);
    }

    /**
     * A true dirty flag makes flush save the record even if no field is written.
     */
    protected MedicineSyncable(Medicine item, MedicineDao.Dao repository,
                               String listKey, Integer splitKey, boolean dirty, StateStore parentStore, Callback<SyncNode> cache) {
        super(listKey, splitKey);
        this.item = item;
        this.repository = repository;
        changed = dirty;
        this.parentStore = parentStore;
        this.cache = cache;
        kit = MedicineApp.getKitById(item.getKitId());
    }

    /**
     * Reads a JSON array of epoch milliseconds into dates. optLong with fallback -1 skips entries
     * that are not numbers, and also a real -1. Example: [1000, "x", 2000] gives two dates. A
     * JSONException is logged and yields an empty list.
     */
    public static ArrayList<Date> parseExpirationDates(String rawDates) {
        ArrayList<Date> expirationDates = new ArrayList<>();
        try {
            JSONArray jsonDates = new JSONArray(rawDates);
            for (int i=0; i<jsonDates.length(); ++i) {
                if (jsonDates.optLong(i, -1) != -1) {
                    expirationDates.add(new Date(jsonDates.optLong(i)));
                }
            }

        } catch (JSONException e) {
            Log.e("example.medicine_chest", "can't deserialize expiration dates", e);
        }
        return expirationDates;
    }

    /**
     * Inverse of parseExpirationDates: writes each date as its epoch milliseconds into a JSON
     * array string, "[]" for no dates.
     */
    private static String serializeExpirationDates(Medicine med) {
        JSONArray jsonDates = new JSONArray();
        for (Date d : med.getDates()) {
            jsonDates.put(d.getTime());
        }
        return jsonDates.toString();
    }

    @Override
    public Object getValue(String path) throws FieldNotFoundException {
        // Only the last path segment is matched, so any prefix is accepted; setValue, by contrast,
        // needs the full path under this node's key.
        String[] pathSplit = path.split("/");
        String lastEntry = pathSplit[pathSplit.length - 1];
        switch (lastEntry) {
            case "name":
                return item.getName();
            case "manufacturer":
                return item.getManufacturer();
            // Both date keys return the whole list as a JSON array string, not a single date.
            case "expiration_date":
                return serializeExpirationDates(item);
            case "expiration_dates":
                return serializeExpirationDates(item);
            case "balance":
                return item.getVolume();
            case "category":
                return item.getDescription();
            case "dose_form":
                return item.getDosage().getForm();
            case "dosage":
                return item.getDosage().getAmount();
            case "boxing_count":
                return item.getPackageCount();
            case "boxing_size":
                return item.getWeight();
            // Both storage keys return the storage JSON, or null when the record has none.
            case "storage":
                return item.getStorage() == null ? null : item.getStorage().toJson().toString();
            case "storageV2":
                return item.getStorage() == null ? null : item.getStorage().toJson().toString();
            case "storage_temperature":
                return item.getMinTemperature();
            case "active_drug_substance":
                return item.getActiveSubstance();
            case "dosage_form":
                return item.getNote();
            case "notes":
                return item.getLocation();
            case "acquire_date":
                return item.getPurchaseDate();
            case "acquire_price":
                return item.getPrice();
            case "acquire_place":
                return item.getLotNumber();
            case "last_boxing_open_date":
                return item.getOpenedDate();
            case "open_boxing_valid_days":
                return item.getShelfLifeDays();
            case "prescription_required":
                return item.isPrescriptionRequired();
            // The exception carries the full path, not only its last segment.
            default:
                throw new FieldNotFoundException(path);
        }
    }

    /**
     * One-shot: the first call marks consumed and reports whether flush corrected the balance;
     * every later call returns false. StateStore.saveAll calls it after flushing all nodes.
     */
    @Override
    public boolean needsResync() {
        if (consumed) {
            return false;
        }
        consumed = true;
        return wasCorrected;
    }

    /**
     * Saves the record at most once per instance. It never returns remote keys, so StateStore asks
     * for no temporary fields to be removed for this node.
     */
    @Override
    public Collection<String> flush() {
        if (flushed) {
            return Collections.emptyList();
        }
        flushed = true;
        if (changed && !removed) {
            // No editor when no remote field was set: the item is saved as it is.
            if (editor != null) item = editor.build();
            // A negative id marks a record not yet in the table, such as a stub from createItems.
            // The row id from insert is cast to int and written back, so a later update hits that
            // row.
            if (item.getId() < 0) {
                long row = repository.insert(kit, item);
                MedicineBuilder idSetter = new MedicineBuilder(item);
                idSetter.setId((int) row);
                item = idSetter.build();
            } else {
                repository.update(kit, item);
            }
            // A negative balance is consumption beyond what was left. Example: -2.5 becomes 0,
            // then applyDose consumes 2.5 more. The result is saved again and flagged for
            // needsResync.
            if (item.getVolume() != null && item.getVolume() < 0) {
                double moreConsumed = Math.abs(item.getVolume());
                MedicineBuilder bld = new MedicineBuilder(item);
                bld.setVolume(0d);
                item = bld.build();
                item = AppUtils.applyDose(item, moreConsumed).first;
                repository.update(kit, item);
                wasCorrected = true;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Applies one remote write. Field paths must equal this node's key joined with the field name.
     * A value for the node key itself only matters when null (deletion), and a path ending in
     * medicines or shopping_list creates stub items. Anything else throws FieldNotFoundException,
     * and writes after removal are dropped.
     */
    @Override
    public void setValue(String path, Object value) throws FieldNotFoundException {
        if (removed) {
            return;
        }
        if (editor == null) {
            editor = new MedicineBuilder(item);
        }
        String[] pathSplit = path.split("/");
        String lastEntry = pathSplit[pathSplit.length - 1];
        if (path.equals(KitSyncer.joinPath(super.getKey(), "name"))) {
            changed = true;
            editor.setName((String) value);
        } else if (path.equals(KitSyncer.joinPath(super.getKey(), "category"))) {
            changed = true;
            editor.setDescription((String) value);
        } else if (path.equals(KitSyncer.joinPath(super.getKey(), "expiration_date"))) {
            changed = true;
            ArrayList<Date> singleDate = new ArrayList<>();
            // A null timestamp clears the dates; otherwise the value's text is parsed as epoch
            // milliseconds, e.g. 1000 becomes one date.
            if (value != null) {
                singleDate.add(new Date(Long.parseLong(value.toString())));
            }
            editor.setDates(singleDate);
        } else if (path.equals(KitSyncer.joinPath(super.getKey(), "expiration_dates"))) {
            // A null value clears the dates, as for the singular key.
            changed = true;
            editor.setDates(value != null ? parseExpirationDates(value.toString()) : new ArrayList<Date>());
        } else if (path.equals(KitSyncer.joinPath(super.getKey(), "last_boxing_open_date"))) {
            changed = true;
            editor.setOpenedDate(value != null ? new Date(Long.parseLong(value.toString())) : null);
        } else if (path.equals(KitSyncer.joinPath(super.getKey(), "open_boxing_valid_days"))) {
            changed = true;
            // The cast requires an Integer or null; any other type throws ClassCastException.
            editor.setShelfLifeDays((Integer) value);
        } else if (path.equals(KitSyncer.joinPath(super.getKey(), "notes"))) {
            changed = true;
            editor.setLocation((String) value);
        } else if (path.equals(KitSyncer.joinPath(super.getKey(), "storage"))) {
            // An empty or null legacy storage string is ignored without marking the node changed;
            // storageV2 below is applied whatever its value.
            String rawStorage = (String) value;
            if (StringUtils.isEmpty(rawStorage)) {
                return;
            }
            changed = true;
            editor.setStorage(new MedicineStorage(rawStorage, null));
        } else if (path.equals(KitSyncer.joinPath(super.getKey(), "storageV2"))) {
            changed = true;
            MedicineStorage storage = MedicineStorage.fromJsonString((String) value);
            editor.setStorage(storage);
        } else if (path.equals(KitSyncer.joinPath(super.getKey(), "prescription_required"))) {
            changed = true;
            editor.setPrescriptionRequired((Boolean) value);
        } else if (path.equals(KitSyncer.joinPath(super.getKey(), "dosage_form"))) {
            changed = true;
            editor.setNote((String) value);
        } else if (path.equals(KitSyncer.joinPath(super.getKey(), "dosage"))) {
            changed = true;
            editor.setDosageAmount(value != null ? AppUtils.toDouble(value) : null);
        } else if (path.equals(KitSyncer.joinPath(super.getKey(), "dose_form"))) {
            changed = true;
            editor.setDosageUnit((String) value);
        } else if (path.equals(KitSyncer.joinPath(super.getKey(), "balance"))) {
            changed = true;
            editor.setVolume(value != null ? AppUtils.toDouble(value) : null);
        } else if (path.equals(KitSyncer.joinPath(super.getKey(), "boxing_count"))) {
            changed = true;
            editor.setPackageCount((Integer) value);
        } else if (path.equals(KitSyncer.joinPath(super.getKey(), "boxing_size"))) {
            changed = true;
            editor.setWeight(value != null ? AppUtils.toDouble(value) : null);
        } else if (path.equals(KitSyncer.joinPath(super.getKey(), "active_drug_substance"))) {
            changed = true;
            editor.setActiveSubstance((String) value);
        } else if (path.equals(KitSyncer.joinPath(super.getKey(), "storage_temperature"))) {
            changed = true;
            editor.setMinTemperature((Integer) value);
        } else if (path.equals(KitSyncer.joinPath(super.getKey(), "acquire_date"))) {
            changed = true;
            editor.setPurchaseDate(value != null ? new Date(Long.parseLong(value.toString())) : null);
        } else if (path.equals(KitSyncer.joinPath(super.getKey(), "acquire_price"))) {
            changed = true;
            editor.setPrice(AppUtils.toDouble(value));
        } else if (path.equals(KitSyncer.joinPath(super.getKey(), "acquire_place"))) {
            changed = true;
            editor.setLotNumber((String) value);
        } else if (path.equals(KitSyncer.joinPath(super.getKey(), "manufacturer"))) {
            changed = true;
            editor.setManufacturer((String) value);
        } else if (path.equals(super.getKey())) {
            if (value == null) {
                onRemoteDeleted();
            }
        } else if (lastEntry.equals("medicines") || lastEntry.equals("shopping_list")) {
            // The value is the item count of the list; placeholders are registered with the full
            // path as list key, one per index.
            int count = (int) value;
            MedicinesRoot.createItems(kit, repository, parentStore, count, path, cache);
        } else {
            throw new FieldNotFoundException(path);
        }
    }

    /**
     * Marks the node removed before anything else, so later setValue and flush do nothing. A
     * record with a negative id was never inserted, so no row is deleted.
     */
    @Override
    public void onRemoteDeleted() {
        removed = true;
        if (item.getId() < 0) {
            return;
        }
        repository.deleteOne(kit, item.getId());
    }

    /**
     * Lists every synced field as a criterion under this node's key. Dates go out as epoch
     * milliseconds, and expiration dates only under the plural key. Storage appears only under
     * storageV2 and only when set. Only balance and boxing_count pass true as the third argument.
     */
    @Override
    public Collection<Criterion> entries() {
        ArrayList<Criterion> criteria = new ArrayList<>();
        criteria.add(new Criterion(KitSyncer.joinPath(super.getKey(), "name"), item.getName(), false));
        criteria.add(new Criterion(KitSyncer.joinPath(super.getKey(), "category"), item.getDescription(), false));
        criteria.add(new Criterion(KitSyncer.joinPath(super.getKey(), "expiration_dates"), serializeExpirationDates(item), false));
        criteria.add(new Criterion(KitSyncer.joinPath(super.getKey(), "last_boxing_open_date"), item.getOpenedDate() == null ? null : item.getOpenedDate().getTime(), false));
        criteria.add(new Criterion(KitSyncer.joinPath(super.getKey(), "notes"), item.getLocation(), false));
        if (item.getStorage() != null) {
            criteria.add(new Criterion(KitSyncer.joinPath(super.getKey(), "storageV2"), item.getStorage().toJson().toString(), false));
        }
        criteria.add(new Criterion(KitSyncer.joinPath(super.getKey(), "prescription_required"), item.isPrescriptionRequired(), false));
        criteria.add(new Criterion(KitSyncer.joinPath(super.getKey(), "dosage_form"), item.getNote(), false));
        criteria.add(new Criterion(KitSyncer.joinPath(super.getKey(), "dosage"), item.getDosage().getAmount(), false));
        criteria.add(new Criterion(KitSyncer.joinPath(super.getKey(), "dose_form"), item.getDosage().getForm(), false));
        criteria.add(new Criterion(KitSyncer.joinPath(super.getKey(), "balance"), item.getVolume(), true));
        criteria.add(new Criterion(KitSyncer.joinPath(super.getKey(), "boxing_count"), item.getPackageCount(), true));
        criteria.add(new Criterion(KitSyncer.joinPath(super.getKey(), "boxing_size"), item.getWeight(), false));
        criteria.add(new Criterion(KitSyncer.joinPath(super.getKey(), "open_boxing_valid_days"), item.getShelfLifeDays(), false));
        criteria.add(new Criterion(KitSyncer.joinPath(super.getKey(), "active_drug_substance"), item.getActiveSubstance(), false));
        criteria.add(new Criterion(KitSyncer.joinPath(super.getKey(), "storage_temperature"), item.getMinTemperature(), false));
        criteria.add(new Criterion(KitSyncer.joinPath(super.getKey(), "acquire_date"), item.getPurchaseDate() != null ? item.getPurchaseDate().getTime() : null, false));
        criteria.add(new Criterion(KitSyncer.joinPath(super.getKey(), "acquire_price"), item.getPrice(), false));
        criteria.add(new Criterion(KitSyncer.joinPath(super.getKey(), "acquire_place"), item.getLotNumber(), false));
        criteria.add(new Criterion(KitSyncer.joinPath(super.getKey(), "manufacturer"), item.getManufacturer(), false));
        return criteria;
    }

    @Override
    public String getKey() {
        return super.getKey();
    }

    @Override
    protected void onVersionChanged() {
        // The new version is stored as remoteId, which listEntries later uses as this item's split
        // key. The item is then persisted and handed to cache.
        MedicineBuilder bld = new MedicineBuilder(item);
        bld.setRemoteId(getVersion());
        item = bld.build();
        repository.update(kit, item);
        cache.onResult(this);
    }

    public Medicine getItem() {
        return item;
    }
    public MedicineDao.Dao getRepository() {
        return repository;
    }
    /**
     * Replaces the record without setting changed, so flush does not save it on that account.
     */
    public void setItem(Medicine updated) {
        item = updated;
    }
}
