// Stand-in for the broker's extension SDK (not served): builds consumer options.
package com.hivemq.extension.sdk.api.services.builders;

import com.hivemq.extension.sdk.api.services.consumer.options.ConsumerOptionsBuilder;

public final class EnterpriseBuilders {

    private EnterpriseBuilders() {
    }

    public static ConsumerOptionsBuilder consumerOptions() {
        return new ConsumerOptionsBuilder();
    }
}
