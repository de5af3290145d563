/*
 * A ScheduledThreadPoolExecutor that keeps threadCount core threads and creates each of them
 * through the supplied thread factory.
 */
package hmy.retry;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

import org.jetbrains.annotations.NotNull;

/**
 * The thread pool that runs scheduled resends.
 */
public class RetryScheduledExecutor extends ScheduledThreadPoolExecutor {

    public RetryScheduledExecutor(final int threadCount, final @NotNull ThreadFactory threadFactory) {
        super(threadCount, threadFactory);
    }
}
