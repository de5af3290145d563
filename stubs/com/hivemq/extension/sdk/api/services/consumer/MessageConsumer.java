// Stand-in for the broker's extension SDK (not served): takes the publishes of its topic filters.
package com.hivemq.extension.sdk.api.services.consumer;

import com.hivemq.extension.sdk.api.services.consumer.parameter.ConsumerInput;
import com.hivemq.extension.sdk.api.services.consumer.parameter.ConsumerOutput;

public interface MessageConsumer {

    void consume(ConsumerInput consumerInput, ConsumerOutput consumerOutput);
}
