/*
 * Stand-in for the vendor reader SDK (com.talbemex.dms), written for this project from the
 * calls the app makes. It is not the vendor's code.
 */
package com.talbemex.dms.readers;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Metadata of one detection. Keys the reader sets: "ImageTalbemex_Scale" and
 * "ImageTalbemex_Rotation" (Double), and with option OptionEntry11 = "1"
 * "ImageTalbemex_FineLocationX" / "ImageTalbemex_FineLocationY" (Integer, frame pixels).
 */
public class DataDictionary {

    private final Map<String, Object> values = Collections.synchronizedMap(new LinkedHashMap<String, Object>());

    public DataDictionary() {
    }

    /** The value under the key, or null. */
    public Object getValue(String key) {
        return values.get(key);
    }

    /** Sets (or with a null value removes) the value under the key. */
    public void setValue(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
