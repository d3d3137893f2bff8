/*
 * Wraps the platform JsonWriter so write errors come out unchecked, and defers names. name only
 * stores the key, and the next value or container start writes it just before itself through
 * writePendingName. This keeps names in the position the platform writer requires. close also
 * closes the underlying Writer.
 */
package app.json;

import java.io.IOException;
import java.io.Writer;

/**
 * Streams compact JSON through android.util.JsonWriter; every IOException comes out as a
 * RuntimeException. A name is held until its value is written, so a name left without a value
 * when its object ends is dropped.
 */
public class JsonWriter {
	private final android.util.JsonWriter writer;
	/**
	 * Key stored by name and not yet written. null means the next value has no name, as for an
	 * array element or a top-level value.
	 */
	private String pendingName;

	public JsonWriter(Writer out) {
		writer = new android.util.JsonWriter(out);
	}

	private void writePendingName() throws IOException {
		// Cleared after writing, so a name is used once. Calling name twice before a value keeps
		// only the second.
		if (pendingName != null) {
			writer.name(pendingName);
			pendingName = null;
		}
	}

	public void beginObject() {
		try {
			writePendingName();
			writer.beginObject();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void endObject() {
		try {
			// Dropping an unused name means the platform writer never sees a dangling name when
			// the object closes.
			pendingName = null;
			writer.endObject();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void beginArray() {
		try {
			writePendingName();
			writer.beginArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void endArray() {
		try {
			writer.endArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void name(String name) {
		pendingName = name;
	}

	/**
	 * A null string is written as a JSON null.
	 */
	public void writeString(String value) {
		try {
			writePendingName();
			writer.value(value);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void writeLong(long value) {
		try {
			writePendingName();
			writer.value(value);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void writeBoolean(boolean value) {
		try {
			writePendingName();
			writer.value(value);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A null number is written as a JSON null.
	 */
	public void writeNumber(Number value) {
		try {
			writePendingName();
			writer.value(value);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes the text as one complete JSON string value; line breaks such as those of Base64
	 * output are escaped, and nextString reads the text back unchanged.
	 */
	public void writeRaw(String value) {
		try {
			writePendingName();
			writer.value(value);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void close() {
		try {
			writer.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
