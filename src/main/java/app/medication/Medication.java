/*
 * Holds a medication's id, name, brand and form, plus sets of components, tags, categories,
 * routes, allergies, conflicts and interactions. The constructor stores the given sets as they are
 * and the getters hand back those same sets, so callers and the add methods change shared
 * instances. The add methods skip values already present. All but addTag also skip null and empty
 * values, and addAllergy, addConflict and addInteraction also skip values found in the database's
 * groups, forms or units.
 */
package app.medication;

import java.util.Collection;
import java.util.HashSet;

public class Medication {
	private final int id;
	private final String name;
	private final String brand;

	private final String form;
	private final HashSet<MedicineStorage> components;
	private final HashSet<String> tags;
	private final HashSet<String> categories;
	private final HashSet<String> routes;
	private final HashSet<String> allergies;
	private final HashSet<String> conflicts;
	private final HashSet<String> interactions;

	/**
	 * The sets are kept as passed in; MedicationBuilder hands in fresh copies for the sets it did
	 * not replace.
	 */
	public Medication(int id, String name, String brand, String form, HashSet<MedicineStorage> components, HashSet<String> tags, HashSet<String> categories, HashSet<String> routes, HashSet<String> allergies, HashSet<String> conflicts, HashSet<String> interactions) {

		this.id = id;
		this.name = name;
		this.brand = brand;
		this.form = form;

		this.components = components;
		this.tags = tags;
		this.categories = categories;
		this.routes = routes;
		this.allergies = allergies;
		this.conflicts = conflicts;
		this.interactions = interactions;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getBrand() {
		return brand;
	}

	public String getForm() {
		return form;
	}

	public Collection<String> getRoutes() {
		return routes;
	}

	public Collection<String> getCategories() {
		return categories;
	}

	public Collection<String> getAllergies() {
		return allergies;
	}

	public Collection<String> getConflicts() {
		return conflicts;
	}

	public Collection<String> getInteractions() {
		return interactions;
	}

	public Collection<String> getTags() {
		return tags;
	}

	public Collection<MedicineStorage> getComponents() {
		return components;
	}

	public boolean hasForm() {
		return form != null && !"".equals(form);
	}

	public void addRoute(String route) {
		if (route == null) return;
		if ("".equals(route)) return;

		if (routes.contains(route)) return;

		routes.add(route);
	}

	public void addCategory(String category) {
		if (category == null) return;
		if ("".equals(category)) return;

		if (categories.contains(category)) return;

		categories.add(category);
	}

	public void addAllergy(String allergy, MedicineDatabase medicineDatabase) {
		if (allergy == null) return;
		if ("".equals(allergy)) return;

		if (allergies.contains(allergy)) return;
		// A value equal to any group name is never recorded as an allergy; the check scans every
		// group each time.
		for (String group : medicineDatabase.getGroups()) {
			if (allergy.equals(group)) {
				return;
			}
		}

		allergies.add(allergy);
	}

	public void addConflict(String conflicting, MedicineDatabase medicineDatabase) {
		if (conflicting == null) return;
		if ("".equals(conflicting)) return;

		if (conflicts.contains(conflicting)) return;
		// Conflicts are filtered against the database's forms, not its groups.
		for (String form : medicineDatabase.getForms()) {
			if (conflicting.equals(form)) {
				return;
			}
		}

		conflicts.add(conflicting);
	}

	public void addInteraction(String interaction, MedicineDatabase medicineDatabase) {
		if (interaction == null) return;
		if ("".equals(interaction)) return;

		if (interactions.contains(interaction)) return;
		// Interactions are filtered against the database's units.
		for (String unit : medicineDatabase.getUnits()) {
			if (interaction.equals(unit)) {
				return;
			}
		}

		interactions.add(interaction);
	}

	public void addTag(String tag) {
		// Unlike the other add methods, null and empty tags are not rejected; a HashSet accepts
		// one null element.
		boolean excludeTag = tags.contains(tag);

		if (excludeTag) return;

		tags.add(tag);
	}

	public void addComponent(MedicineStorage component) {
		if (component == null) return;
		// Only an empty name is rejected; a component whose name is null passes this check.
		if ("".equals(component.getName())) return;

		// Duplicate detection depends on MedicineStorage's equals and hashCode.
		if (components.contains(component)) return;

		components.add(component);
	}

	@Override
	public String toString() {
		return getName();
	}
}
