package com.hivemq.extensions.mysql;

import com.hivemq.extension.sdk.api.services.consumer.ConsumerService;
import com.hivemq.platform.sdk.api.services.health.PlatformHealthService;

import app.mysql.ioc.ConsumerOptionsFactory;
import app.mysql.ioc.PublishTaskFactory;
import app.mysql.ioc.RetryTaskFactory;
import hmy.publish.PublishMetrics;
import hmy.metrics.OutgoingMetrics;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import java.util.concurrent.ScheduledExecutorService;

import org.jetbrains.annotations.Nullable;

/**
 * Dagger factory for the route manager. The qualifier metadata names the retry executor binding
 * that is passed as the first constructor argument.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("com.hivemq.extensions.mysql.ioc.MqttToMysqlRetryExecutor")
@DaggerGenerated
public final class MqttToMysqlRouteManagerFactory implements Factory<MqttToMysqlRouteManager> {
  /**
   * Stores providers rather than values, so no dependency is resolved until get() runs.
   */
  private final Provider<ScheduledExecutorService> executorProvider;

  private final Provider<ConsumerService> consumerServiceProvider;

  private final Provider<ConsumerOptionsFactory> connectionConfigProvider;

  private final Provider<RetryTaskFactory> consumerFactoryProvider;

  private final Provider<PublishTaskFactory> resolverProvider;

  private final Provider<PublishMetrics> metricsGaugesProvider;

  /**
   * May yield null, which matches the nullable parameter of the manager constructor.
   */
  private final Provider<OutgoingMetrics> sslProvider;

  private final Provider<PlatformHealthService> healthServiceProvider;

  public MqttToMysqlRouteManagerFactory(Provider<ScheduledExecutorService> executorProvider,
      Provider<ConsumerService> consumerServiceProvider,
      Provider<ConsumerOptionsFactory> connectionConfigProvider,
      Provider<RetryTaskFactory> consumerFactoryProvider,
      Provider<PublishTaskFactory> resolverProvider,
      Provider<PublishMetrics> metricsGaugesProvider, Provider<OutgoingMetrics> sslProvider,
      Provider<PlatformHealthService> healthServiceProvider) {
    this.executorProvider = executorProvider;
    this.consumerServiceProvider = consumerServiceProvider;
    this.connectionConfigProvider = connectionConfigProvider;
    this.consumerFactoryProvider = consumerFactoryProvider;
    this.resolverProvider = resolverProvider;
    this.metricsGaugesProvider = metricsGaugesProvider;
    this.sslProvider = sslProvider;
    this.healthServiceProvider = healthServiceProvider;
  }

  /**
   * Builds a new manager on every call. Keeping a single instance is left to the Singleton scope
   * of the component.
   */
  @Override
  public MqttToMysqlRouteManager get() {
    return newInstance(executorProvider.get(), consumerServiceProvider.get(), connectionConfigProvider.get(), consumerFactoryProvider.get(), resolverProvider.get(), metricsGaugesProvider.get(), sslProvider.get(), healthServiceProvider.get());
  }

  /**
   * Static entry point the generated component uses to wire these providers.
   */
  public static MqttToMysqlRouteManagerFactory create(
      Provider<ScheduledExecutorService> executorProvider,
      Provider<ConsumerService> consumerServiceProvider,
      Provider<ConsumerOptionsFactory> connectionConfigProvider,
      Provider<RetryTaskFactory> consumerFactoryProvider,
      Provider<PublishTaskFactory> resolverProvider,
      Provider<PublishMetrics> metricsGaugesProvider, Provider<OutgoingMetrics> sslProvider,
      Provider<PlatformHealthService> healthServiceProvider) {
    return new MqttToMysqlRouteManagerFactory(executorProvider, consumerServiceProvider, connectionConfigProvider, consumerFactoryProvider, resolverProvider, metricsGaugesProvider, sslProvider, healthServiceProvider);
  }

  /**
   * The argument order has to match the manager constructor exactly. ssl is passed through
   * unchanged, even when it is null.
   */
  public static MqttToMysqlRouteManager newInstance(ScheduledExecutorService executor,
      ConsumerService consumerService, ConsumerOptionsFactory connectionConfig,
      RetryTaskFactory consumerFactory, PublishTaskFactory resolver,
      PublishMetrics metricsGauges, @Nullable OutgoingMetrics ssl,
      PlatformHealthService healthService) {
    return new MqttToMysqlRouteManager(executor, consumerService, connectionConfig, consumerFactory, resolver, metricsGauges, ssl, healthService);
  }
}
