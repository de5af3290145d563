/*
 * Writes MQTT publishes into MySQL for one route. Each consumed message becomes a row of statement
 * parameters, which is either sent at once as a single prepared statement or queued in a batch
 * aggregator that later sends one multi-row statement. Both paths meet in executeStatement, whose
 * async result goes to onSendSuccess or onSendFailure. There, failures are cancelled when the pool
 * is terminated, retried with backoff on a scheduled executor when transient, and dropped
 * otherwise. Each message's async handle is resumed once its outcome is settled, and the volatile
 * stopped flag set by stop turns new and retried work into cancellations.
 */
package hmy.consumer;

import com.codahale.metrics.Timer;
import com.github.jasync.sql.db.QueryResult;
import com.github.jasync.sql.db.exceptions.ConnectionStillRunningQueryException;
import com.github.jasync.sql.db.exceptions.DatabaseException;
import com.github.jasync.sql.db.mysql.MySQLConnection;
import com.github.jasync.sql.db.pool.ConnectionPool;
import com.github.jasync.sql.db.pool.PoolAlreadyTerminatedException;
import com.google.common.collect.ImmutableList;
import com.hivemq.commons.batching.BatchAggregator;
import com.hivemq.commons.rate.limiter.RateLimiter;
import com.hivemq.extension.sdk.api.async.Async;
import com.hivemq.extension.sdk.api.packets.general.Qos;
import com.hivemq.extension.sdk.api.services.consumer.MessageConsumer;
import com.hivemq.extension.sdk.api.services.consumer.parameter.ConsumerInput;
import com.hivemq.extension.sdk.api.services.consumer.parameter.ConsumerOutput;
import com.hivemq.extensions.mysql.ioc.MqttToMysqlRetryExecutor;

import dagger.assisted.Assisted;
import dagger.assisted.AssistedInject;

