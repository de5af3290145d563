// Working replacement for the broker maker's commons library (not served): a value or the reason there is none.
package com.hivemq.commons.result;

public final class Result<T> {

    private final T value;
    private final String failure;
    private final Throwable cause;

    private Result(final T value, final String failure, final Throwable cause) {
        this.value = value;
        this.failure = failure;
        this.cause = cause;
    }

    public static <T> Result<T> success(final T value) {
        return new Result<>(value, null, null);
    }

    public static <T> Result<T> failure(final String message) {
        return new Result<>(null, message, null);
    }

    public static <T> Result<T> failure(final String message, final Throwable cause) {
        return new Result<>(null, message, cause);
    }

    public boolean isSuccess() {
        return failure == null;
    }

    public T get() {
        return value;
    }

    /**
     * Null on success.
     */
    public String getFailure() {
        return failure;
    }

    public Throwable getCause() {
        return cause;
    }
}
