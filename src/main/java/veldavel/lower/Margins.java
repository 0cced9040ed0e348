package veldavel.lower;

/**
 * Margins is a simple data structure holding four margin values.
 */
public class Margins {
    /**
     * Plain fields with no checks; any float is kept as given.
     */
    public float left, right, top, bottom;
}
