// Part of a small replacement for the Fetch download library (not served as a build).
// Text values that travel with a request.
package com.tonyodev.fetch2core;

import java.util.HashMap;
import java.util.Map;

/**
 * Offers only getLong of the library's typed getters, which also include getString and getInt.
 */
public class Extras {
    private final Map<String, String> values;

    public Extras(Map<String, String> values) {
        this.values = new HashMap<>(values);
    }

    /** The value as a number, or the default when it is absent or no number. */
    public long getLong(String key, long defaultValue) {
        try {
            return Long.parseLong(values.get(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
