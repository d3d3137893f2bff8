/*
 * Holds one recorded dose: a name, a date, its Dose and an int id, set once in the constructor and
 * read through getters.
 */
package app.medication;

import java.util.Date;

public class DoseRecord {
	private String name;
	private Date date;
	private Dose dose;
	private int id;

	public DoseRecord(String name, Date date, Dose dose, int id) {
		this.name = name;
		this.date = date;
		this.dose = dose;
		this.id = id;
	}

	public Date getDate() {
		return date;
	}

	public Dose getDose() {
		return dose;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
