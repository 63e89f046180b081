// Part of a small replacement for the Fetch download library (not served as a build).
// The networks downloads may use; the replacement keeps it without effect.
package com.tonyodev.fetch2;

/**
 * Holds only ALL, whereas the library also has types such as WIFI_ONLY.
 */
public enum NetworkType {
    ALL(0);

    private final int value;

    NetworkType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static NetworkType valueOf(int value) {
        for (NetworkType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("No network type " + value);
    }
}
