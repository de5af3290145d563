// Stand-in for the broker's extension SDK (not served): how a consumer finishes with a publish.
package com.hivemq.extension.sdk.api.services.consumer.parameter;

import com.hivemq.extension.sdk.api.async.Async;

public interface ConsumerOutput {

    Async<ConsumerOutput> async();

    void cancelConsumption();
}
