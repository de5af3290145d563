// Working replacement for the broker maker's commons library (not served): success, or the reason of a failure.
package com.hivemq.commons.result;

public final class VoidResult {

    private final Result<Void> result;

    private VoidResult(final Result<Void> result) {
        this.result = result;
    }

    public static VoidResult success() {
        return new VoidResult(Result.success(null));
    }

    public static VoidResult failure(final String message) {
        return new VoidResult(Result.failure(message));
    }

    public static VoidResult failure(final String message, final Throwable cause) {
        return new VoidResult(Result.failure(message, cause));
    }

    public Result<Void> asResult() {
        return result;
    }
}
