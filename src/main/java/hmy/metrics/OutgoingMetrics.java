/*
 * Counts what is sent to MySQL. For each statement it adds the message count, an estimated byte
 * size of SQL text plus bound values, and that size expressed in whole units of bytesPerUnit.
 * Callers pass the final SQL and its flattened values once per send.
 */
package hmy.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class OutgoingMetrics {

    private final long bytesPerUnit;
    @NotNull private final Counter messagesCounter;
    @NotNull private final Counter normalizedCounter;
    @NotNull private final Counter bytesCounter;

    public OutgoingMetrics(final @NotNull MetricRegistry metricRegistry, final long bytesPerUnit) {
        this.bytesPerUnit = bytesPerUnit;
        messagesCounter = metricRegistry.counter("com.hivemq.extensions.mysql.messages.outgoing.total");
        normalizedCounter = metricRegistry.counter("com.hivemq.extensions.mysql.normalized.messages.outgoing.total");
        bytesCounter = metricRegistry.counter("com.hivemq.extensions.mysql.bytes.write.total");
    }

    public void recordOutgoing(
            final @NotNull String statement,
            final @NotNull List<Object> values,
            final int messageCount) {
        // Values are sized by type: Long and Instant as 8 bytes, Integer as 4, Boolean as 1, and
        // String as its UTF-8 length. Any other type throws, so every row value must be one of
        // these.
        final int valuesSize = values.stream()
                .mapToInt(value -> {
                    if(value instanceof Long) {
                        return 8;
                    } else if(value instanceof Integer) {
                        return 4;
                    } else if(value instanceof Boolean) {
                        return 1;
                    } else if(value instanceof String) {
                        return ((String) value).getBytes(StandardCharsets.UTF_8).length;
                    } else if(value instanceof Instant) {
                        return 8;
                    } else {
                        throw new RuntimeException("Can not compute size of " + value.getClass());
                    }
                }).sum();
        final int statementSize = statement.getBytes(StandardCharsets.UTF_8).length;
        final int totalBytes = statementSize + valuesSize;
        messagesCounter.inc(messageCount);
        normalizedCounter.inc(normalizedCount(totalBytes));
        bytesCounter.inc(totalBytes);
    }

    /**
     * Rounds up to whole units and counts an empty size as one unit; for example, 51 bytes with
     * bytesPerUnit 10 gives ceil(5.1) = 6, and 0 bytes gives 1.
     */
    private long normalizedCount(final long bytes) {
        if (bytes == 0) {
            return 1L;
        }
        return (int) Math.ceil((bytes * 1.0F) / bytesPerUnit);
    }
}
