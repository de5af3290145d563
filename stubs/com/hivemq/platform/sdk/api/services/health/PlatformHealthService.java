// Stand-in for the broker's platform SDK (not served): takes the callbacks that make the broker's health report.
package com.hivemq.platform.sdk.api.services.health;

import com.hivemq.platform.sdk.api.services.health.api.HealthComponent;

import java.util.Map;
import java.util.function.Supplier;

public interface PlatformHealthService {

    void registerHealthCallback(Supplier<Map<String, HealthComponent>> callback);
}
