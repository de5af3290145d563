package hmy.publish;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jetbrains.annotations.NotNull;

/**
 * Names every metric of the publish path under the extension's prefix in the shared registry, so
 * that removeMetrics finds all of them again, the outgoing and retry executor metrics included.
 */
@Singleton
public class PublishMetrics {

    private static final @NotNull String PREFIX = "com.hivemq.extensions.mysql.";

    private final @NotNull MetricRegistry metricRegistry;

    @Inject
    public PublishMetrics(final @NotNull MetricRegistry metricRegistry) {
        this.metricRegistry = metricRegistry;
    }

    /**
     * Example: route "r1" and "messages.consumed" give
     * "com.hivemq.extensions.mysql.mqtt-to-mysql.route.r1.messages.consumed".
     */
    @NotNull String routeMetricName(final @NotNull String routeId, final @NotNull String metric) {
        return PREFIX + "mqtt-to-mysql.route." + routeId + "." + metric;
    }

    /**
     * The requests waiting for a pool connection, over all routes.
     */
    public void registerPendingConnectionsGauge(final @NotNull Gauge<Integer> gauge) {
        metricRegistry.gauge(PREFIX + "mqtt-to-mysql.connections.pending", () -> gauge);
    }

    public void removeMetrics() {
        metricRegistry.removeMatching((name, metric) -> name.startsWith(PREFIX));
    }
}
