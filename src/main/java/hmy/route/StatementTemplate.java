/*
 * Holds SQL with positional '?' placeholders and the replacement variable names bound to them in
 * order. It also holds the shared pattern and the set of known variable names that the transformer
 * uses to parse template files.
 */
package hmy.route;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Unmodifiable;

@Unmodifiable
public class StatementTemplate {

    /**
     * The lazy group captures up to the first '}', so "${mqtt-topic},${mqtt-qos}" yields two
     * matches, mqtt-topic and mqtt-qos, rather than one match spanning both.
     */
    public static final @NotNull Pattern VARIABLE_PATTERN = Pattern.compile("\\$\\{(.*?)}");

    public static final @NotNull Set<String> VALID_REPLACEMENTS = ImmutableSet.of(
            "mqtt-qos",
            "mqtt-topic",
            "mqtt-payload-utf8",
            "mqtt-payload-base64",
            "mqtt-retain",
            "mqtt-packet-id",
            "mqtt-payload-format-indicator",
            "mqtt-response-topic",
            "mqtt-correlation-data-utf8",
            "mqtt-correlation-data-base64",
            "mqtt-user-properties-json",
            "timestamp-ms",
            "timestamp-iso-8601"
    );

    private final @NotNull String sql;
    /**
     * The i-th entry supplies the value for the i-th '?' in sql, so a variable used twice appears
     * twice.
     */
    private final @NotNull ImmutableList<String> parameters;
    /**
     * The same names without repeats, kept in the order they were first seen.
     */
    private final @NotNull ImmutableSet<String> parameterSet;

    public StatementTemplate(final @NotNull String sql, final @NotNull ImmutableList<String> orderedParameters) {
        this.sql = sql;
        this.parameters = orderedParameters;
        this.parameterSet = ImmutableSet.copyOf(orderedParameters);
    }

    public @NotNull String getSql() {
        return sql;
    }

    public @NotNull ImmutableList<String> getParameters() {
        return parameters;
    }

    public @NotNull ImmutableSet<String> getParameterSet() {
        return parameterSet;
    }
}
