// Stand-in for the broker's platform SDK (not served): builds health components.
package com.hivemq.platform.sdk.api.services.builders;

import com.hivemq.platform.sdk.api.services.health.api.HealthComponent;

public final class PlatformBuilders {

    private PlatformBuilders() {
    }

    public static HealthComponent.Builder healthComponent() {
        return new HealthComponent.Builder();
    }
}
