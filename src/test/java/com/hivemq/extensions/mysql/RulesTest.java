package com.hivemq.extensions.mysql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableMap;

import hmy.retry.RetryBackoff;
import hmy.route.MqttToMysqlConfig;
import hmy.settings.InternalDefaults;
import hmy.settings.InternalOptions;
import hmy.topic.TopicFilterValidator;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

class RulesTest {

    @Test
    void internalOptions_changeWhatTheyName_clampConnections_andFallBackOnBadValues() {
        final MqttToMysqlConfig set = new MqttToMysqlConfig(new InternalOptions(ImmutableMap.<String, String>builder()
                .put("mqtt-to-mysql.max-connections", "25")
                .put("mqtt-to-mysql.insert.threshold-duration", "1500")
                .put("mqtt-to-mysql.insert.threshold-elements", "7")
                .put("mqtt-to-mysql.insert.queue-capacity", "9")
                .put("mqtt-to-mysql.query-timeout", "3000")
                .put("mqtt-to-mysql.retry.thread.count", "3")
                .put("mqtt-to-mysql.initial-max-resend-delay", "10")
                .put("mqtt-to-mysql.final-max-resend-delay", "90")
                .put("log-rate-limit.count-per-message", "2")
                .put("log-rate-limit.count-refresh-period", "5000")
                .build()));
        assertEquals(List.of(10, 7, 9, 3, 7, 2L), List.of(set.getMaxConnections(), set.getInsertThresholdElements(),
                set.getInsertQueueCapacity(), set.getRetryThreadCount(), set.getPreparedStatementCacheMaxInsertSize(),
                set.getCountPerMessage()));
        assertEquals(List.of(Duration.ofMillis(1500), Duration.ofSeconds(3), Duration.ofMillis(10), Duration.ofMillis(90),
                Duration.ofSeconds(5)), List.of(set.getInsertThresholdDuration(), set.getQueryTimeout(),
                set.getInitialMaxResendDelay(), set.getFinalMaxResendDelay(), set.getCountRefreshPeriod()));

        assertEquals(1, new MqttToMysqlConfig(new InternalOptions(ImmutableMap.of("mqtt-to-mysql.max-connections", "0")))
                .getMaxConnections());
        final MqttToMysqlConfig bad = new MqttToMysqlConfig(new InternalOptions(ImmutableMap.of(
                "mqtt-to-mysql.max-connections", "many", "mqtt-to-mysql.insert.threshold-elements", "x",
                "mqtt-to-mysql.query-timeout", "2s", "log-rate-limit.count-per-message", "")));
        assertEquals(List.of(1, 50, 1024, 50, 5L), List.of(bad.getMaxConnections(), bad.getInsertThresholdElements(),
                bad.getInsertQueueCapacity(), bad.getPreparedStatementCacheMaxInsertSize(), bad.getCountPerMessage()));
        assertEquals(List.of(InternalDefaults.ProcessingDefaults.queryTimeout, Duration.ofMillis(50), Duration.ofMillis(200),
                Duration.ofSeconds(20), Duration.ofMinutes(1)), List.of(bad.getQueryTimeout(), bad.getInsertThresholdDuration(),
                bad.getInitialMaxResendDelay(), bad.getFinalMaxResendDelay(), bad.getCountRefreshPeriod()));
        assertEquals(Runtime.getRuntime().availableProcessors(), bad.getRetryThreadCount());
    }

    @Test
    void retryBackoff_doublesFromTheInitialDelay_andStopsAtTheFinalDelay() {
        final RetryBackoff backoff = new RetryBackoff(Duration.ofMillis(200), Duration.ofSeconds(1));
        assertEquals(List.of(200L, 400L, 800L, 1000L, 1000L, 1000L), List.of(backoff.delayMillis(0), backoff.delayMillis(1),
                backoff.delayMillis(2), backoff.delayMillis(3), backoff.delayMillis(4), backoff.delayMillis(Integer.MAX_VALUE)));
    }

    @Test
    void topicFilters_followTheMqttWildcardRules() {
        for (final String valid : List.of("a", "#", "+", "a/+/c", "a/#", "+/+/#", "/", "a//b", "ä/ö")) {
            assertTrue(TopicFilterValidator.isValid(valid), valid);
        }
        for (final String invalid : List.of("", "a/#/b", "#/a", "a#", "a/b#", "a+", "a/+b/c", "a\u0000b")) {
            assertFalse(TopicFilterValidator.isValid(invalid), invalid);
        }
    }
}
