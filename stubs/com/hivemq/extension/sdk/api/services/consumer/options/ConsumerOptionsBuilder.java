// Stand-in for the broker's extension SDK (not served): builds the options of a consumer.
package com.hivemq.extension.sdk.api.services.consumer.options;

import java.util.List;

public final class ConsumerOptionsBuilder {

    private List<String> topicFilters = List.of();

    public ConsumerOptionsBuilder topicFilters(final String... topicFilters) {
        this.topicFilters = List.of(topicFilters);
        return this;
    }

    public ConsumerOptions build() {
        final List<String> filters = topicFilters;
        return () -> filters;
    }
}
