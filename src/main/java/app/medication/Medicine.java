/*
 * Models one medicine whose main constructor normalises its inputs (dates sorted in place, weight
 * and volume passed through AppUtils.roundTo, null dosage and measurements replaced by empty
 * values, description and note trimmed), after which the getters return the stored values.
 * computeExpiryDate combines the stored dates with the opened date and shelf life to find the
 * earliest expiry. MedicineBuilder reads these getters to copy an instance with selected fields
 * changed, and each copy goes through the same constructor, so the normalisation is applied again.
 */
package app.medication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import app.analytics.AppUtils;

/**
 * Holds one medicine entry. No field has a setter, so a change means building a new instance, for
 * example through MedicineBuilder. id, kitId and remoteId are final.
 */
public class Medicine {
    /**
     * Both notification flags default to true, but each constructor overwrites them with its
     * arguments.
     */
    private boolean notifiable = true;
    private boolean amountNotification = true;
    private final int id;
    private final int kitId;
    private final Integer remoteId;
    private String name;
    private String description;
    /**
     * Sorted ascending by the constructor; the list is the caller's own object, not a copy.
     */
    private ArrayList<Date> dates;
    private String note;
    private MedicineStorage storage;
    private Integer minTemperature;
    private Double weight;
    private Integer packageCount;
    private Double volume;
    private Dose dosage;
    private boolean prescriptionRequired;
    private List<Integer> prescriptionIds;
    private String activeSubstance;
    private String manufacturer;
    private Date purchaseDate;
    private Double price;
    private String lotNumber;
    private String location;
    private Integer remainingCount;
    private Integer shelfLifeDays;
    private Measurements measurements;
    private Date openedDate;

