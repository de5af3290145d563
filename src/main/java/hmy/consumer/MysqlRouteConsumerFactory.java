/*
 * Builds MysqlRouteConsumer instances for dependency injection. The per-route arguments (route,
 * publish task and connection pool) come from the caller, while every other dependency is pulled
 * from a provider. createConsumer resolves each provider afresh on every call, and the static
 * create and newInstance methods let the container build the factory and the consumer directly.
 */
package hmy.consumer;

import com.github.jasync.sql.db.mysql.MySQLConnection;
import com.github.jasync.sql.db.pool.ConnectionPool;
import com.hivemq.commons.rate.limiter.RateLimiter;

import dagger.internal.DaggerGenerated;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import hmy.metrics.OutgoingMetrics;
import hmy.retry.RetryBackoff;
import hmy.route.MqttToMysqlConfig;
import hmy.route.MqttToMysqlRoute;
import hmy.publish.PublishTask;

import java.util.concurrent.ScheduledExecutorService;

import org.jetbrains.annotations.Nullable;

/**
 * The qualifier metadata names the retry-executor qualifier that the consumer's constructor places
 * on its ScheduledExecutorService parameter.
 */
@ScopeMetadata
@QualifierMetadata("com.hivemq.extensions.mysql.ioc.MqttToMysqlRetryExecutor")
@DaggerGenerated
public final class MysqlRouteConsumerFactory {
    /**
     * The consumer accepts a null value from this provider, as its outgoing metrics parameter is
     * nullable.
     */
    private final Provider<OutgoingMetrics> metricsProvider;

    private final Provider<MqttToMysqlConfig> batchSettingsProvider;

    private final Provider<PublishRowBuilder> rowBuilderProvider;

    private final Provider<RateLimiter> rateLimiterProvider;

    /**
     * Supplies the executor qualified as the retry executor, which runs the consumer's delayed
     * resends.
     */
    private final Provider<ScheduledExecutorService> executorProvider;

    private final Provider<RetryBackoff> backoffProvider;

    public MysqlRouteConsumerFactory(
            Provider<OutgoingMetrics> metricsProvider,
            Provider<MqttToMysqlConfig> batchSettingsProvider,
            Provider<PublishRowBuilder> rowBuilderProvider,
            Provider<RateLimiter> rateLimiterProvider,
            Provider<ScheduledExecutorService> executorProvider,
            Provider<RetryBackoff> backoffProvider) {
        this.metricsProvider = metricsProvider;
        this.batchSettingsProvider = batchSettingsProvider;
        this.rowBuilderProvider = rowBuilderProvider;
        this.rateLimiterProvider = rateLimiterProvider;
        this.executorProvider = executorProvider;
        this.backoffProvider = backoffProvider;
    }

    /**
     * This method calls get once per provider for each consumer; whether two consumers share a
     * dependency depends on how each provider scopes it.
     */
    public MysqlRouteConsumer createConsumer(
            MqttToMysqlRoute route,
            PublishTask publishTask,
            ConnectionPool<MySQLConnection> connectionPool) {
        return newInstance(
                route,
                publishTask,
                connectionPool,
                metricsProvider.get(),
                batchSettingsProvider.get(),
                rowBuilderProvider.get(),
                rateLimiterProvider.get(),
                executorProvider.get(),
                backoffProvider.get());
    }

    public static MysqlRouteConsumerFactory create(
            Provider<OutgoingMetrics> metricsProvider,
            Provider<MqttToMysqlConfig> batchSettingsProvider,
            Provider<PublishRowBuilder> rowBuilderProvider,
            Provider<RateLimiter> rateLimiterProvider,
            Provider<ScheduledExecutorService> executorProvider,
            Provider<RetryBackoff> backoffProvider) {
        return new MysqlRouteConsumerFactory(
                metricsProvider,
                batchSettingsProvider,
                rowBuilderProvider,
                rateLimiterProvider,
                executorProvider,
                backoffProvider);
    }

    /**
     * Passes the arguments straight to the constructor in the same order; the constructor builds
     * the batch aggregator when the route batches, so that setup happens here.
     */
    public static MysqlRouteConsumer newInstance(
            MqttToMysqlRoute route,
            PublishTask publishTask,
            ConnectionPool<MySQLConnection> connectionPool,
            @Nullable OutgoingMetrics metrics,
            MqttToMysqlConfig batchSettings,
            PublishRowBuilder rowBuilder,
            RateLimiter rateLimiter,
            ScheduledExecutorService retryExecutor,
            RetryBackoff retryBackoff) {
        return new MysqlRouteConsumer(
                route,
                publishTask,
                connectionPool,
                metrics,
                batchSettings,
                rowBuilder,
                rateLimiter,
                retryExecutor,
                retryBackoff);
    }
}
