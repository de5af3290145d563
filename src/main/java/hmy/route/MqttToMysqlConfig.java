/*
 * Reads the MQTT-to-MySQL processing settings from the internal options once, at construction, and
 * keeps them in final fields behind getters. The superclass constructor runs first and reads the
 * log rate-limit settings from the same options. Each value comes from a fixed key with a default,
 * and durations are given in milliseconds. Only the connection count is range-checked, and a
 * warning is logged whenever it is changed.
 */
package hmy.route;

import hmy.settings.InternalDefaults;
import hmy.settings.InternalOptions;
import hmy.settings.RateLimitConfig;

import java.time.Duration;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All fields are final and set only in the constructor, so an instance never changes after it is
 * built.
 */
public class MqttToMysqlConfig extends RateLimitConfig {

    private static final @NotNull Logger logger = LoggerFactory.getLogger(MqttToMysqlConfig.class);

    /**
     * Always between 1 and 10 inclusive, because it is set only through readMaxConnections.
     */
    private final int maxConnections;
    private final @NotNull Duration insertThresholdDuration;
    private final int insertThresholdElements;
    private final int insertQueueCapacity;
    private final @NotNull Duration queryTimeout;
    private final int preparedStatementCacheMaxInsertSize;
    private final int retryThreadCount;
    private final @NotNull Duration initialMaxResendDelay;
    private final @NotNull Duration finalMaxResendDelay;

    public MqttToMysqlConfig(final @NotNull InternalOptions internalOptions) {
        super(internalOptions);

        maxConnections = readMaxConnections(internalOptions);
        insertThresholdDuration = internalOptions.getDuration("mqtt-to-mysql.insert.threshold-duration", InternalDefaults.insertThresholdDuration);
        insertThresholdElements = internalOptions.getInt("mqtt-to-mysql.insert.threshold-elements", 50);
        insertQueueCapacity = internalOptions.getInt("mqtt-to-mysql.insert.queue-capacity", 1024);
        queryTimeout = internalOptions.getDuration("mqtt-to-mysql.query-timeout", InternalDefaults.ProcessingDefaults.queryTimeout);
        // The default is the insertThresholdElements value already read, so this line must stay
        // after it. With no keys set, both values are 50; setting only threshold-elements to 200
        // makes this 200 as well.
        preparedStatementCacheMaxInsertSize = internalOptions.getInt("mqtt-to-mysql.prepared-statement-cache-max-insert-size", insertThresholdElements);
        // The default is the number of available processors, taken from InternalDefaults.
        retryThreadCount = internalOptions.getInt("mqtt-to-mysql.retry.thread.count", InternalDefaults.ProcessingDefaults.retryThreadCount);
        // The initial and final resend delays are read independently, with defaults of 200 ms and
        // 20 s.
        initialMaxResendDelay = internalOptions.getDuration("mqtt-to-mysql.initial-max-resend-delay", InternalDefaults.ProcessingDefaults.initialMaxResendDelay);
        finalMaxResendDelay = internalOptions.getDuration("mqtt-to-mysql.final-max-resend-delay", InternalDefaults.ProcessingDefaults.finalMaxResendDelay);
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    // clamps the configured value into the range 1..10
    private static int readMaxConnections(final @NotNull InternalOptions internalOptions) {
        // A missing or unparsable key gives 1. For example, a configured 0 logs a warning and
        // returns 1, 25 logs a warning and returns 10, and 4 is returned unchanged.
        final int configuredMaxConnections = internalOptions.getInt("mqtt-to-mysql.max-connections", 1);
        final int minConnections = 1;
        if (configuredMaxConnections < minConnections) {
            logger.warn("{}: {} value was increased from {} to {} to match the minimum required connections", "HiveMQ Enterprise Extension for MySQL", "mqtt-to-mysql.max-connections", configuredMaxConnections, minConnections);
            return minConnections;
        }
        final int maxAllowedConnections = 10;
        if (configuredMaxConnections > maxAllowedConnections) {
            logger.warn("{}: {} value was decreased from {} to {} to match the maximum allowed connections", "HiveMQ Enterprise Extension for MySQL", "mqtt-to-mysql.max-connections", configuredMaxConnections, maxAllowedConnections);
            return maxAllowedConnections;
        }
        return configuredMaxConnections;
    }

    public @NotNull Duration getInsertThresholdDuration() {
        return insertThresholdDuration;
    }

    public int getInsertThresholdElements() {
        return insertThresholdElements;
    }

    public int getInsertQueueCapacity() {
        return insertQueueCapacity;
    }

    public @NotNull Duration getQueryTimeout() {
        return queryTimeout;
    }

    public int getPreparedStatementCacheMaxInsertSize() {
        return preparedStatementCacheMaxInsertSize;
    }

    public int getRetryThreadCount() {
        return retryThreadCount;
    }

    public @NotNull Duration getInitialMaxResendDelay() {
        return initialMaxResendDelay;
    }

    public @NotNull Duration getFinalMaxResendDelay() {
        return finalMaxResendDelay;
    }
}
