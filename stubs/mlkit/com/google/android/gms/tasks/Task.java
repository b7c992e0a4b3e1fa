// Stand-in for Google Play services' Task (not served by the registries here): an already finished task,
// holding either its result or the exception it failed with.
package com.google.android.gms.tasks;

public class Task<T> {
    final T result;
    final Exception exception;

    Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }
}
