// Stand-in for the broker's extension SDK (not served): where consumers of publishes are registered.
package com.hivemq.extension.sdk.api.services.consumer;

import com.hivemq.extension.sdk.api.services.consumer.options.ConsumerOptions;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

public interface ConsumerService {

    void registerConsumer(String consumerId, ConsumerOptions options, Supplier<MessageConsumer> consumerSupplier);

    CompletableFuture<Void> removeConsumer(String consumerId);
}
