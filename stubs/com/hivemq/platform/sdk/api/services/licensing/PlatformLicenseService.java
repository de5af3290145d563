// Stand-in for the broker's platform SDK (not served): tells an extension what the broker's licence allows.
package com.hivemq.platform.sdk.api.services.licensing;

public interface PlatformLicenseService {

    PlatformLicenseInformation getLicenseInformation();
}
