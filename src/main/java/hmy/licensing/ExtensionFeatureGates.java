/*
 * Maps each license-controlled feature to a key in the platform license's extension feature gates
 * and reads its numeric value, falling back to the constant's default when the license holds no
 * entry for that key.
 */
package hmy.licensing;

import com.hivemq.platform.sdk.api.services.licensing.PlatformLicenseInformation;

import org.jetbrains.annotations.NotNull;

public final class ExtensionFeatureGates {

    public enum FeatureGate {
        /**
         * The only gate; its default of 1 applies when the license lacks the key.
         */
        MQTT_TO_MYSQL_ROUTES("87b9942987a14a0f311e41e6bfdfa07e", 1L);

        @NotNull private final String gateKey;
        private final long defaultValue;

        private FeatureGate(final @NotNull String gateKey, final long defaultValue) {
            this.gateKey = gateKey;
            this.defaultValue = defaultValue;
        }

        public long resolveValue(final @NotNull PlatformLicenseInformation licenseInfo) {
            return licenseInfo.getExtensionFeatureGates().getLongOrDefault(this.gateKey, this.defaultValue);
        }
    }
}
