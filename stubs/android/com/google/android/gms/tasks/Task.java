/* Stand-in for Google Sign-In (not available here): no account exists until a sign-in result intent carries one. */
package com.google.android.gms.tasks;

/** A finished task: it holds either its result or the exception it failed with. */
public class Task<T> {
    private final T result;
    private final Exception failure;

    public Task(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public <X extends Throwable> T getResult(Class<X> failureType) throws X {
        if (failure != null) {
            if (failureType.isInstance(failure)) {
                throw failureType.cast(failure);
            }
            throw new IllegalStateException(failure);
        }
        return result;
    }
}
