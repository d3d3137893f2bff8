/*
 * Creates an edited copy of an existing Medication. The setters record a new name or form and mark
 * it as set; build keeps the original's id and brand, and every value that was not set. Sets that
 * were not replaced are copied into new HashSets, so adding to the built Medication leaves the
 * original's sets unchanged.
 */
package app.medication;

import java.util.HashSet;

public class MedicationBuilder {
	private Medication original;

	/**
	 * Each flag tells build to use its paired field even when that field is null, so setName(null)
	 * clears the name instead of keeping the original one.
	 */
	private boolean nameSet;
	private String name;
	private boolean formSet;
	private String form;
	private boolean componentsSet;
	private HashSet<MedicineStorage> components;
	private boolean tagsSet;
	private HashSet<String> tags;
	private boolean allergiesSet;
	private HashSet<String> allergies;
	private boolean conflictsSet;
	private HashSet<String> conflicts;
	private boolean interactionsSet;
	private HashSet<String> interactions;
	private boolean categoriesSet;
	private HashSet<String> categories;
	private boolean routesSet;
	private HashSet<String> routes;

	/**
	 * build reads from original, so a null original fails only when build is called.
	 */
	public MedicationBuilder(Medication original) {
		this.original = original;
	}

	/**
	 * Each call makes new copies of the untouched sets, so calling build twice gives two
	 * Medications that do not share those sets.
	 */
	public Medication build() {
		return new Medication(
				original.getId(),
				nameSet ? name : original.getName(),
				original.getBrand(),
				formSet ? form : original.getForm(),

				componentsSet ? components : new HashSet<>(original.getComponents()),
				tagsSet ? tags : new HashSet<>(original.getTags()),
				categoriesSet ? categories : new HashSet<>(original.getCategories()),
				routesSet ? routes : new HashSet<>(original.getRoutes()),
				allergiesSet ? allergies : new HashSet<>(original.getAllergies()),
				conflictsSet ? conflicts : new HashSet<>(original.getConflicts()),
				interactionsSet ? interactions : new HashSet<>(original.getInteractions())
		);
	}

	public MedicationBuilder setName(String name) {
		this.name = name;
		this.nameSet = true;
		return this;
	}

	public MedicationBuilder setForm(String form) {
		this.form = form;
		this.formSet = true;
		return this;
	}
}
