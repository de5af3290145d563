// Stand-in for the broker's extension SDK (not served): hands out the stand-in broker's metric registry.
package com.hivemq.extension.sdk.api.services;

import com.codahale.metrics.MetricRegistry;

public final class Services {

    private static final MetricRegistry METRIC_REGISTRY = new MetricRegistry();

    private Services() {
    }

    public static MetricRegistry metricRegistry() {
        return METRIC_REGISTRY;
    }
}