import hmy.metrics.OutgoingMetrics;
import hmy.retry.RetryBackoff;
import hmy.route.MqttToMysqlConfig;
import hmy.route.MqttToMysqlRoute;
import hmy.route.StatementTemplate;
import hmy.publish.PublishTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MysqlRouteConsumer implements MessageConsumer {

    private static final @NotNull Logger logger = LoggerFactory.getLogger(MysqlRouteConsumer.class);

    private final @NotNull String routeId;
    private final @NotNull StatementTemplate statementTemplate;
    private final @NotNull ConnectionPool<MySQLConnection> connectionPool;
    private final @Nullable OutgoingMetrics outgoingMetrics;
    /**
     * Read for the aggregator's queue capacity and thresholds, and again on every send for the
     * prepared statement cache limit that decides releaseStatement.
     */
    private final @NotNull MqttToMysqlConfig batchSettings;
    private final @NotNull PublishRowBuilder rowBuilder;
    private final @NotNull PublishTask routeMetrics;
    private final @NotNull RateLimiter rateLimiter;
    private final @NotNull ScheduledExecutorService retryExecutor;
    private final @NotNull RetryBackoff retryBackoff;
    /**
     * Null when the route does not batch; every later branch on batching checks this field rather
     * than the route.
     */
    private final @Nullable BatchAggregator<PendingMessage> batchAggregator;
    /**
     * Built once in the constructor; for a template with parameters a, b, c it is ",(?,?,?)", and
     * sendBatch appends it once per message beyond the first.
     */
    private final @NotNull String placeholders;
    /**
     * Volatile because stop runs on a different thread than consume and the retry callbacks that
     * read it; the only assignment sets it to true, so it is never reset.
     */
    private volatile boolean stopped;

    @AssistedInject
    public MysqlRouteConsumer(
            final @Assisted @NotNull MqttToMysqlRoute route,
            final @Assisted @NotNull PublishTask routeMetrics,
            final @Assisted @NotNull ConnectionPool<MySQLConnection> connectionPool,
            final @Nullable OutgoingMetrics outgoingMetrics,
            final @NotNull MqttToMysqlConfig batchSettings,
            final @NotNull PublishRowBuilder rowBuilder,
            final @NotNull RateLimiter rateLimiter,
            final @MqttToMysqlRetryExecutor @NotNull ScheduledExecutorService retryExecutor,
            final @NotNull RetryBackoff retryBackoff) {
        this.routeId = route.getRouteId();
        this.statementTemplate = route.getStatementTemplate();
        this.routeMetrics = routeMetrics;
        this.connectionPool = connectionPool;
        this.outgoingMetrics = outgoingMetrics;
        this.batchSettings = batchSettings;
        this.rowBuilder = rowBuilder;
        this.rateLimiter = rateLimiter;
        this.retryExecutor = retryExecutor;
        this.retryBackoff = retryBackoff;
        // The aggregator's consumer callback starts every batch at attempt 0, and its queue
        // capacity and element and duration thresholds come from the shared config rather than
        // from the route.
        if (route.isBatching()) {
            this.batchAggregator = BatchAggregator.builder(PendingMessage.class)
                    .name("HiveMQ Enterprise Extension for MySQL")
                    .consumer(messages -> sendBatch(messages, 0))
                    .queueCapacity(batchSettings.getInsertQueueCapacity())
                    .thresholdElements(batchSettings.getInsertThresholdElements())
                    .thresholdDuration(batchSettings.getInsertThresholdDuration())
                    .threadName("insert-batch-aggregator-" + route.getRouteId())
                    .build();
        } else {
            this.batchAggregator = null;
        }
        // one additional "(?,...)" value group per extra message in a batch
        placeholders = ",(" + route.getStatementTemplate()
                .getParameters()
                .stream()
                .map(parameter -> "?")
                .collect(Collectors.joining(",")) +
                ")";
        // The gauge reads the pool's count of futures waiting for a connection each time it is
        // sampled, so it follows the live pool.
        routeMetrics.registerConnectionWaitGauge(connectionPool::getFuturesWaitingForConnectionCount);
    }

    public @NotNull String getRouteId() {
        return routeId;
    }

    public @NotNull ConnectionPool<MySQLConnection> getConnectionPool() {
        return connectionPool;
    }

    /**
     * Shutdown order matters. The flag is raised first so consume cancels new messages, and the
     * pauses give in-flight sends and the aggregator's last flush time to reach the pool. Only
     * then is the pool disconnected, blocking until that completes. If interrupted, the flag is
     * restored, so later sleeps and the final wait end at once, though disconnect is still
     * started.
     */
    public void stop() {
        stopped = true;
        try {
            TimeUnit.MILLISECONDS.sleep(1000);
        } catch (InterruptedException interruptedException) {
            Thread.currentThread().interrupt();
        }
        if (batchAggregator != null) {
            batchAggregator.stop();
            try {
                TimeUnit.MILLISECONDS.sleep(500);
            } catch (InterruptedException interruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        try {
            connectionPool.disconnect().get();
        } catch (InterruptedException interruptedException) {
            Thread.currentThread().interrupt();
        } catch (Throwable throwable) {
            logger.warn("{}: Stop consumer id {} failed", "HiveMQ Enterprise Extension for MySQL", routeId, throwable);
        }
    }

    @Override
    public void consume(final @NotNull ConsumerInput consumerInput, final @NotNull ConsumerOutput consumerOutput) {
        // A stopped route cancels consumption instead of resuming it, so the message never reaches
        // the row builder or the pool.
        if (stopped) {
            logger.trace("{}: Message consumption cancelled as <mqtt-to-mysql-route> '{}' was already stopped.",
                    "HiveMQ Enterprise Extension for MySQL", routeId);
            consumerOutput.cancelConsumption();
            return;
        }
        routeMetrics.markConsumed();
        // Taking the async handle keeps this message's consumption open until resume or cancel is
        // called on one of the completion paths below.
        final Async<?> async = consumerOutput.async();
        // Values are built here on the consuming thread, so the aggregator queue holds only ready
        // rows.
        final ImmutableList<Object> values = rowBuilder.buildRow(consumerInput.getPublish(), statementTemplate);
        final PendingMessage message = new PendingMessage(async, values, consumerOutput, consumerInput.getPublish().getQos());
        if (batchAggregator != null) {
            //we add the message to a batch aggregator queue
            final boolean added = batchAggregator.add(message);
            // A full queue rejects the message: it is counted as dropped and resumed at once so
            // nothing waits on it. The warning is rate limited under the fixed reason
            // "queue_full".
            if (!added) {
                routeMetrics.markDropped(1L);
                executeRateLimited(
                        "queue_full",
                        () ->
                                logger.warn("{}: Message with mqtt topic '{}' dropped for <mqtt-to-mysql-route> '{}'. " +
                                                "Reason: {}",
                                        "HiveMQ Enterprise Extension for MySQL",
                                        consumerInput.getPublish().getTopic(),
                                        routeId,
                                        "Processing queue is full"));
                async.resume();
            }
        } else {
            //batching is not enabled, so we send the message now
            executeStatement(statementTemplate.getSql(), List.of(message), 0);
        }
    }

    /**
     * Extends the template SQL with one value group per message after the first; for example,
     * three messages with placeholders ",(?,?)" give sql + ",(?,?),(?,?)". Math.max keeps an empty
     * list from passing a negative count to repeat. This is also the retry path when only part of
     * a batch is resent.
     */
    private void sendBatch(final @NotNull List<PendingMessage> messages, final int attempts) {
        final String sql = statementTemplate
                .getSql() + placeholders.repeat(Math.max(0, messages.size() - 1));
        executeStatement(sql, messages, attempts);
    }

    /**
     * Flattens the messages' values in message order so they line up with the placeholders, and
     * records outgoing metrics before the send, so failed sends are counted too. It then routes
     * the pool's result to onSendSuccess or onSendFailure, passing the same attempts count on for
     * the backoff.
     */
    private void executeStatement(final @NotNull String sql, final @NotNull List<PendingMessage> messages, final int attempts) {
        final List<Object> values;
        // A single message reuses its own value list instead of copying it.
        if (messages.size() == 1) {
            values = messages.get(0).values;
        } else {
            values = new ArrayList<>();
            for (final PendingMessage message : messages) {
                values.addAll(message.values);
            }
        }
        if (outgoingMetrics != null) {
            outgoingMetrics.recordOutgoing(sql, values, messages.size());
        }
        // The pool releases the prepared statement after it ran only when the batch holds more
        // messages than the prepared statement cache takes.
        final boolean releaseStatement = messages.size() > batchSettings.getPreparedStatementCacheMaxInsertSize();
        // Both timers start before the send and are stopped exactly once, either in the result
        // handler or in the synchronous catch.
        final Timer.Context sendDuration = routeMetrics.sendTimer().time();
        final Timer.Context processingDuration = routeMetrics.processingTimer().time();
        try {
            final CompletableFuture<QueryResult> resultFuture = connectionPool.sendPreparedStatement(sql, values, releaseStatement);
            resultFuture.handle((queryResult, throwable) -> {
                sendDuration.stop();
                processingDuration.stop();
                if (queryResult != null) {
                    onSendSuccess(queryResult, messages);
                } else {
                    // Failures delivered through a dependent future can arrive wrapped in
                    // CompletionException; unwrapping lets onSendFailure classify the real cause.
                    Throwable actualFailure = throwable;
                    if (actualFailure instanceof CompletionException && actualFailure.getCause() != null) {
                        actualFailure = actualFailure.getCause();
                    }
                    onSendFailure(actualFailure, sql, messages, attempts);
                }
                return null;
            });
        } catch (RuntimeException synchronousFailure) {
            sendDuration.stop();
            processingDuration.stop();
            onSendFailure(synchronousFailure, sql, messages, attempts);
        }
    }

    /**
     * Counts affected rows as written and the shortfall against the message count as dropped; for
     * example, 5 messages and 3 affected rows mark 3 written and 2 dropped. When more rows are
     * affected than there are messages, nothing is marked dropped. All messages are resumed either
     * way.
     */
    private void onSendSuccess(final @NotNull QueryResult queryResult, final @NotNull List<PendingMessage> messages) {
        final long rowsChanged = queryResult.getRowsAffected();
        if (rowsChanged > 0) {
            routeMetrics.markWritten(rowsChanged);
        }
        final long notChanged = messages.size() - rowsChanged;
        if (notChanged > 0) {
            routeMetrics.markDropped(notChanged);
        }
        // Batch size is reported only for batching routes.
        if (batchAggregator != null) {
            routeMetrics.updateBatchSize(messages.size());
        }
        resumeMessages(messages);
    }

    /**
     * A terminated pool means the route is shutting down, so its messages are cancelled and
     * neither retried nor counted. Other failures are split by isRetryable into retry or drop.
     */
    private void onSendFailure(final @NotNull Throwable throwable, final @NotNull String sql, final @NotNull List<PendingMessage> messages, final int attempts) {
        if (throwable instanceof PoolAlreadyTerminatedException) {
            logger.trace("{}: Message sending cancelled as <mqtt-to-mysql-route> '{}' was already stopped.",
                    "HiveMQ Enterprise Extension for MySQL", routeId);
            cancelConsumption(messages);
            return;
        }
        if (isRetryable(throwable)) {
            handleTransientFailure(sql, messages, throwable, attempts);
        } else {
            dropMessages(messages, throwable);
        }
    }

    /**
     * Treats I/O errors, timeouts, a connection still busy with a query, and database errors whose
     * message contains "Connection is being closed" as transient. Every other failure, including a
     * DatabaseException with a null message, is final.
     */
    private boolean isRetryable(final @NotNull Throwable throwable) {
        if (throwable instanceof IOException) {
            return true;
        }
        if (throwable instanceof TimeoutException) {
            return true;
        }
        if (throwable instanceof ConnectionStillRunningQueryException) {
            return true;
        }
        if (throwable instanceof DatabaseException && throwable.getMessage() != null) {
            return throwable.getMessage().contains("Connection is being closed");
        }
        return false;
    }

    /**
     * QoS 0 messages are dropped on the first transient failure and resumed. QoS 1 and 2 messages
     * are rescheduled after retryBackoff's delay for the current attempt count. Retrying goes on
     * while failures stay transient and the route is not stopped.
     */
    private void handleTransientFailure(
            final @NotNull String sql,
            final @NotNull List<PendingMessage> messages,
            final @NotNull Throwable throwable,
            final int attempts) {
        final List<PendingMessage> dropped = new ArrayList<>();
        final List<PendingMessage> retried = new ArrayList<>();
        for (final PendingMessage message : messages) {
            if (message.qos == Qos.AT_MOST_ONCE) {
                dropped.add(message);
            } else {
                retried.add(message);
            }
        }
        if (!dropped.isEmpty()) {
            routeMetrics.markDropped(dropped.size());
            executeRateLimited(
                    throwable.getMessage(),
                    () ->
                            logger.warn("{}: {} QoS=0 message(s) dropped for <mqtt-to-mysql-route> '{}' " +
                                            "after the first unsuccessful forwarding attempt. Reason: {}.",
                                    "HiveMQ Enterprise Extension for MySQL",
                                    dropped.size(),
                                    routeId,
                                    throwable.getMessage(),
                                    throwable));
            resumeMessages(dropped);
        }
        if (!retried.isEmpty()) {
            // A stop that happened during the failed send cancels the retryable messages instead
            // of scheduling them.
            if (stopped) {
                logger.trace("{}: Message resending cancelled as <mqtt-to-mysql-route> '{}' was already stopped.",
                        "HiveMQ Enterprise Extension for MySQL", routeId);
                cancelConsumption(retried);
                return;
            }
            routeMetrics.markRetried(retried.size());
            executeRateLimited(
                    throwable.getMessage(),
                    () ->
                            logger.warn("{}: {} Message(s) for <mqtt-to-mysql-route> '{}' scheduled for resend, " +
                                            "Reason: {}.",
                                    "HiveMQ Enterprise Extension for MySQL",
                                    retried.size(),
                                    routeId,
                                    throwable.getMessage(),
                                    throwable));
            // attempts counts earlier tries, 0 for the first send; it goes unchanged to the
            // backoff, and the scheduled try runs with attempts + 1.
            final long delay = retryBackoff.delayMillis(attempts);
            retryExecutor.schedule(
                    () -> {
                        final int nextAttempts = attempts + 1;
                        // If nothing was dropped, the original SQL still has the right number of
                        // value groups and is reused. Otherwise sendBatch rebuilds it for the
                        // smaller list; for example, 4 messages with one at QoS 0 resend 3 under a
                        // three-group statement.
                        if (retried.size() == messages.size()) {
                            executeStatement(sql, retried, nextAttempts);
                        } else {
                            sendBatch(retried, nextAttempts);
                        }
                    },
                    delay,
                    TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Final failures count every message as dropped and resume them all.
     */
    private void dropMessages(final @NotNull List<PendingMessage> messages, final @NotNull Throwable throwable) {
        routeMetrics.markDropped(messages.size());
        executeRateLimited(
                throwable.getMessage(),
                () ->
                        logger.warn("{}: {} Message(s) dropped for <mqtt-to-mysql-route> '{}', Reason: {}.",
                                "HiveMQ Enterprise Extension for MySQL",
                                messages.size(),
                                routeId,
                                throwable.getMessage(),
                                throwable));
        resumeMessages(messages);
    }

    /**
     * Log calls with the same route and reason share one rate-limiter key, for example
     * "process_r1_queue_full". When the limiter suppresses them, the callback logs once how often
     * the reason occurred and for how many seconds logging pauses.
     */
    private void executeRateLimited(final @NotNull String message, final @NotNull Runnable runnable) {
        rateLimiter.execute(
                "process_" + routeId + "_" + message,
                runnable,
                (occurrences, duration) ->
                        logger.warn("{}: Stop logging processing errors with the same reason for <mqtt-to-mysql-route> '{}' " +
                                        "for {}s, because it appeared at least {} times.",
                                "HiveMQ Enterprise Extension for MySQL",
                                routeId,
                                duration.toSeconds(),
                                occurrences));
    }

    /**
     * Used where the route has stopped or its pool is terminated, in place of resume.
     */
    private static void cancelConsumption(final @NotNull List<PendingMessage> messages) {
        for (final PendingMessage message : messages) {
            message.output.cancelConsumption();
        }
    }

    private static void resumeMessages(final @NotNull List<PendingMessage> messages) {
        for (final PendingMessage message : messages) {
            message.async.resume();
        }
    }

    /**
     * Ties one consumed message's parameter row to the handles needed to finish it, and to its
     * QoS, which decides whether a transient failure is retried.
     */
    private static final class PendingMessage {
        private final @NotNull Async<?> async;
        private final @NotNull List<Object> values;
        private final @NotNull ConsumerOutput output;
        private final @NotNull Qos qos;

        private PendingMessage(
                final @NotNull Async<?> async,
                final @NotNull List<Object> values,
                final @NotNull ConsumerOutput output,
                final @NotNull Qos qos) {
            this.async = async;
            this.values = values;
            this.output = output;
            this.qos = qos;
        }
    }

}
