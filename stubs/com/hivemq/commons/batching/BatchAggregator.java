// Working replacement for the broker maker's commons library (not served): a queue bounded by queueCapacity
// whose own thread hands the consumer a list once thresholdElements are queued or thresholdDuration has passed
// since the oldest queued one; stop() hands on what is queued, then ends the thread.
package com.hivemq.commons.batching;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BatchAggregator<T> {

    private static final Logger log = LoggerFactory.getLogger(BatchAggregator.class);

    private record Queued<T>(T element, long queuedAt) {
    }

    private final Builder<T> settings;
    private final BlockingQueue<Queued<T>> queue;
    private final Thread thread;
    private volatile boolean stopped;

    private BatchAggregator(final Builder<T> settings) {
        this.settings = settings;
        queue = new ArrayBlockingQueue<>(settings.queueCapacity);
        thread = new Thread(this::run, settings.threadName);
        thread.setDaemon(true);
        thread.start();
    }

    public static <T> Builder<T> builder(final Class<T> type) {
        return new Builder<>();
    }

    /**
     * False when the queue is full or the aggregator is stopped.
     */
    public boolean add(final T element) {
        if (stopped || !queue.offer(new Queued<>(element, System.nanoTime()))) {
            return false;
        }
        LockSupport.unpark(thread);
        return true;
    }

    public void stop() {
        stopped = true;
        LockSupport.unpark(thread);
        try {
            thread.join();
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Elements stay in the queue, and count against its capacity, until they are handed on.
     */
    private void run() {
        final long thresholdNanos = settings.thresholdDuration.toNanos();
        while (true) {
            final Queued<T> oldest = queue.peek();
            if (oldest == null) {
                if (stopped) {
                    return;
                }
                LockSupport.park(this);
                continue;
            }
            final long left = oldest.queuedAt() + thresholdNanos - System.nanoTime();
            if (stopped || left <= 0 || queue.size() >= settings.thresholdElements) {
                final List<Queued<T>> batch = new ArrayList<>();
                queue.drainTo(batch, settings.thresholdElements);
                hand(batch.stream().map(Queued::element).toList());
            } else {
                LockSupport.parkNanos(this, left);
            }
        }
    }

    private void hand(final List<T> batch) {
        try {
            settings.consumer.accept(batch);
        } catch (final RuntimeException e) {
            log.error("{}: Batch of {} elements could not be handed on", settings.name, batch.size(), e);
        }
    }

    public static final class Builder<T> {

        private String name;
        private Consumer<List<T>> consumer;
        private int queueCapacity;
        private int thresholdElements;
        private Duration thresholdDuration;
        private String threadName;

        public Builder<T> name(final String name) {
            this.name = name;
            return this;
        }

        public Builder<T> consumer(final Consumer<List<T>> consumer) {
            this.consumer = consumer;
            return this;
        }

        public Builder<T> queueCapacity(final int queueCapacity) {
            this.queueCapacity = queueCapacity;
            return this;
        }

        public Builder<T> thresholdElements(final int thresholdElements) {
            this.thresholdElements = thresholdElements;
            return this;
        }

        public Builder<T> thresholdDuration(final Duration thresholdDuration) {
            this.thresholdDuration = thresholdDuration;
            return this;
        }

        public Builder<T> threadName(final String threadName) {
            this.threadName = threadName;
            return this;
        }

        public BatchAggregator<T> build() {
            return new BatchAggregator<>(this);
        }
    }
}
