/*
 * Holds a dose amount and form and converts them to and from JSON text with the keys value and
 * form. fromJson turns null, empty or unparseable text into an empty Dose and reports parse errors
 * to BiReporter. serializeOrNull gives null for a null or empty Dose, so an empty dose is never
 * written out.
 */
package app.medication;

import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.AppUtils;
import app.analytics.BiReporter;

public class Dose {
	private String form;
	private Double amount;

	/**
	 * A null form is stored as "", so getForm never returns null; a non-null amount passes through
	 * AppUtils.roundTo with 3.
	 */
	public Dose(Double amount, String form) {
		this.amount = amount == null ? null : AppUtils.roundTo(amount, 3);
		this.form = form == null ? "" : form;
	}

	public static Dose fromJson(String text) {
		if (text == null || text.isEmpty())
			return new Dose(null, null);

		try {
			JSONObject json = new JSONObject(text);
			// getDouble throws JSONException for a non-numeric value, and the catch below then
			// returns an empty Dose.
			Double amount = json.has("value") ? json.getDouble("value") : null;
			String form = json.optString("form");
			return new Dose(amount, form);
		} catch (JSONException e) {
			BiReporter.sendErrorWithThrowable("dose", "deserialize", e);
			return new Dose(null, null);
		}
	}

	private String toJson() {
		try {
			JSONObject json = new JSONObject();

			json.put("value", amount);
			json.put("form", form);

			return json.toString();
		} catch (JSONException e) {
			BiReporter.sendErrorWithThrowable("dose", "serialize", e);
			return null;
		}
	}

	public static String serializeOrNull(Dose dose) {
		if (dose == null || dose.isEmpty())
			return null;
		return dose.toJson();
	}


	public String getForm() {
		return form;
	}

	public Double getAmount() {
		return amount;
	}

	public boolean isEmpty() {
		// A zero amount counts as no amount, so Dose(0.0, null) is empty; form is never null after
		// the constructor.
		return (amount == null || amount == 0) && (form == null || form.isEmpty());
	}
}
