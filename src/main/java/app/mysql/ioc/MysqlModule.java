/*
 * Provides the objects the builder does not supply: the rate limiter from the rate limit config,
 * optional analytic metrics driven by environment variables, the instrumented retry executor, and
 * the retry backoff from the route config. Each method is singleton-scoped and is called through a
 * DoubleCheck-wrapped factory, so each runs at most once per component.
 */
package app.mysql.ioc;

import com.codahale.metrics.InstrumentedScheduledExecutorService;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.hivemq.commons.rate.limiter.RateLimiter;
import com.hivemq.extensions.mysql.ioc.MqttToMysqlRetryExecutor;

import dagger.Module;
import dagger.Provides;

import hmy.metrics.OutgoingMetrics;
import hmy.retry.LoggingExceptionHandler;
import hmy.retry.RetryBackoff;
import hmy.retry.RetryScheduledExecutor;
import hmy.route.MqttToMysqlConfig;
import hmy.settings.RateLimitConfig;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import javax.inject.Singleton;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Module
public class MysqlModule {

    private static final @NotNull Logger log = LoggerFactory.getLogger(MysqlModule.class);


    @Provides
    @Singleton
    public @NotNull RateLimiter rateLimiter(@NotNull final RateLimitConfig config) {
        return RateLimiter.builder()
                .countPerThrottledKey(config.getCountPerMessage())
                .countRefreshPeriod(config.getCountRefreshPeriod())
                .build();
    }

    // Analytic metrics are only created when the environment variable is exactly "true".
    @Provides
    @Singleton
    public @Nullable OutgoingMetrics analyticMetrics(@NotNull final MetricRegistry metricRegistry) {
        // The variable is read when the provider first runs; because of singleton scope, changing
        // the environment afterwards has no effect on a built component.
        final var metricSetting = System.getenv().get("HIVEMQ_INTERNAL_ANALYTIC_METRICS");
        // Unset, blank or exactly "false" disable metrics without logging. Matching is
        // case-sensitive, so "TRUE" or "False" reach the error branch and also yield null.
        if (metricSetting == null || metricSetting.isBlank() || "false".equals(metricSetting)) {
            return null;
        } else if ("true".equals(metricSetting)) {
            final var messageSize = normalizedMessageSize();
            log.info("{}: Internal Analytic Metrics are enabled with normalized message size of '{}' bytes.",
                    "HiveMQ Enterprise Extension for MySQL",
                    messageSize);
            return new OutgoingMetrics(metricRegistry, messageSize);
        } else {
            log.error("{}: Environment variable {} with value '{}' could not be parsed to 'true'.",
                    "HiveMQ Enterprise Extension for MySQL",
                    "HIVEMQ_INTERNAL_ANALYTIC_METRICS",
                    metricSetting);
            // A value that cannot be parsed only logs an error and disables metrics; it does not
            // stop the component from being built.
            return null;
        }
    }

    @Provides
    @Singleton
    @MqttToMysqlRetryExecutor
    public @NotNull ScheduledExecutorService retryExecutor(@NotNull final MqttToMysqlConfig config,
                                                           @NotNull final MetricRegistry metricRegistry) {
        final var threadCount = config.getRetryThreadCount();
        final var purpose = "MQTT to Mysql retry";
        log.debug("{}: Starting {} executor with {} threads",
                "HiveMQ Enterprise Extension for MySQL",
                purpose,
                threadCount);
        // Thread names take an increasing index starting at 0, such as
        // hivemq-mysql-extension-mqtt-to-mysql-retry-0 and then -1. Uncaught exceptions in these
        // threads go to LoggingExceptionHandler.
        final var factory = new ThreadFactoryBuilder()
                .setNameFormat("hivemq-mysql-extension-mqtt-to-mysql-retry-%d")
                .setUncaughtExceptionHandler(new LoggingExceptionHandler())
                .build();
        // Tasks run on RetryScheduledExecutor, while the wrapper records executor metrics in the
        // shared registry under the given name prefix.
        return new InstrumentedScheduledExecutorService(
                new RetryScheduledExecutor(threadCount, factory),
                metricRegistry,
                "com.hivemq.extensions.mysql.mqtt-to-mysql.retry-executor");
    }

    @Provides
    @Singleton
    public @NotNull RetryBackoff retryBackoff(@NotNull final MqttToMysqlConfig config) {
        return new RetryBackoff(config.getInitialMaxResendDelay(), config.getFinalMaxResendDelay());
    }

    // Reads the normalized message size; falls back to 5120 bytes when unset or unparsable, and is at least 1.
    private long normalizedMessageSize() {
        // Traced values: "2048" gives 2048, "0" or "-5" give 1 through Math.max, and "abc", "1.5"
        // or " 42" (with a leading space, which parseLong does not trim) throw
        // NumberFormatException and give 5120.
        final var messageSizeSetting = System.getenv().get("HIVEMQ_INTERNAL_NORMALIZED_MESSAGE_SIZE_IN_BYTES");
        if (messageSizeSetting == null || messageSizeSetting.isBlank()) {
            log.debug("{}: Environment variable {} was not set, using the default of '{}' instead.",
                    "HiveMQ Enterprise Extension for MySQL",
                    "HIVEMQ_INTERNAL_NORMALIZED_MESSAGE_SIZE_IN_BYTES",
                    5120L);
            return 5120L;
        }
        try {
            final var messageSize = Long.parseLong(messageSizeSetting);
            return Math.max(messageSize, 1L);
        } catch (final NumberFormatException e) {
            log.error("{}: Environment variable {} with value '{}' could not be parsed to long, using the default of '{}' instead.",
                    "HiveMQ Enterprise Extension for MySQL",
                    "HIVEMQ_INTERNAL_NORMALIZED_MESSAGE_SIZE_IN_BYTES",
                    messageSizeSetting,
                    5120L);
            return 5120L;
        }
    }
}