    /**
     * dates must be non-null, since it is sorted before anything else reads it; the sort reorders
     * the caller's list in place, so any other holder of that list sees the new order.
     */
    public Medicine(int id, int kitId, Integer remoteId, String name,
                    String description, ArrayList<Date> dates, String note, MedicineStorage storage,
                    Double weight, Integer packageCount, Double volume, Dose dosage, boolean prescriptionRequired,
                    List<Integer> prescriptionIds, String location, String activeSubstance, Integer minTemperature, String manufacturer,
                    Date purchaseDate, Double price, String lotNumber, boolean notifiable, Integer remainingCount,
                    Integer shelfLifeDays, boolean amountNotification, Measurements measurements, Date openedDate
    ) {
        this.id = id;
        this.kitId = kitId;
        this.remoteId = remoteId;
        this.name = name;
        this.description = description;
        this.dates = dates;
        Collections.sort(dates, new DateComparator());
        this.note = note;
        this.storage = storage;
        this.minTemperature = minTemperature;
        // Weight and volume are passed through AppUtils.roundTo with 3; a null value stays null
        // instead of being passed on.
        this.weight = weight == null ? null : AppUtils.roundTo(weight, 3);
        this.packageCount = packageCount;
        this.volume = volume == null ? null : AppUtils.roundTo(volume, 3);
        // A null dosage becomes an empty Dose, so getDosage never returns null and MedicineBuilder
        // can read its amount and form.
        this.dosage = dosage == null ? new Dose(null, null) : dosage;
        this.prescriptionRequired = prescriptionRequired;
        this.prescriptionIds = prescriptionIds;
        this.activeSubstance = activeSubstance;
        this.manufacturer = manufacturer;
        this.purchaseDate = purchaseDate;
        this.price = price;
        this.lotNumber = lotNumber;
        this.location = location;
        this.notifiable = notifiable;
        this.remainingCount = remainingCount;
        this.shelfLifeDays = shelfLifeDays;
        this.amountNotification = amountNotification;
        // Likewise a null Measurements becomes an empty one, so callers can add to getMeasurements
        // without a null check.
        this.measurements = measurements == null ? new Measurements(new ArrayList<>()) : measurements;
        this.openedDate = openedDate;
        // Runs after every field is assigned; only description and note are trimmed, while name
        // and the other texts keep their whitespace.
        trimTexts();
    }
    public Medicine(String name, String description, ArrayList<Date> dates, String note, MedicineStorage storage,
                    Double weight, Integer packageCount, Double volume, Dose dosage, boolean prescriptionRequired,
                    List<Integer> prescriptionIds, String location, String activeSubstance, Integer minTemperature, String manufacturer,
                    Date purchaseDate, Double price, String lotNumber, boolean notifiable, Integer remainingCount,
                    Integer shelfLifeDays, boolean amountNotification, Measurements measurements, Date openedDate
    ) {
        // Gives id and kitId -1 and remoteId null. All rules of the main constructor still
        // apply, including the in-place sort of dates.
        this(-1, -1, null, name, description, dates, note, storage, weight, packageCount, volume, dosage, prescriptionRequired,
                prescriptionIds, location, activeSubstance, minTemperature, manufacturer, purchaseDate, price, lotNumber, notifiable, remainingCount,
                shelfLifeDays, amountNotification, measurements, openedDate);
    }
    private void trimTexts() {
        if (description != null) description = description.trim();
        if (note != null) note = note.trim();
    }
    /**
     * prescriptionId is boxed, so contains compares Integer values. prescriptionIds must not be null
     * here.
     */
    public boolean hasPrescription(int prescriptionId) {
        return prescriptionIds.contains(prescriptionId);
    }
    public boolean isAmountNotification() {
        return amountNotification;
    }
    public boolean isNotifiable() {
        return notifiable;
    }
    public boolean isPrescriptionRequired() {
        return prescriptionRequired;
    }
    public Date getPurchaseDate() {
        return purchaseDate;
    }
    public String getLotNumber() {
        return lotNumber;
    }
    public Double getPrice() {
        return price;
    }
    public String getActiveSubstance() {
        return activeSubstance;
    }
    public Double getVolume() {
        return volume;
    }
    public Integer getPackageCount() {
        return packageCount;
    }
    public Double getWeight() {
        return weight;
    }
    public String getDescription() {
        return description;
    }
    public String getNote() {
        return note;
    }
    public Dose getDosage() {
        return dosage;
    }
    /**
     * Uses only the stored dates; the opened date and shelf life count only through
     * computeExpiryDate(true).
     */
    public Date getExpiryDate() {
        return computeExpiryDate(false);
    }
    // Earliest of the stored dates and, if requested, the opened date plus the shelf life.
    public Date computeExpiryDate(boolean opened) {
        Date result = null;
        // Example: opened on day 10 with a shelf life of 30 gives day 40; with stored dates day 35
        // and day 50, the loop then picks day 35, since day 40 is after it.
        if (opened && openedDate != null && shelfLifeDays != null) {
            // Calendar.add moves by calendar days in the default time zone, keeping the time of
            // day of openedDate.
            Calendar c = Calendar.getInstance();
            c.setTime(openedDate);
            c.add(Calendar.DATE, shelfLifeDays);
            result = c.getTime();
        }
        // The loop scans every date rather than taking the first, so it does not rely on the sort;
        // with no dates and no opened result it returns null.
        for (Date date : dates) {
            if (result == null || result.after(date)) {
                result = date;
            }
        }
        return result;
    }
    /**
     * Returns the live sorted list, so changes made through it also change what computeExpiryDate
     * sees.
     */
    public ArrayList<Date> getDates() {
        return dates;
    }

    public int getId() {
        return id;
    }

    public Measurements getMeasurements() {
        return measurements;
    }

    public int getKitId() {
        return kitId;
    }

    public Date getOpenedDate() {
        return openedDate;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    public Integer getRemainingCount() {
        return remainingCount;
    }

    public Integer getShelfLifeDays() {
        return shelfLifeDays;
    }

    public List<Integer> getPrescriptionIds() {
        return prescriptionIds;
    }

    public Integer getRemoteId() {
        return remoteId;
    }

    public MedicineStorage getStorage() {
        return storage;
    }

    public Integer getMinTemperature() {
        return minTemperature;
    }

    /**
     * Returns only the name, which may be null.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Orders dates by their natural order, oldest first; a null element would throw
     * NullPointerException when compared.
     */
    private class DateComparator implements Comparator<Date> {

        @Override
        public int compare(Date lhs, Date rhs) {
            return lhs.compareTo(rhs);
        }
    }
}
