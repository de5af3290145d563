// Stand-in for the broker's extension SDK (not served): what the broker tells an extension at start.
package com.hivemq.extension.sdk.api.parameter;

public interface ExtensionStartInput {

    ServerInformation getServerInformation();

    ExtensionInformation getExtensionInformation();
}
