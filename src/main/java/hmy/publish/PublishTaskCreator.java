/*
 * Builds a PublishTask for a route id that is supplied at call time. create(routeId) takes a
 * registry and a PublishMetrics from the two providers on each call, and the static newInstance
 * passes all three to the constructor. Each call makes a new task, so two calls with one route id
 * give separate objects that register under the same metric names.
 */
package hmy.publish;

import com.codahale.metrics.MetricRegistry;

import dagger.internal.DaggerGenerated;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

/**
 * Assisted factory. The route id is supplied on each call; the registry and the publish metrics
 * come from providers.
 */
@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class PublishTaskCreator {
  private final Provider<MetricRegistry> metricRegistryProvider;

  private final Provider<PublishMetrics> publishMetricsProvider;

  public PublishTaskCreator(Provider<MetricRegistry> metricRegistryProvider,
      Provider<PublishMetrics> publishMetricsProvider) {
    this.metricRegistryProvider = metricRegistryProvider;
    this.publishMetricsProvider = publishMetricsProvider;
  }

  public PublishTask create(String routeId) {
    return newInstance(metricRegistryProvider.get(), publishMetricsProvider.get(), routeId);
  }

  public static PublishTaskCreator create(Provider<MetricRegistry> metricRegistryProvider,
      Provider<PublishMetrics> publishMetricsProvider) {
    return new PublishTaskCreator(metricRegistryProvider, publishMetricsProvider);
  }

  public static PublishTask newInstance(MetricRegistry metricRegistry,
      PublishMetrics publishMetrics, String routeId) {
    return new PublishTask(metricRegistry, publishMetrics, routeId);
  }
}
