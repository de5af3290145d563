/*
 * Reads the log rate-limit settings: the count per message, default 5, and the refresh period for
 * that count, default one minute, given in milliseconds.
 */
package hmy.settings;

import java.time.Duration;

import org.jetbrains.annotations.NotNull;

/**
 * MqttToMysqlConfig extends this class, and its constructor calls this one first.
 */
public class RateLimitConfig {
    private final long countPerMessage;
    private final @NotNull Duration countRefreshPeriod;

    public RateLimitConfig(final @NotNull InternalOptions internalOptions) {
        countPerMessage = internalOptions.getLong("log-rate-limit.count-per-message", 5L);
        countRefreshPeriod = internalOptions.getDuration("log-rate-limit.count-refresh-period", InternalDefaults.rateLimitRefreshPeriod);
    }

    public long getCountPerMessage() {
        return countPerMessage;
    }

    public @NotNull Duration getCountRefreshPeriod() {
        return countRefreshPeriod;
    }
}
