/*
 * Fallback values used when the internal options leave a key unset or unparsable.
 */
package hmy.settings;

import java.time.Duration;

import org.jetbrains.annotations.NotNull;

public final class InternalDefaults {

    public static final class ProcessingDefaults {
        /**
         * Reading processorCount first initializes the outer class, so this value is
         * availableProcessors at that moment, not a fixed number.
         */
        public static final int retryThreadCount = processorCount;
        public static final @NotNull Duration initialMaxResendDelay = Duration.ofMillis(200);
        public static final @NotNull Duration finalMaxResendDelay = Duration.ofSeconds(20);
        public static final @NotNull Duration queryTimeout = Duration.ofSeconds(10);
    }

    public static final @NotNull Duration rateLimitRefreshPeriod = Duration.ofMinutes(1);
    public static final @NotNull Duration insertThresholdDuration = Duration.ofMillis(50);
    private static final int processorCount = Runtime.getRuntime().availableProcessors();
}
