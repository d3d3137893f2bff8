/*
 * Copies a source Medicine with selected fields replaced. Each setter stores its value and raises
 * a matching has flag; for every field, build then passes either the builder value (flag set) or
 * the source getter's value into the full Medicine constructor. Setting a field to null therefore
 * overrides it with null rather than falling back to the source. The dosage setters combine with
 * the current dose, so their order matters, and nothing is normalised until the constructor runs
 * inside build.
 */
package app.medication;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MedicineBuilder {
    private Double volume;
    private Dose dosage;
    private Integer remainingCount;
    private Measurements measurements;
    private Date openedDate;
    private String activeSubstance;
    private Integer minTemperature;
    private String manufacturer;
    private Date purchaseDate;
    private Double price;
    private String lotNumber;
    private int id;
    private Integer remoteId;
    private String name;
    private String description;
    private ArrayList<Date> dates;
    private Integer shelfLifeDays;
    private String location;
    private String note;
    private MedicineStorage storage;
    private boolean prescriptionRequired;
    private List<Integer> prescriptionIds;
    private Double weight;
    private Integer packageCount;
    /**
     * The true defaults have no effect on build: a value is used only after its setter has raised
     * the has flag, and that setter overwrites it.
     */
    private boolean notifiable = true;
    private boolean amountNotification = true;
    /**
     * One flag per field records whether its setter was called; build picks the builder value only
     * when the flag is true, whatever the value, null included.
     */
    private boolean hasId = false;
    private boolean hasRemoteId = false;
    private boolean hasName = false;
    private boolean hasDescription = false;
    private boolean hasDates = false;
    private boolean hasShelfLifeDays = false;
    private boolean hasLocation = false;
    private boolean hasNote = false;
    private boolean hasStorage = false;
    private boolean hasPrescriptionRequired = false;
    private boolean hasPrescriptionIds = false;
    private boolean hasWeight = false;
    private boolean hasPackageCount = false;
    private boolean hasVolume = false;
    private boolean hasDosage = false;
    private boolean hasNotifiable = false;
    private boolean hasRemainingCount = false;
    private boolean hasAmountNotification = false;
    private boolean hasMeasurements = false;
    private boolean hasOpenedDate = false;
    private boolean hasActiveSubstance = false;
    private boolean hasMinTemperature = false;
    private boolean hasManufacturer = false;
    private boolean hasPurchaseDate = false;
    private boolean hasPrice = false;
    private boolean hasLotNumber = false;

    /**
     * The source instance; it must be non-null, because build reads it for every unset field and
     * always for the kit id, and the dosage setters read its dose.
     */
    private Medicine medicine;
    public MedicineBuilder(Medicine medicine) {
        this.medicine = medicine;
    }

    /**
     * Each setter stores its argument, raises the has flag and returns this for chaining; a second
     * call replaces the first value.
     */
    public MedicineBuilder setMinTemperature(Integer minTemperature) {
        this.minTemperature = minTemperature;
        this.hasMinTemperature = true;
        return this;
    }
    public MedicineBuilder setPurchaseDate(Date purchaseDate) {
        this.purchaseDate = purchaseDate;
        this.hasPurchaseDate = true;
        return this;
    }
    public MedicineBuilder setLotNumber(String lotNumber) {
        this.lotNumber = lotNumber;
        this.hasLotNumber = true;
        return this;
    }
    public MedicineBuilder setPrice(Double price) {
        this.price = price;
        this.hasPrice = true;
        return this;
    }
    public MedicineBuilder setActiveSubstance(String activeSubstance) {
        this.activeSubstance = activeSubstance;
        this.hasActiveSubstance = true;
        return this;
    }
    public MedicineBuilder setVolume(Double volume) {
        this.volume = volume;
        this.hasVolume = true;
        return this;
    }
    public MedicineBuilder setPackageCount(Integer packageCount) {
        this.packageCount = packageCount;
        this.hasPackageCount = true;
        return this;
    }
    public MedicineBuilder setWeight(Double weight) {
        this.weight = weight;
        this.hasWeight = true;
        return this;
    }

    /**
     * Reference values taken from the source, such as dates, prescription ids and measurements, are
     * passed on uncopied. The new instance shares them, and the constructor re-sorts dates in
     * place. The kit id always comes from the source medicine.
     */
    public Medicine build() {
        // Example: new MedicineBuilder(m).setName(" X ").build() gives a Medicine with m's id, kit
        // id and other values and the name " X " untrimmed; the constructor re-sorts the shared
        // dates, passes weight and volume through AppUtils.roundTo again, and trims description
        // and note.
        return new Medicine(hasId ? id : medicine.getId(), medicine.getKitId(),
                hasRemoteId ? remoteId : medicine.getRemoteId(), hasName ? name : medicine.getName(),
                hasDescription ? description : medicine.getDescription(), hasDates ? dates : medicine.getDates(),
                hasNote ? note : medicine.getNote(), hasStorage ? storage : medicine.getStorage(),
                hasWeight ? weight : medicine.getWeight(), hasPackageCount ? packageCount : medicine.getPackageCount(),
                hasVolume ? volume : medicine.getVolume(), hasDosage ? dosage : medicine.getDosage(), hasPrescriptionRequired ? prescriptionRequired : medicine.isPrescriptionRequired(),
                hasPrescriptionIds ? prescriptionIds : medicine.getPrescriptionIds(), hasLocation ? location : medicine.getLocation(),
                hasActiveSubstance ? activeSubstance : medicine.getActiveSubstance(), hasMinTemperature ? minTemperature : medicine.getMinTemperature(),
                hasManufacturer ? manufacturer : medicine.getManufacturer(), hasPurchaseDate ? purchaseDate : medicine.getPurchaseDate(),
                hasPrice ? price : medicine.getPrice(), hasLotNumber ? lotNumber : medicine.getLotNumber(), hasNotifiable ? notifiable : medicine.isNotifiable(),
                hasRemainingCount ? remainingCount : medicine.getRemainingCount(), hasShelfLifeDays ? shelfLifeDays : medicine.getShelfLifeDays(),
                hasAmountNotification ? amountNotification : medicine.isAmountNotification(), hasMeasurements ? measurements : medicine.getMeasurements(),
                hasOpenedDate ? openedDate : medicine.getOpenedDate());
    }

    public MedicineBuilder setDescription(String description) {
        this.description = description;
        this.hasDescription = true;
        return this;
    }

    public MedicineBuilder setNote(String note) {
        this.note = note;
        this.hasNote = true;
        return this;
    }

    /**
     * Takes the amount from this builder's own dose, or else from the source medicine's dose.
     */
    public MedicineBuilder setDosageUnit(String dosageUnit) {
        // Example: with a source dose of amount 5 and form mg, setDosageUnit("ml") gives amount 5
        // with ml; a later setDosageAmount(2) reads this builder dose and gives 2 with ml.
        Dose current = hasDosage ? dosage : medicine.getDosage();
        // The null check covers a missing dose; a dose with a null amount passes that null on.
        Double amount = current == null ? null : current.getAmount();
        this.dosage = new Dose(amount, dosageUnit);
        this.hasDosage = true;
        return this;
    }

    /**
     * Keeps the form from this builder's earlier dose, or else from the source medicine's dose.
     */
    public MedicineBuilder setDosageAmount(Double dosageAmount) {
        Dose current = hasDosage ? dosage : medicine.getDosage();
        // Example: setDosageAmount(2.5) on a source dose of 5 mg gives 2.5 mg; calling
        // setDosageUnit afterwards keeps 2.5 and swaps only the form.
        String form = current == null ? null : current.getForm();
        this.dosage = new Dose(dosageAmount, form);
        this.hasDosage = true;
        return this;
    }

    /**
     * The list is stored as given; build passes it to the Medicine constructor, which sorts it in
     * place, so the caller's list is reordered.
     */
    public MedicineBuilder setDates(ArrayList<Date> dates) {
        this.dates = dates;
        this.hasDates = true;
        return this;
    }

    /**
     * Overrides the id; without it the copy keeps the source id, including -1 for an instance made
     * by the short constructor.
     */
    public MedicineBuilder setId(int id) {
        this.id = id;
        this.hasId = true;
        return this;
    }

    public MedicineBuilder setMeasurements(Measurements measurements) {
        this.measurements = measurements;
        this.hasMeasurements = true;
        return this;
    }

    /**
     * Together with shelfLifeDays, this feeds computeExpiryDate(true) on the built medicine;
     * setting null leaves that part out of the calculation.
     */
    public MedicineBuilder setOpenedDate(Date openedDate) {
        this.openedDate = openedDate;
        this.hasOpenedDate = true;
        return this;
    }

    public MedicineBuilder setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
        this.hasManufacturer = true;
        return this;
    }

    public MedicineBuilder setName(String name) {
        this.name = name;
        this.hasName = true;
        return this;
    }

    public MedicineBuilder setLocation(String location) {
        this.location = location;
        this.hasLocation = true;
        return this;
    }

    public MedicineBuilder setAmountNotification(boolean amountNotification) {
        this.amountNotification = amountNotification;
        this.hasAmountNotification = true;
        return this;
    }

    /**
     * Overrides the notifiable flag; without it the source value is kept, not the field's true
     * default.
     */
    public MedicineBuilder setNotifiable(boolean notifiable) {
        this.notifiable = notifiable;
        this.hasNotifiable = true;
        return this;
    }

    /**
     * A null shelf life, like a null opened date, leaves computeExpiryDate(true) working on the
     * stored dates alone.
     */
    public MedicineBuilder setShelfLifeDays(Integer shelfLifeDays) {
        this.shelfLifeDays = shelfLifeDays;
        this.hasShelfLifeDays = true;
        return this;
    }

    /**
     * hasPrescription on the built medicine calls contains on this list, so a null here makes that
     * call fail.
     */
    public MedicineBuilder setPrescriptionIds(List<Integer> prescriptionIds) {
        this.prescriptionIds = prescriptionIds;
        this.hasPrescriptionIds = true;
        return this;
    }

    public MedicineBuilder setPrescriptionRequired(boolean prescriptionRequired) {
        this.prescriptionRequired = prescriptionRequired;
        this.hasPrescriptionRequired = true;
        return this;
    }

    /**
     * Takes an int, so this builder cannot set remoteId to null; leaving it unset keeps the source
     * value.
     */
    public MedicineBuilder setRemoteId(int remoteId) {
        this.remoteId = remoteId;
        this.hasRemoteId = true;
        return this;
    }

    /**
     * Storage is held by reference; the built medicine shares this MedicineStorage object.
     */
    public MedicineBuilder setStorage(MedicineStorage storage) {
        this.storage = storage;
        this.hasStorage = true;
        return this;
    }
}
