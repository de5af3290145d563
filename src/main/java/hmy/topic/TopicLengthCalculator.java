package hmy.topic;

import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

/**
 * The length of a topic filter as MQTT counts it: its UTF-8 bytes. Example: "ä/b" has 4.
 */
public final class TopicLengthCalculator {

    private TopicLengthCalculator() {
    }

    public static int calculateLength(final @NotNull String topicFilter) {
        return topicFilter.getBytes(StandardCharsets.UTF_8).length;
    }
}
