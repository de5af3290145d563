// Stand-in for the broker's platform SDK (not served): hands out the stand-in broker's licence and health services.
package com.hivemq.platform.sdk.api.services;

import com.hivemq.platform.sdk.api.services.health.PlatformHealthService;
import com.hivemq.platform.sdk.api.services.licensing.PlatformLicenseService;

import broker.BrokerHealthService;
import broker.BrokerLicenseService;

public final class PlatformServices {

    private static final PlatformLicenseService LICENSE_SERVICE = new BrokerLicenseService();
    private static final PlatformHealthService HEALTH_SERVICE = new BrokerHealthService();

    private PlatformServices() {
    }

    public static PlatformLicenseService platformLicenseService() {
        return LICENSE_SERVICE;
    }

    public static PlatformHealthService platformHealthService() {
        return HEALTH_SERVICE;
    }
}
