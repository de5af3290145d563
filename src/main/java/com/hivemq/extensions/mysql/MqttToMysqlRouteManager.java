/*
 * Turns each configured MQTT-to-MySQL route into its own MySQL connection pool, a publish task and
 * a route consumer. It then registers that consumer with the consumer service under the route id
 * for the route's topic filters. The consumers are kept in one shared list that a
 * pending-connections gauge and a health callback read each time they run. stopRoutes undoes this
 * in a fixed order: it removes every consumer from the service, waits for that, stops the
 * consumers, then shuts down the retry executor and removes the metrics. Calling stopRoutes before
 * startRoutes only shuts the executor down and removes the metrics.
 */
package com.hivemq.extensions.mysql;

import com.github.jasync.sql.db.ConnectionPoolConfigurationBuilder;
import com.github.jasync.sql.db.SSLConfiguration;
import com.github.jasync.sql.db.mysql.MySQLConnectionBuilder;
import com.github.jasync.sql.db.pool.ConnectionPool;
import com.hivemq.extension.sdk.api.services.consumer.ConsumerService;
import com.hivemq.extension.sdk.api.services.consumer.options.ConsumerOptions;
import com.hivemq.extensions.mysql.ioc.MqttToMysqlRetryExecutor;
import com.hivemq.platform.sdk.api.services.builders.PlatformBuilders;
import com.hivemq.platform.sdk.api.services.health.PlatformHealthService;
import com.hivemq.platform.sdk.api.services.health.api.HealthStatus;

