/*
 * Assembles the extension's object graph. The builder collects six required runtime objects, build
 * checks that each was set, and ComponentImpl wires the providers that lead to the route manager
 * returned by extension. Providers wrapped in DoubleCheck create their object on first use and
 * then share it within the component. That covers the retry executor, analytic metrics, row
 * builder, rate limiter, retry backoff, publish metrics and route manager. The order inside
 * initialize matters: each provider must be assigned before any later one that takes it as an
 * argument, or a null provider would be captured.
 */
package app.mysql.ioc;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.commons.rate.limiter.RateLimiter;
import com.hivemq.extension.sdk.api.services.consumer.ConsumerService;
import com.hivemq.extensions.mysql.MqttToMysqlRouteManager;
import com.hivemq.extensions.mysql.MqttToMysqlRouteManagerFactory;
import com.hivemq.platform.sdk.api.services.health.PlatformHealthService;

import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import hmy.consumer.MysqlRouteConsumerFactory;
import hmy.consumer.PublishRowBuilder;
import hmy.consumer.PublishRowBuilderFactory;
import hmy.metrics.OutgoingMetrics;
import hmy.publish.PublishMetrics;
import hmy.publish.PublishMetricsFactory;
import hmy.publish.PublishTaskCreator;
import hmy.retry.RetryBackoff;
import hmy.route.MqttToMysqlConfig;
import hmy.settings.RateLimitConfig;

import java.util.concurrent.ScheduledExecutorService;

@DaggerGenerated
public final class DaggerMysqlComponent {

  /**
   * Returns a new, empty builder on each call; all six setters must be called before build.
   */
  public static ExtensionComponent.ExtensionComponentBuilder builder() {
    return new DaggerMysqlComponent.DaggerComponentBuilder();
  }

  /**
   * Fields start null and each setter rejects null through checkNotNull, so a null still present
   * at build time can only mean that setter was never called.
   */
  private static final class DaggerComponentBuilder implements ExtensionComponent.ExtensionComponentBuilder {
    private RateLimitConfig rateLimitConfig;

    private MqttToMysqlConfig mysqlConfig;

    private MetricRegistry metricRegistry;

    private ConsumerService consumerService;

    private ConsumerOptionsFactory consumerOptionsFactory;

    private PlatformHealthService healthService;

    private DaggerComponentBuilder() {
    }

    @Override
    public  DaggerComponentBuilder setRateLimitConfig(RateLimitConfig rateLimitConfig) {
      this.rateLimitConfig = Preconditions.checkNotNull(rateLimitConfig);
      return this;
    }

    @Override
    public  DaggerComponentBuilder setMysqlConfig(MqttToMysqlConfig mysqlConfig) {
      this.mysqlConfig = Preconditions.checkNotNull(mysqlConfig);
      return this;
    }

    @Override
    public  DaggerComponentBuilder setMetricRegistry(MetricRegistry metricRegistry) {
      this.metricRegistry = Preconditions.checkNotNull(metricRegistry);
      return this;
    }

    @Override
    public  DaggerComponentBuilder setConsumerService(ConsumerService consumerService) {
      this.consumerService = Preconditions.checkNotNull(consumerService);
      return this;
    }

    @Override
    public  DaggerComponentBuilder setConsumerOptionsFactory(
        ConsumerOptionsFactory consumerOptionsFactory) {
      this.consumerOptionsFactory = Preconditions.checkNotNull(consumerOptionsFactory);
      return this;
    }

    @Override
    public  DaggerComponentBuilder setHealthService(PlatformHealthService healthService) {
      this.healthService = Preconditions.checkNotNull(healthService);
      return this;
    }

    @Override
    public ExtensionComponent build() {
      // Each check fails and names the missing type when its setter was skipped; all six run
      // before anything is constructed, so a partly filled component is never created.
      Preconditions.checkBuilderRequirement(rateLimitConfig, RateLimitConfig.class);
      Preconditions.checkBuilderRequirement(mysqlConfig, MqttToMysqlConfig.class);
      Preconditions.checkBuilderRequirement(metricRegistry, MetricRegistry.class);
      Preconditions.checkBuilderRequirement(consumerService, ConsumerService.class);
      Preconditions.checkBuilderRequirement(consumerOptionsFactory, ConsumerOptionsFactory.class);
      Preconditions.checkBuilderRequirement(healthService, PlatformHealthService.class);
      // Each build creates its own MysqlModule and ComponentImpl, so singleton-scoped objects are
      // shared within one component, not across components.
      return new ComponentImpl(new MysqlModule(), rateLimitConfig, mysqlConfig, metricRegistry, consumerService, consumerOptionsFactory, healthService);
    }
  }

  /**
   * Holds one provider per binding, filled once by initialize from the constructor; extension is
   * the only way out of the graph.
   */
  private static final class ComponentImpl implements ExtensionComponent {
    private final ComponentImpl componentImpl = this;

    Provider<MqttToMysqlConfig> mysqlConfigProvider;

    Provider<MetricRegistry> metricRegistryProvider;

    Provider<ScheduledExecutorService> retryExecutorProvider;

    Provider<ConsumerService> consumerServiceProvider;

    Provider<ConsumerOptionsFactory> consumerOptionsFactoryProvider;

