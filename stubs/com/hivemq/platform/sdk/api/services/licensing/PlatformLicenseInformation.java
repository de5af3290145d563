// Stand-in for the broker's platform SDK (not served): the edition and feature gates of the broker's licence.
package com.hivemq.platform.sdk.api.services.licensing;

import com.hivemq.extension.sdk.api.services.admin.LicenseEdition;

public interface PlatformLicenseInformation {

    LicenseEdition getEdition();

    FeatureGates getExtensionFeatureGates();
}
