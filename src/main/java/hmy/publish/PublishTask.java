/*
 * Holds the metrics of one route, all created once in the constructor under names that
 * PublishMetrics.routeMetricName builds from the route id, which puts them under the prefix that
 * PublishMetrics.removeMetrics clears. Callers mark the meters with counts, time their work with
 * the returned timers and feed batch sizes to the histogram. The registry and naming helper are
 * kept only so that a gauge can be registered later.
 */
package hmy.publish;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import org.jetbrains.annotations.NotNull;

/**
 * The metrics of one route: how many publishes it consumed, wrote, dropped and retried, how long
 * sends took and how large its batches were.
 */
public class PublishTask {

    private final @NotNull MetricRegistry metricRegistry;
    private final @NotNull PublishMetrics publishMetrics;
    private final @NotNull String routeId;
    private final @NotNull Meter consumed;
    private final @NotNull Meter written;
    private final @NotNull Meter dropped;
    private final @NotNull Meter retried;
    private final @NotNull Timer sendTimer;
    private final @NotNull Timer processingTimer;
    private final @NotNull Histogram batchSize;

    public PublishTask(
            final @NotNull MetricRegistry metricRegistry,
            final @NotNull PublishMetrics publishMetrics,
            final @NotNull String routeId) {
        this.metricRegistry = metricRegistry;
        this.publishMetrics = publishMetrics;
        this.routeId = routeId;
        // MetricRegistry.meter, timer and histogram return the metric already registered under a
        // name if there is one. Two tasks for the same route id therefore share these metrics
        // instead of failing.
        consumed = metricRegistry.meter(publishMetrics.routeMetricName(routeId, "messages.consumed"));
        written = metricRegistry.meter(publishMetrics.routeMetricName(routeId, "messages.written"));
        dropped = metricRegistry.meter(publishMetrics.routeMetricName(routeId, "messages.dropped"));
        retried = metricRegistry.meter(publishMetrics.routeMetricName(routeId, "messages.retried"));
        sendTimer = metricRegistry.timer(publishMetrics.routeMetricName(routeId, "send.time"));
        processingTimer = metricRegistry.timer(publishMetrics.routeMetricName(routeId, "processing.time"));
        batchSize = metricRegistry.histogram(publishMetrics.routeMetricName(routeId, "batch.size"));
    }

    /**
     * The callers of this route waiting for a connection of its pool.
     */
    public void registerConnectionWaitGauge(final @NotNull Gauge<Integer> gauge) {
        // The registry gets a supplier that returns the caller's gauge. If a gauge already exists
        // under this name, the registry keeps that one and the new gauge is not used.
        metricRegistry.gauge(publishMetrics.routeMetricName(routeId, "connections.waiting"), () -> gauge);
    }

    public void markConsumed() {
        consumed.mark();
    }

    /**
     * The count goes to the meter in one step. A three-row batch marks 3 here, while markConsumed
     * adds one per call.
     */
    public void markWritten(final long count) {
        written.mark(count);
    }

    public void markDropped(final long count) {
        dropped.mark(count);
    }

    public void markRetried(final long count) {
        retried.mark(count);
    }

    public @NotNull Timer sendTimer() {
        return sendTimer;
    }

    public @NotNull Timer processingTimer() {
        return processingTimer;
    }

    public void updateBatchSize(final int size) {
        batchSize.update(size);
    }
}
