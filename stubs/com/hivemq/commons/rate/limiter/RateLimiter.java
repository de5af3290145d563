// Working replacement for the broker maker's commons library (not served): runs at most countPerThrottledKey
// actions per key in each countRefreshPeriod; the first refused one of a period calls the throttle callback
// once with that count and the period.
package com.hivemq.commons.rate.limiter;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

public final class RateLimiter {

    private final long countPerThrottledKey;
    private final Duration countRefreshPeriod;
    private final Map<String, long[]> periodStartAndCount = new ConcurrentHashMap<>();

    private RateLimiter(final long countPerThrottledKey, final Duration countRefreshPeriod) {
        this.countPerThrottledKey = countPerThrottledKey;
        this.countRefreshPeriod = countRefreshPeriod;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void execute(
            final String key, final Runnable action, final BiConsumer<Long, Duration> throttledCallback) {
        final long now = System.nanoTime();
        final long count = periodStartAndCount.compute(key, (k, period) -> {
            if (period == null || now - period[0] >= countRefreshPeriod.toNanos()) {
                return new long[] {now, 1};
            }
            return new long[] {period[0], period[1] + 1};
        })[1];
        if (count <= countPerThrottledKey) {
            action.run();
        } else if (count == countPerThrottledKey + 1) {
            throttledCallback.accept(countPerThrottledKey, countRefreshPeriod);
        }
    }

    public static final class Builder {

        private long countPerThrottledKey;
        private Duration countRefreshPeriod;

        public Builder countPerThrottledKey(final long countPerThrottledKey) {
            this.countPerThrottledKey = countPerThrottledKey;
            return this;
        }

        public Builder countRefreshPeriod(final Duration countRefreshPeriod) {
            this.countRefreshPeriod = countRefreshPeriod;
            return this;
        }

        public RateLimiter build() {
            return new RateLimiter(countPerThrottledKey, countRefreshPeriod);
        }
    }
}
