package app.json;

/**
 * Lexical scoping elements within a JSON reader or writer.
 */
enum JsonWriterScope {

    /** An array with the opening element already serialized. */
    EMPTY_ARRAY,
    /** An array with a value has already been serialized. */
    NONEMPTY_ARRAY,

    /** A object with no name/value pairs has been serialized. */
    EMPTY_OBJECT,
    /** An object whose last name has been serialized but not yet its value. */
    DANGLING_NAME,
    /** A object with at least one name/value pair has been serialized. */
    NONEMPTY_OBJECT,

    /** No top-level value has been serialized. */
    EMPTY_DOCUMENT,

    /**
     * A top-level value has already been serialized.
     */
    NONEMPTY_DOCUMENT,
    /** A document that has been closed. */
    CLOSED,
}
