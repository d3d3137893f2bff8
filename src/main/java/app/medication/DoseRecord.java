package app.medication;

import java.util.Date;

/**
 * No setters; the Date and Dose are held by reference exactly as passed.
 */
public class DoseRecord {
	private String name;
	private Date date;
	private Dose dose;
	private int count;

	public DoseRecord(String name, Date date, Dose dose, int count) {
		this.name = name;
		this.date = date;
		this.dose = dose;
		this.count = count;
	}

	public Date getDate() {
		return date;
	}

	public Dose getDose() {
		return dose;
	}

	public int getCount() {
		return count;
	}

	public String getName() {
		return name;
	}
}
