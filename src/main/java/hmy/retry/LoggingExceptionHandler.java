/*
 * Logs each throwable a thread ends with at error level, naming the extension and the thread.
 * slf4j takes the trailing throwable, which is beyond the two placeholders, as the exception and
 * prints its stack trace.
 */
package hmy.retry;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs what a retry thread throws and does not catch.
 */
public class LoggingExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final @NotNull Logger logger = LoggerFactory.getLogger(LoggingExceptionHandler.class);

    @Override
    public void uncaughtException(final @NotNull Thread thread, final @NotNull Throwable throwable) {
        logger.error("{}: Uncaught exception in thread '{}'", "HiveMQ Enterprise Extension for MySQL", thread.getName(), throwable);
    }
}
