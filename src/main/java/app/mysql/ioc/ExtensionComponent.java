/*
 * Declares the component contract: a builder that binds six runtime objects as instances,
 * MysqlModule for everything else, and a single entry point returning the MySQL route manager.
 * Singleton scope ties each @Singleton provider in MysqlModule to one instance per built
 * component.
 */
package app.mysql.ioc;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.extension.sdk.api.services.consumer.ConsumerService;
import com.hivemq.extensions.mysql.MqttToMysqlRouteManager;
import com.hivemq.platform.sdk.api.services.health.PlatformHealthService;

import dagger.BindsInstance;
import dagger.Component;

import hmy.route.MqttToMysqlConfig;
import hmy.settings.RateLimitConfig;

import javax.inject.Singleton;

import org.jetbrains.annotations.NotNull;

@Singleton
@Component(
    modules = MysqlModule.class
)
public interface ExtensionComponent {

    /**
     * Each setter returns the builder for chaining. The value it binds becomes injectable by its
     * type, and build refuses to proceed until every setter has been called.
     */
    @Component.Builder
    interface ExtensionComponentBuilder {

        @BindsInstance
        @NotNull
        ExtensionComponentBuilder setRateLimitConfig(@NotNull RateLimitConfig config);

        @BindsInstance
        @NotNull
        ExtensionComponentBuilder setMysqlConfig(@NotNull MqttToMysqlConfig config);

        @BindsInstance
        @NotNull
        ExtensionComponentBuilder setMetricRegistry(@NotNull MetricRegistry metricRegistry);

        @BindsInstance
        @NotNull
        ExtensionComponentBuilder setConsumerService(@NotNull ConsumerService consumerService);

        @BindsInstance
        @NotNull
        ExtensionComponentBuilder setConsumerOptionsFactory(@NotNull ConsumerOptionsFactory factory);

        @BindsInstance
        @NotNull
        ExtensionComponentBuilder setHealthService(@NotNull PlatformHealthService healthService);

        @NotNull
        ExtensionComponent build();
    }

    @NotNull
    MqttToMysqlRouteManager extension();
}
