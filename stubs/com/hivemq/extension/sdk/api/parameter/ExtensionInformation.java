// Stand-in for the broker's extension SDK (not served): where the extension lives.
package com.hivemq.extension.sdk.api.parameter;

import java.io.File;

public interface ExtensionInformation {

    File getExtensionHomeFolder();
}
