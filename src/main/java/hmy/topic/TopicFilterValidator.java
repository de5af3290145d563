package hmy.topic;

import org.jetbrains.annotations.NotNull;

/**
 * The MQTT rules for a topic filter: not empty, no null character, '+' only as a whole level and
 * '#' only as the whole last level. Example: "a/+/c" and "a/#" are valid, "a/b+" and "a/#/c" are
 * not.
 */
public final class TopicFilterValidator {

    private TopicFilterValidator() {
    }

    public static boolean isValid(final @NotNull String topicFilter) {
        if (topicFilter.isEmpty() || topicFilter.indexOf('\u0000') >= 0) {
            return false;
        }
        final String[] levels = topicFilter.split("/", -1);
        for (int i = 0; i < levels.length; i++) {
            final String level = levels[i];
            if (level.contains("#") && (!level.equals("#") || i != levels.length - 1)) {
                return false;
            }
            if (level.contains("+") && !level.equals("+")) {
                return false;
            }
        }
        return true;
    }
}
