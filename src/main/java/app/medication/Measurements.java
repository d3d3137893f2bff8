/*
 * Keeps a growable list of dated doses; the list given to the constructor is stored and appended
 * to directly, so the caller sees each add.
 */
package app.medication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class Measurements {
    private ArrayList<Measurement> measurements;

    public Measurements(ArrayList<Measurement> measurements) {
        this.measurements = measurements;
    }

    public void add(Measurement measurement) {
        measurements.add(measurement);
    }

    public Collection<Measurement> getMeasurements() {
        return measurements;
    }

    public static class Measurement {
        private Date date;
        private Dose dosage;

        public Measurement(Date date, Dose dose) {

            this.date = date;
            this.dosage = dose;
        }

        public Date getDate() {
            return date;
        }

        public Dose getDosage() {
            return dosage;
        }

        /**
         * Builds a new Dose that keeps the old form, so dosage must be non-null here; for example
         * form mg and newDose 5 give a dose of 5 in mg.
         */
        public void update(Date newDate, double newDose) {
            this.date = newDate;
            this.dosage = new Dose(newDose, dosage.getForm());
        }
    }
}
