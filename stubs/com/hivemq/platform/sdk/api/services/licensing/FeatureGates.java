// Stand-in for the broker's platform SDK (not served): the limits a licence sets, by gate key.
package com.hivemq.platform.sdk.api.services.licensing;

public interface FeatureGates {

    long getLongOrDefault(String gateKey, long defaultValue);
}