import app.mysql.ioc.ConsumerOptionsFactory;
import app.mysql.ioc.PublishTaskFactory;
import app.mysql.ioc.RetryTaskFactory;
import hmy.consumer.MysqlRouteConsumer;
import hmy.publish.PublishMetrics;
import hmy.publish.PublishTask;
import hmy.metrics.OutgoingMetrics;
import hmy.route.MqttToMysqlRoute;
import hmy.settings.ExtensionConfig;
import hmy.settings.MysqlServer;
import hmy.tls.TlsConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class MqttToMysqlRouteManager {

    private static final @NotNull Logger logger =
            LoggerFactory.getLogger(MqttToMysqlRouteManager.class);

    /**
     * This class never schedules work on this executor; it only shuts it down in stopRoutes.
     */
    private final @NotNull ScheduledExecutorService retryExecutor;
    private final @NotNull ConsumerService consumerService;
    private final @NotNull ConsumerOptionsFactory optionsFactory;
    private final @NotNull RetryTaskFactory consumerFactory;
    private final @NotNull PublishTaskFactory publishTaskFactory;
    private final @NotNull PublishMetrics metricsGauges;
    private final @NotNull PlatformHealthService healthService;

    /**
     * Holds every consumer created by startRoutes. Copy-on-write lets the gauge and health
     * callbacks iterate it while startRoutes is still adding, without a
     * ConcurrentModificationException.
     */
    private final @NotNull CopyOnWriteArrayList<MysqlRouteConsumer> routes = new CopyOnWriteArrayList<>();

    @Inject
    public MqttToMysqlRouteManager(
            final @MqttToMysqlRetryExecutor @NotNull ScheduledExecutorService retryExecutor,
            final @NotNull ConsumerService consumerService,
            final @NotNull ConsumerOptionsFactory optionsFactory,
            final @NotNull RetryTaskFactory consumerFactory,
            final @NotNull PublishTaskFactory publishTaskFactory,
            final @NotNull PublishMetrics metricsGauges,
            final @Nullable OutgoingMetrics outgoingMetrics,
            final @NotNull PlatformHealthService healthService) {

        this.retryExecutor = retryExecutor;
        this.consumerService = consumerService;
        this.optionsFactory = optionsFactory;
        this.consumerFactory = consumerFactory;
        this.publishTaskFactory = publishTaskFactory;
        this.metricsGauges = metricsGauges;
        this.healthService = healthService;
    }

    /**
     * Routes are set up one after another. If one throws, the routes before it stay registered and
     * in routes, and neither the gauge nor the health callback gets registered.
     */
    public void startRoutes(final @NotNull ExtensionConfig extensionConfig) {
        for (final MqttToMysqlRoute route : extensionConfig.getRoutes()) {
            // Create a connection pool for the MySQL server configuration
            final MysqlServer mysqlServer = route.getMysqlServer();
            final ConnectionPoolConfigurationBuilder configBuilder = new ConnectionPoolConfigurationBuilder();
            configBuilder.setHost(mysqlServer.getHost());
            configBuilder.setPort(mysqlServer.getPort());
            configBuilder.setDatabase(mysqlServer.getDatabase());
            configBuilder.setUsername(mysqlServer.getUsername());
            // An empty password is sent as none: the pool would otherwise scramble "" and be refused.
            configBuilder.setPassword(mysqlServer.getPassword().isEmpty() ? null : mysqlServer.getPassword());
            // Pool size and query timeout come from the shared mqtt-to-mysql settings, so every
            // route gets the same values; a 5 s timeout is passed as 5000 ms.
            configBuilder.setMaxActiveConnections(extensionConfig.getMqttToMysqlConfig().getMaxConnections());
            configBuilder.setQueryTimeout(extensionConfig.getMqttToMysqlConfig().getQueryTimeout().toMillis());

            final TlsConfig tlsConfig = mysqlServer.getTlsConfig();
            // Without TLS settings no SSL configuration is set on the builder. With them,
            // verifyHostname true selects VerifyFull, which also checks the server host name, and
            // false selects VerifyCA.
            if (tlsConfig != null) {
                configBuilder.setSsl(new SSLConfiguration(
                        tlsConfig.isVerifyHostname() ? SSLConfiguration.Mode.VerifyFull : SSLConfiguration.Mode.VerifyCA,
                        tlsConfig.getRootCertFile(),
                        tlsConfig.getClientCertFile(),
                        tlsConfig.getClientPrivateKeyFile()));
            }

            // Each route gets a pool of its own, even when two routes name the same server.
            final ConnectionPool connectionPool = MySQLConnectionBuilder.createConnectionPool(configBuilder);
            // The task is keyed by route id and handed to the consumer together with the pool.
            final PublishTask task = publishTaskFactory.create(route.getRouteId());
            // Create a consumer for the connection pool and register it
            final MysqlRouteConsumer routeConsumer = consumerFactory.create(route, connectionPool, task);
            // Adding the consumer here puts its pool into the gauge registered below, which sums
            // the waiting futures over all pools; pools with 3 and 2 waiting give 5.
            routes.add(routeConsumer);

            final ConsumerOptions options =
                    optionsFactory.forTopics(route.getTopicFilters().toArray(new String[] {}));
            // The supplier returns the one instance held in routes on every call, so whatever the
            // service obtains from it shares that pool and task.
            consumerService.registerConsumer(route.getRouteId(), options, () -> routeConsumer);
            logger.info("{}: Successfully registered consumer for <mqtt-to-mysql-route> '{}'.",
                        "HiveMQ Enterprise Extension for MySQL",
                        route.getRouteId());
        }

        // Gauge of the requests waiting for a connection over all routes
        metricsGauges.registerPendingConnectionsGauge(() ->
            routes.stream()
                    .map(MysqlRouteConsumer::getConnectionPool)
                    .mapToInt(ConnectionPool::getFuturesWaitingForConnectionCount)
                    .sum());

        // The callback always reports UP under "configuration". Its detail is routes.size() read
        // at call time, so after three routes start it reports 3, and 0 for an empty route list.
        healthService.registerHealthCallback(() ->
            Map.of(
                "configuration",
                PlatformBuilders.healthComponent()
                        .status(HealthStatus.UP)
                        .detail("mqtt-to-mysql-routes-count", routes.size())
                        .build()));
    }

    /**
     * Consumers are removed from the consumer service by route id before any is stopped, so no
     * consumer is stopped while still registered.
     */
    public void stopRoutes() {
        final List<CompletableFuture<?>> unregisterFutures = new ArrayList<>();
        for (final MysqlRouteConsumer routeConsumer : routes) {
            unregisterFutures.add(consumerService.removeConsumer(routeConsumer.getRouteId()));
        }

        try {
            // When all are unregistered then I can close them
            CompletableFuture.allOf(unregisterFutures.toArray(new CompletableFuture[] {}))
                    .whenComplete((removedConsumer, exception) -> {
                        if (exception != null) {
                            logger.warn("{}: Remove consumers failed",
                                        "HiveMQ Enterprise Extension for MySQL",
                                        exception);
                        }
                        routes.forEach(MysqlRouteConsumer::stop);
                    }).get();
        } catch (final InterruptedException e) {
            // Restores the interrupt flag; the executor shutdown and metric removal below still
            // run.
            Thread.currentThread().interrupt();
        } catch (final ExecutionException e) {
            logger.warn("{}: Stop consumers failed",
                        "HiveMQ Enterprise Extension for MySQL",
                        e);
        }

        // Runs after the wait whether removal succeeded, failed or was interrupted.
        shutdownExecutor(retryExecutor, "MQTT to MySQL retry");
        metricsGauges.removeMetrics();
    }

    /**
     * shutdown() accepts no new tasks but lets queued ones run. It waits at most one minute; on a
     * timeout or an interrupt it only logs and leaves running tasks to finish.
     */
    private static void shutdownExecutor(
            final @NotNull ExecutorService executor,
            final @NotNull String name) {

        executor.shutdown();
        try {
            if (!executor.awaitTermination(1, TimeUnit.MINUTES)) {
                logger.warn("{}: Could not stop {} executor",
                            "HiveMQ Enterprise Extension for MySQL",
                            name);
            }
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.warn("{}: Stopping {} executor interrupted",
                        "HiveMQ Enterprise Extension for MySQL",
                        name,
                        e);
        }
    }
}
