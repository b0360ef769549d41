package com.ralnevan.android.utils;

/**
 * Looks up the text shown for a message key in the active string table. A key with no entry, or
 * any key before a table is installed, shows as itself.
 */
public abstract class Localizer {

    private static Localizer instance = null;

    protected Localizer() {
    }

    /**
     * Returns the text stored for the key, or null when there is none.
     */
    protected abstract String lookup(String key);

    public static void setInstance(Localizer localizer) {
        // A null argument removes the table, and every key then shows as itself.
        instance = localizer;
    }

    public static String localize(String key) {
        // Both a missing table and a null lookup fall back to the key, so an unknown key "foo"
        // shows as "foo".
        String text = (instance == null) ? null : instance.lookup(key);
        return (text == null) ? key : text;
    }
}
