// Stand-in broker (not a rebuilt one): its licence service. It always answers the starter edition with no
// feature gates, so every licence limit stays at its default and in force.
package broker;

import com.hivemq.extension.sdk.api.services.admin.LicenseEdition;
import com.hivemq.platform.sdk.api.services.licensing.FeatureGates;
import com.hivemq.platform.sdk.api.services.licensing.PlatformLicenseInformation;
import com.hivemq.platform.sdk.api.services.licensing.PlatformLicenseService;

public final class BrokerLicenseService implements PlatformLicenseService {

    @Override
    public PlatformLicenseInformation getLicenseInformation() {
        return new PlatformLicenseInformation() {
            @Override
            public LicenseEdition getEdition() {
                return LicenseEdition.STARTER;
            }

            @Override
            public FeatureGates getExtensionFeatureGates() {
                return (gateKey, defaultValue) -> defaultValue;
            }
        };
    }
}
