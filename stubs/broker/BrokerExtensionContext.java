// Stand-in broker (not a rebuilt one): what it hands an extension at start and stop: its version and the
// extension's folder; it keeps the reason when the extension prevents its own startup.
package broker;

import com.hivemq.extension.sdk.api.parameter.ExtensionInformation;
import com.hivemq.extension.sdk.api.parameter.ExtensionStartInput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStartOutput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStopInput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStopOutput;
import com.hivemq.extension.sdk.api.parameter.ServerInformation;

import java.io.File;

public final class BrokerExtensionContext
        implements ExtensionStartInput, ExtensionStartOutput, ExtensionStopInput, ExtensionStopOutput {

    private final File extensionHomeFolder;
    private final String serverVersion;
    private volatile String preventedReason;

    public BrokerExtensionContext(final File extensionHomeFolder, final String serverVersion) {
        this.extensionHomeFolder = extensionHomeFolder;
        this.serverVersion = serverVersion;
    }

    @Override
    public ServerInformation getServerInformation() {
        return () -> serverVersion;
    }

    @Override
    public ExtensionInformation getExtensionInformation() {
        return () -> extensionHomeFolder;
    }

    @Override
    public void preventExtensionStartup(final String reason) {
        preventedReason = reason;
    }

    /**
     * Null unless the extension prevented its startup.
     */
    public String getPreventedReason() {
        return preventedReason;
    }
}
