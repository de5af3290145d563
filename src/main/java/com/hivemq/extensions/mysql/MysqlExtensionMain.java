/*
 * Entry point that checks the server version, loads and validates conf/config.xml from the
 * extension home, builds the route manager through a Dagger component and starts its routes. A
 * failure at any step, including a thrown exception, calls preventExtensionStartup with a reason.
 * The manager is kept in a field so extensionStop can stop its routes; it stays null when startup
 * ends before the component is built.
 */
package com.hivemq.extensions.mysql;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.commons.configuration.service.ConfigurationService;
import com.hivemq.extension.sdk.api.ExtensionMain;
import com.hivemq.extension.sdk.api.parameter.ExtensionStartInput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStartOutput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStopInput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStopOutput;
import com.hivemq.extension.sdk.api.services.EnterpriseServices;
import com.hivemq.extension.sdk.api.services.Services;
import com.hivemq.extension.sdk.api.services.consumer.ConsumerService;
import com.hivemq.extensions.mysql.config.entity.MysqlExtensionConfigEntity;
import com.hivemq.platform.sdk.api.services.PlatformServices;
import com.hivemq.platform.sdk.api.services.health.PlatformHealthService;
import com.hivemq.platform.sdk.api.services.licensing.PlatformLicenseService;

import app.mysql.ioc.ConsumerOptionsFactory;
import app.mysql.ioc.DaggerMysqlComponent;
import hmy.settings.ExtensionConfig;
import hmy.validation.MysqlConfigTransformer;
import hmy.validation.MysqlConfigValidator;
import hmy.version.ServerVersion;

import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MysqlExtensionMain implements ExtensionMain {

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(MysqlExtensionMain.class);

    private final @NotNull MetricRegistry metricRegistry;
    private final @NotNull ConsumerService consumerService;
    private final @NotNull PlatformLicenseService licenseService;
    private final @NotNull PlatformHealthService healthService;
    /**
     * Set only once the component is built. If startRoutes then throws, it stays set, so
     * extensionStop still unregisters the routes that were added.
     */
    private @Nullable MqttToMysqlRouteManager routeManager;

    /**
     * Fetches the four services from the static SDK accessors when the object is constructed.
     */
    public MysqlExtensionMain() {
        this(
            Services.metricRegistry(),
            EnterpriseServices.consumerService(),
            PlatformServices.platformLicenseService(),
            PlatformServices.platformHealthService());
    }

    /**
     * Takes the services directly, so tests can pass their own instances.
     */
    @VisibleForTesting
    MysqlExtensionMain(
            final @NotNull MetricRegistry metricRegistry,
            final @NotNull ConsumerService consumerService,
            final @NotNull PlatformLicenseService licenseService,
            final @NotNull PlatformHealthService healthService) {

        this.metricRegistry = metricRegistry;
        this.consumerService = consumerService;
        this.licenseService = licenseService;
        this.healthService = healthService;
    }

    @Override
    public void extensionStart(
            final @NotNull ExtensionStartInput input,
            final @NotNull ExtensionStartOutput output) {

        // Catches Throwable, so a failure in any step below, such as a missing schema resource or
        // an interrupted wait, ends in one error log line and a prevented startup.
        try {
            // Check if the HiveMQ version is supported
            final ServerVersion version = ServerVersion.of(input);
            // A server version below MINIMUM_SUPPORTED_VERSION stops startup here, before any
            // configuration is read.
            if (!version.isAtLeast(MinimumVersionConstants.MINIMUM_SUPPORTED_VERSION)) {
                LOG.warn("{}: Insufficient HiveMQ server version '{}'. Only versions greater than 4.9.0 are supported.",
                        "HiveMQ Enterprise Extension for MySQL",
                        input.getServerInformation().getVersion());

                // Returning right after preventExtensionStartup leaves routeManager null, so
                // extensionStop does nothing.
                output.preventExtensionStartup("Unsupported HiveMQ version.");
                return;
            }

            // Build the ConfigurationService for the extension
            final Path extensionHomeFolder = input.getExtensionInformation().getExtensionHomeFolder().toPath();
            final ConfigurationService<ExtensionConfig> configurationService =
                createConfigurationService(extensionHomeFolder);

            // Parse and validate the configuration
            final ExtensionConfig config;
            try {
                // Blocks until the configuration future completes. A failure arrives as an
                // ExecutionException, and its cause's message becomes the startup failure reason.
                config = configurationService.start().get();
            } catch (final ExecutionException ee) {
                // Prevent the startup if the configuration is not valid
                output.preventExtensionStartup(ee.getCause().getMessage());
                return;
            }

            // Create the route manager
            routeManager =
                DaggerMysqlComponent.builder()
                    .setRateLimitConfig(config.getMqttToMysqlConfig())
                    .setMysqlConfig(config.getMqttToMysqlConfig())
                    .setConsumerService(consumerService)
                    .setConsumerOptionsFactory(new ConsumerOptionsFactory())
                    .setMetricRegistry(metricRegistry)
                    .setHealthService(healthService)
                    .build()
                    .extension();

            // Start routes
            routeManager.startRoutes(config);
        } catch (final Throwable ex) {
            // Log errors in any case
            LOG.error("{}: Exception thrown at extension start: ", "HiveMQ Enterprise Extension for MySQL", ex);
            // The exception message is concatenated as is, so a null message appears as the text
            // null.
            output.preventExtensionStartup("Not able to start HiveMQ Enterprise Extension for MySQL, reason: "
                + ex.getMessage());
        }
    }

    @Override
    public void extensionStop(
            final @NotNull ExtensionStopInput input,
            final @NotNull ExtensionStopOutput output) {

        // routeManager is null when startup stopped early, so there are no routes to stop.
        if (routeManager != null) {
            routeManager.stopRoutes();
        }
    }

    /**
     * Builds the service but does not start it; extensionStart calls start(). requireNonNull makes
     * a missing /config.xsd on the classpath throw NullPointerException, which extensionStart
     * turns into a prevented startup. The license information is read once here and handed to the
     * validator.
     */
    private @NotNull ConfigurationService<ExtensionConfig> createConfigurationService(final @NotNull Path extensionFolder) {
        return ConfigurationService.builder(MysqlExtensionConfigEntity.class, ExtensionConfig.class)
                .name("HiveMQ Enterprise Extension for MySQL")
                .configPath(extensionFolder.resolve("conf/config.xml"))
                .schemaURL(Objects.requireNonNull(MysqlExtensionMain.class.getResource("/config.xsd")))
                .transformer(new MysqlConfigTransformer(extensionFolder))
                .validator(new MysqlConfigValidator(extensionFolder, licenseService.getLicenseInformation()))
                .build();
    }

}
