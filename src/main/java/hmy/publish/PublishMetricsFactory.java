/*
 * Produces PublishMetrics objects for dependency injection. create wraps a registry provider in a
 * factory, get pulls a registry from that provider and hands it to newInstance, and newInstance
 * only calls the constructor.
 */
package hmy.publish;

import com.codahale.metrics.MetricRegistry;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

/**
 * Each get builds new publish metrics. The component wraps it in DoubleCheck to get one instance.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class PublishMetricsFactory implements Factory<PublishMetrics> {
  private final Provider<MetricRegistry> metricRegistryProvider;

  public PublishMetricsFactory(Provider<MetricRegistry> metricRegistryProvider) {
    this.metricRegistryProvider = metricRegistryProvider;
  }

  @Override
  public PublishMetrics get() {
    // The provider is asked again on each call, so the new metrics use whatever registry it
    // returns at that moment.
    return newInstance(metricRegistryProvider.get());
  }

  public static PublishMetricsFactory create(Provider<MetricRegistry> metricRegistryProvider) {
    return new PublishMetricsFactory(metricRegistryProvider);
  }

  public static PublishMetrics newInstance(MetricRegistry metricRegistry) {
    return new PublishMetrics(metricRegistry);
  }
}
