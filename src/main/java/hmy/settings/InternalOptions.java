/*
 * Typed lookup over a string-to-string map of internal options. Each getter parses the raw value
 * and falls back to the caller's default when the key is missing or the text does not parse; the
 * parse failure is logged at debug level.
 */
package hmy.settings;

import com.google.common.collect.ImmutableMap;

import java.time.Duration;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class InternalOptions {

    private static final @NotNull Logger logger = LoggerFactory.getLogger(InternalOptions.class);

    private final @NotNull ImmutableMap<String, String> options;

    public InternalOptions(final @NotNull ImmutableMap<String, String> options) {
        this.options = options;
    }

    public int getInt(final @NotNull String key, final int def) {
        return lookup(key, Integer::parseInt, def);
    }

    public long getLong(final @NotNull String key, final long def) {
        return lookup(key, Long::parseLong, def);
    }

    // durations are configured in milliseconds
    public @NotNull Duration getDuration(final @NotNull String key, final @NotNull Duration def) {
        // For example, "250" gives Duration.ofMillis(250), while "1s" fails parseLong and returns
        // def.
        return lookup(key, s -> Duration.ofMillis(Long.parseLong(s)), def);
    }

    /**
     * Any exception from the parser, such as NumberFormatException for "abc", is caught and def is
     * returned. The public getters pass boxed primitives or non-null durations as def, so they
     * never receive null.
     */
    private <T> @Nullable T lookup(final @NotNull String key, final @NotNull Function<String, T> parser, final @Nullable T def) {
        final String s = options.get(key);
        if (s == null) {
            return def;
        }
        try {
            return parser.apply(s);
        } catch (final Exception e) {
            logger.debug("{}: Illegal format for internal configuration {} using default value {}", "HiveMQ Enterprise Extension for MySQL", key, def, e);
            return def;
        }
    }
}
