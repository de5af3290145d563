/*
 * Supplies the optional analytic metrics object to the Dagger graph by passing the registry from
 * its provider to MysqlModule.analyticMetrics. The result may be null. DaggerMysqlComponent wraps
 * this factory in DoubleCheck, so the module method runs once per component and that null or
 * non-null outcome is reused afterwards.
 */
package app.mysql.ioc;

import com.codahale.metrics.MetricRegistry;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import hmy.metrics.OutgoingMetrics;

import org.jetbrains.annotations.Nullable;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class AnalyticMetricsFactory implements Factory<@Nullable OutgoingMetrics> {
  private final MysqlModule module;

  private final Provider<MetricRegistry> metricRegistryProvider;

  public AnalyticMetricsFactory(MysqlModule module,
      Provider<MetricRegistry> metricRegistryProvider) {
    this.module = module;
    this.metricRegistryProvider = metricRegistryProvider;
  }

  @Override
  public @Nullable OutgoingMetrics get() {
    // The registry is resolved on every call rather than at construction, so an unwrapped factory
    // calls the module again each time; only the DoubleCheck wrapper adds caching.
    return provideAnalyticMetrics(module, metricRegistryProvider.get());
  }

  public static AnalyticMetricsFactory create(MysqlModule module,
      Provider<MetricRegistry> metricRegistryProvider) {
    return new AnalyticMetricsFactory(module, metricRegistryProvider);
  }

  public static @Nullable OutgoingMetrics provideAnalyticMetrics(MysqlModule instance,
      MetricRegistry metricRegistry) {
    return instance.analyticMetrics(metricRegistry);
  }
}
