/*
 * Lets callers pull JSON without checked exceptions. Each method calls the same method on the
 * wrapped platform reader and rethrows any IOException unchecked, keeping it as the cause. Calls
 * must follow the document's structure just as with the platform reader. For example: beginObject,
 * then nextName and a value while hasNext is true, then endObject.
 */
package app.json;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads JSON through android.util.JsonReader; every IOException comes out as a RuntimeException.
 */
public class JsonReader2 {
	private final JsonReader reader;

	public JsonReader2(Reader in) {
		reader = new JsonReader(in);
	}

	public void beginObject() {
		try {
			reader.beginObject();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void endObject() {
		try {
			reader.endObject();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void beginArray() {
		try {
			reader.beginArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void endArray() {
		try {
			reader.endArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public boolean hasNext() {
		try {
			return reader.hasNext();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public String nextName() {
		try {
			return reader.nextName();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A JSON null reads as null.
	 */
	public String nextString() {
		try {
			// Peeking first turns a JSON null into null, where the platform nextString would throw
			// IllegalStateException.
			if (reader.peek() == JsonToken.NULL) {
				reader.nextNull();
				return null;
			}
			return reader.nextString();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public int nextInt() {
		try {
			// Unchecked exceptions from the platform reader are not caught here, so they reach the
			// caller as they are. An example is NumberFormatException for a value that does not
			// fit an int.
			return reader.nextInt();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public long nextLong() {
		try {
			return reader.nextLong();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public double nextDouble() {
		try {
			return reader.nextDouble();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public boolean nextBoolean() {
		try {
			return reader.nextBoolean();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void skipValue() {
		try {
			reader.skipValue();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
