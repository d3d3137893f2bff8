/*
 * Gives the host activity one callback per finished action on the shown medicine, so it can react
 * to each one.
 */
package app.instruction.ui;

/**
 * Implemented by the activity that hosts a MedicineFragment; told when the medicine shown was
 * deleted, cloned, saved or moved. A save passes the medicine id (null after an update) and the
 * kit id.
 */
public interface MedicineFragmentContainer {
    void onMedicineDeleted();
    void onMedicineCloned();
    void onMedicineMoved();
    void onMedicineSaved(Integer medicineId, Integer kitId);
}
