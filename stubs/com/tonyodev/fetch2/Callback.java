// Part of a small replacement for the Fetch download library (not served as a build).
// Receives the outcome of an enqueue.
package com.tonyodev.fetch2;

public interface Callback<T> {
    void call(T result);
}