    Provider<OutgoingMetrics> analyticMetricsProvider;

    Provider<PublishRowBuilder> publishRowBuilderProvider;

    Provider<RateLimitConfig> rateLimitConfigProvider;

    Provider<RateLimiter> rateLimiterProvider;

    Provider<RetryBackoff> retryBackoffProvider;

    /**
     * Kept as a plain factory object rather than a Provider because its only use is being handed
     * to RetryTaskFactoryImpl below.
     */
    MysqlRouteConsumerFactory mysqlRouteConsumerFactory;

    Provider<RetryTaskFactory> retryTaskFactoryProvider;

    Provider<PublishMetrics> publishMetricsProvider;

    PublishTaskCreator publishTaskCreator;

    Provider<PublishTaskFactory> publishTaskFactoryProvider;

    Provider<PlatformHealthService> healthServiceProvider;

    Provider<MqttToMysqlRouteManager> extensionProvider;

    ComponentImpl(MysqlModule mysqlModuleParam, RateLimitConfig rateLimitConfigParam,
        MqttToMysqlConfig mysqlConfigParam, MetricRegistry metricRegistryParam,
        ConsumerService consumerServiceParam,
        ConsumerOptionsFactory consumerOptionsFactoryParam, PlatformHealthService healthServiceParam) {

      initialize(mysqlModuleParam, rateLimitConfigParam, mysqlConfigParam, metricRegistryParam, consumerServiceParam, consumerOptionsFactoryParam, healthServiceParam);

    }

    private void initialize(final MysqlModule mysqlModuleParam,
        final RateLimitConfig rateLimitConfigParam, final MqttToMysqlConfig mysqlConfigParam,
        final MetricRegistry metricRegistryParam, final ConsumerService consumerServiceParam,
        final ConsumerOptionsFactory consumerOptionsFactoryParam,
        final PlatformHealthService healthServiceParam) {
      // InstanceFactory lets a builder-supplied object be passed where a Provider is expected; its
      // get returns that same instance every time.
      this.mysqlConfigProvider = InstanceFactory.create(mysqlConfigParam);
      this.metricRegistryProvider = InstanceFactory.create(metricRegistryParam);
      // The executor is not built here: DoubleCheck defers the module call to the first get and
      // then reuses the result, so its thread pool starts once.
      this.retryExecutorProvider = DoubleCheck.provider(RetryExecutorFactory.create(mysqlModuleParam, mysqlConfigProvider, metricRegistryProvider));
      this.consumerServiceProvider = InstanceFactory.create(consumerServiceParam);
      this.consumerOptionsFactoryProvider = InstanceFactory.create(consumerOptionsFactoryParam);
      // Shares one analytic metrics result, possibly null, with both the route consumer factory
      // and the route manager.
      this.analyticMetricsProvider = DoubleCheck.provider(AnalyticMetricsFactory.create(mysqlModuleParam, metricRegistryProvider));
      this.publishRowBuilderProvider = DoubleCheck.provider(PublishRowBuilderFactory.getInstance());
      this.rateLimitConfigProvider = InstanceFactory.create(rateLimitConfigParam);
      // Depends on rateLimitConfigProvider from the line above, which is why that instance
      // provider is assigned first.
      this.rateLimiterProvider = DoubleCheck.provider(RateLimiterFactory.create(mysqlModuleParam, rateLimitConfigProvider));
      this.retryBackoffProvider = DoubleCheck.provider(ThrottleConfigFactory.create(mysqlModuleParam, mysqlConfigProvider));
      // Takes six providers assigned above, so it must come after all of them. It is not wrapped
      // in DoubleCheck.
      this.mysqlRouteConsumerFactory = MysqlRouteConsumerFactory.create(analyticMetricsProvider, mysqlConfigProvider, publishRowBuilderProvider, rateLimiterProvider, retryExecutorProvider, retryBackoffProvider);
      // Gives callers a factory that needs only per-route arguments; the graph dependencies are
      // already held by mysqlRouteConsumerFactory.
      this.retryTaskFactoryProvider = RetryTaskFactoryImpl.create(mysqlRouteConsumerFactory);
      this.publishMetricsProvider = DoubleCheck.provider(PublishMetricsFactory.create(metricRegistryProvider));
      // The registry and shared publish metrics are captured here, so PublishTaskFactoryImpl only
      // has to pass the topic.
      this.publishTaskCreator = PublishTaskCreator.create(metricRegistryProvider, publishMetricsProvider);
      this.publishTaskFactoryProvider = PublishTaskFactoryImpl.create(publishTaskCreator);
      this.healthServiceProvider = InstanceFactory.create(healthServiceParam);
      // Assigned last because it consumes eight earlier providers; DoubleCheck makes every
      // extension call return the same manager.
      this.extensionProvider = DoubleCheck.provider(MqttToMysqlRouteManagerFactory.create(retryExecutorProvider, consumerServiceProvider, consumerOptionsFactoryProvider, retryTaskFactoryProvider, publishTaskFactoryProvider, publishMetricsProvider, analyticMetricsProvider, healthServiceProvider));
    }

    @Override
    public MqttToMysqlRouteManager extension() {
      // The first call triggers construction of the manager and of any scoped dependency not yet
      // created, including the retry executor's threads.
      return extensionProvider.get();
    }
  }
}
