// Stand-in for the broker's extension SDK (not served): lets an extension refuse to start.
package com.hivemq.extension.sdk.api.parameter;

public interface ExtensionStartOutput {

    void preventExtensionStartup(String reason);
}
