/*
 * Holds the TLS file locations for a MySQL connection and whether hostname verification is on.
 * Each file may be null when it is not configured.
 */
package hmy.tls;

import java.io.File;

import org.jetbrains.annotations.Nullable;

public class TlsConfig {

    /**
     * The transformer resolves relative paths against the extension directory and records an error
     * when a file is missing. A successful configuration therefore only carries files that existed
     * when they were checked.
     */
    private final @Nullable File rootCertFile;
    private final @Nullable File clientCertFile;
    private final @Nullable File clientPrivateKeyFile;
    private final boolean verifyHostname;

    public TlsConfig(
            final @Nullable File rootCertFile,
            final @Nullable File clientCertFile,
            final @Nullable File clientPrivateKeyFile,
            final boolean verifyHostname) {

        this.rootCertFile = rootCertFile;
        this.clientCertFile = clientCertFile;
        this.clientPrivateKeyFile = clientPrivateKeyFile;
        this.verifyHostname = verifyHostname;
    }

    public @Nullable File getRootCertFile() {
        return rootCertFile;
    }

    public @Nullable File getClientCertFile() {
        return clientCertFile;
    }

    public @Nullable File getClientPrivateKeyFile() {
        return clientPrivateKeyFile;
    }

    public boolean isVerifyHostname() {
        return verifyHostname;
    }
}
