// Stand-in for the broker's extension SDK (not served): the topic filters a consumer takes publishes on.
package com.hivemq.extension.sdk.api.services.consumer.options;

import java.util.List;

public interface ConsumerOptions {

    List<String> getTopicFilters();
}
