/*
 * Turns a slice of a char array into a String, reusing the string last stored in the same slot of
 * a 512-entry table when its characters match, so repeated keys share one instance.
 */
package app.json;

public final class StringCache {
	private final String[] cache = new String[512];

	private static boolean matches(String value, char[] chars, int offset, int length) {
		if (value.length() != length)
			return false;

		for (int i = 0; i < length; i++) {
			if (chars[offset + i] != value.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	public String intern(char[] chars, int offset, int length) {
		int hashCode = 0;

		for (int i = offset; i < offset + length; i++) {
			hashCode = hashCode * 31 + chars[i];
		}

		// Mixes high bits downward, because the mask below keeps only the low 9 bits of the hash.
		hashCode ^= (hashCode >>> 20) ^ (hashCode >>> 12);
		hashCode = hashCode ^ (hashCode >>> 7) ^ (hashCode >>> 4);
		int index = hashCode & (cache.length - 1);

		String result = cache[index];

		// Each slot holds one string; a different string landing on the same slot replaces it.
		if (result == null || !matches(result, chars, offset, length)) {
			result = new String(chars, offset, length);
			cache[index] = result;
		}

		return result;
	}
}
