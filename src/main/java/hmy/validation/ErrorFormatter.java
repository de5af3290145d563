/*
 * Joins error messages into one text block headed "of the following errors:", with one
 * tab-indented "- " line per error. For example, ["a","b"] gives "of the following errors:\n\t-
 * a\n\t- b\n".
 */
package hmy.validation;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class ErrorFormatter {

    public static @NotNull String formatErrors(final @NotNull List<String> errors) {
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("of the following errors:\n");
        for (final String error : errors) {
            stringBuilder.append("\t- ").append(error).append("\n");
        }
        return stringBuilder.toString();
    }
}
