// Stand-in for the broker's extension SDK (not served): hands out the stand-in broker's consumer service.
package com.hivemq.extension.sdk.api.services;

import com.hivemq.extension.sdk.api.services.consumer.ConsumerService;

import broker.BrokerConsumerService;

public final class EnterpriseServices {

    private static final ConsumerService CONSUMER_SERVICE = new BrokerConsumerService();

    private EnterpriseServices() {
    }

    public static ConsumerService consumerService() {
        return CONSUMER_SERVICE;
    }
}
