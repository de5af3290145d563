/*
 * Supplies the qualified retry executor: get resolves the route config and metric registry from
 * their providers and calls MysqlModule.retryExecutor through provideRetryExecutor. The qualifier
 * metadata names MqttToMysqlRetryExecutor, so only injection points carrying that qualifier
 * receive this executor. Calling get on an instance not wrapped in DoubleCheck would build and
 * start a new thread pool each time.
 */
package app.mysql.ioc;

import com.codahale.metrics.MetricRegistry;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import hmy.route.MqttToMysqlConfig;

import java.util.concurrent.ScheduledExecutorService;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("com.hivemq.extensions.mysql.ioc.MqttToMysqlRetryExecutor")
@DaggerGenerated
public final class RetryExecutorFactory implements Factory<ScheduledExecutorService> {
  private final MysqlModule module;

  private final Provider<MqttToMysqlConfig> mysqlConfigProvider;

  private final Provider<MetricRegistry> metricRegistryProvider;

  public RetryExecutorFactory(MysqlModule module, Provider<MqttToMysqlConfig> mysqlConfigProvider,
      Provider<MetricRegistry> metricRegistryProvider) {
    this.module = module;
    this.mysqlConfigProvider = mysqlConfigProvider;
    this.metricRegistryProvider = metricRegistryProvider;
  }

  @Override
  public ScheduledExecutorService get() {
    return provideRetryExecutor(module, mysqlConfigProvider.get(), metricRegistryProvider.get());
  }

  public static RetryExecutorFactory create(MysqlModule module,
      Provider<MqttToMysqlConfig> mysqlConfigProvider,
      Provider<MetricRegistry> metricRegistryProvider) {
    return new RetryExecutorFactory(module, mysqlConfigProvider, metricRegistryProvider);
  }

  public static ScheduledExecutorService provideRetryExecutor(MysqlModule instance,
      MqttToMysqlConfig config, MetricRegistry metricRegistry) {
    // A null from the module method fails here, at creation, rather than later at an injection
    // site.
    return Preconditions.checkNotNullFromProvides(instance.retryExecutor(config, metricRegistry));
  }
}
