// Part of a small replacement for the Fetch download library (not served as a build).
// Why a download failed, with the throwable behind it; NONE when nothing failed.
package com.tonyodev.fetch2;

/**
 * A class with free-text types, unlike the library's Error, which is a numbered enum.
 */
public final class Error {
    public static final Error NONE = new Error("NONE", null);

    private final String type;
    private final Throwable throwable;

    Error(String type, Throwable throwable) {
        this.type = type;
        this.throwable = throwable;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    @Override
    public String toString() {
        return type;
    }
}
