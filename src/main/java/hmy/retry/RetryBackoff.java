package hmy.retry;

import java.time.Duration;

import org.jetbrains.annotations.NotNull;

/**
 * The delay before a resend: the initial delay for attempt 0, doubled with each further attempt,
 * and never more than the final delay. Example: 200 ms and 20 s give 200, 400, 800 ms and so on,
 * up to 20000 ms.
 */
public class RetryBackoff {

    private final long initialDelayMillis;
    private final long finalDelayMillis;

    public RetryBackoff(final @NotNull Duration initialMaxResendDelay, final @NotNull Duration finalMaxResendDelay) {
        this.initialDelayMillis = initialMaxResendDelay.toMillis();
        this.finalDelayMillis = finalMaxResendDelay.toMillis();
    }

    public long delayMillis(final int attempts) {
        long delay = initialDelayMillis;
        for (int i = 0; i < attempts && delay < finalDelayMillis; i++) {
            delay *= 2;
        }
        return Math.min(delay, finalDelayMillis);
    }
}
