/*
 * Stand-in for the vendor reader SDK (com.talbemex.dms), written for this project from the
 * calls the app makes. It is not the vendor's code.
 */
package com.talbemex.dms.readers;

import java.util.HashMap;
import java.util.Map;

/**
 * Reader options as key/value strings. A reader copies them when they are passed to it, so later
 * changes only apply once they are passed again. Known key: "OptionEntry11" = "1" adds the fine
 * location of each detection to its metadata. Unknown keys are kept and ignored.
 */
public class ReaderOptions {

    private final Map<String, String> values = new HashMap<String, String>();

    public ReaderOptions() {
    }

    /** A copy of the given options (empty for null). */
    public ReaderOptions(ReaderOptions other) {
        if (other != null) {
            synchronized (other) {
                values.putAll(other.values);
            }
        }
    }

    /** Sets (or with a null value removes) an option. */
    public synchronized void setValue(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /** The option's value, or null. */
    public synchronized String getValue(String key) {
        return values.get(key);
    }
}
