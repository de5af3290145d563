/*
 * Dagger Factory for the route manager that holds one provider per constructor argument. On each
 * get() it takes one value from every provider and passes them to the manager constructor through
 * newInstance. create and the constructor only store the providers; nothing is fetched until get()
 * is called.
 */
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
 * The metadata annotations record the Singleton scope and the retry-executor qualifier for the
 * executor argument. This class caches nothing itself, so each get() builds a new manager.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("com.hivemq.extensions.mysql.ioc.MqttToMysqlRetryExecutor")
@DaggerGenerated
public final class MqttToMysqlRouteManagerFactory implements Factory<MqttToMysqlRouteManager> {
  /**
   * Supplies the executor that the manager later shuts down in stopRoutes.
   */
  private final Provider<ScheduledExecutorService> executorProvider;

  private final Provider<ConsumerService> consumerServiceProvider;

  private final Provider<ConsumerOptionsFactory> optionsFactoryProvider;

  private final Provider<RetryTaskFactory> consumerFactoryProvider;

  private final Provider<PublishTaskFactory> publishTaskFactoryProvider;

  private final Provider<PublishMetrics> metricsGaugesProvider;

  /**
   * May supply null, which the manager's constructor accepts as a nullable OutgoingMetrics.
   */
  private final Provider<OutgoingMetrics> outgoingMetricsProvider;

  private final Provider<PlatformHealthService> healthServiceProvider;

  /**
   * The providers are stored as given, with no null checks.
   */
  public MqttToMysqlRouteManagerFactory(Provider<ScheduledExecutorService> executorProvider,
      Provider<ConsumerService> consumerServiceProvider,
      Provider<ConsumerOptionsFactory> optionsFactoryProvider,
      Provider<RetryTaskFactory> consumerFactoryProvider,
      Provider<PublishTaskFactory> publishTaskFactoryProvider,
      Provider<PublishMetrics> metricsGaugesProvider, Provider<OutgoingMetrics> outgoingMetricsProvider,
      Provider<PlatformHealthService> healthServiceProvider) {
    this.executorProvider = executorProvider;
    this.consumerServiceProvider = consumerServiceProvider;
    this.optionsFactoryProvider = optionsFactoryProvider;
    this.consumerFactoryProvider = consumerFactoryProvider;
    this.publishTaskFactoryProvider = publishTaskFactoryProvider;
    this.metricsGaugesProvider = metricsGaugesProvider;
    this.outgoingMetricsProvider = outgoingMetricsProvider;
    this.healthServiceProvider = healthServiceProvider;
  }

  @Override
  public MqttToMysqlRouteManager get() {
    // The providers are read in constructor order on every call, so a provider that creates new
    // objects yields fresh ones for each manager.
    return newInstance(executorProvider.get(), consumerServiceProvider.get(), optionsFactoryProvider.get(), consumerFactoryProvider.get(), publishTaskFactoryProvider.get(), metricsGaugesProvider.get(), outgoingMetricsProvider.get(), healthServiceProvider.get());
  }

  /**
   * Static entry point equal to calling the constructor; it does not check the providers.
   */
  public static MqttToMysqlRouteManagerFactory create(
      Provider<ScheduledExecutorService> executorProvider,
      Provider<ConsumerService> consumerServiceProvider,
      Provider<ConsumerOptionsFactory> optionsFactoryProvider,
      Provider<RetryTaskFactory> consumerFactoryProvider,
      Provider<PublishTaskFactory> publishTaskFactoryProvider,
      Provider<PublishMetrics> metricsGaugesProvider, Provider<OutgoingMetrics> outgoingMetricsProvider,
      Provider<PlatformHealthService> healthServiceProvider) {
    return new MqttToMysqlRouteManagerFactory(executorProvider, consumerServiceProvider, optionsFactoryProvider, consumerFactoryProvider, publishTaskFactoryProvider, metricsGaugesProvider, outgoingMetricsProvider, healthServiceProvider);
  }

  /**
   * The argument order has to match the manager constructor exactly. outgoingMetrics is passed
   * through unchanged, even when it is null.
   */
  public static MqttToMysqlRouteManager newInstance(ScheduledExecutorService executor,
      ConsumerService consumerService, ConsumerOptionsFactory optionsFactory,
      RetryTaskFactory consumerFactory, PublishTaskFactory publishTaskFactory,
      PublishMetrics metricsGauges, @Nullable OutgoingMetrics outgoingMetrics,
      PlatformHealthService healthService) {
    // Builds a new manager on each call; two get() calls give two managers, each with its own
    // routes list.
    return new MqttToMysqlRouteManager(executor, consumerService, optionsFactory, consumerFactory, publishTaskFactory, metricsGauges, outgoingMetrics, healthService);
  }
}
