/*
 * Binds an optional <tls> block: an enabled flag, paths to the root certificate, client
 * certificate and client private key, and a hostname-check flag. Only annotated fields are bound;
 * the three paths stay null when omitted, while both flags start true, so a bare <tls/> element
 * leaves both flags true.
 */
package com.hivemq.extensions.mysql.config.entity.tls;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "tls")
@XmlAccessorType(XmlAccessType.NONE)
public class TlsEntity {

    @XmlElement(name = "enabled")
    private @NotNull Boolean enabled = Boolean.TRUE;

    @XmlElement(name = "root-certificate")
    private @Nullable String rootCertPath;

    @XmlElement(name = "client-certificate")
    private @Nullable String clientCertPath;

    @XmlElement(name = "client-private-key")
    private @Nullable String clientPrivateKeyPath;

    /**
     * Stays true unless a <verify-hostname> element supplies another value.
     */
    @XmlElement(name = "verify-hostname")
    private @NotNull Boolean verifyHostname = Boolean.TRUE;

    public @NotNull Boolean isEnabled() {
        return enabled;
    }

    public @Nullable String getRootCertPath() {
        return rootCertPath;
    }

    public @Nullable String getClientCertPath() {
        return clientCertPath;
    }

    public @Nullable String getClientPrivateKeyPath() {
        return clientPrivateKeyPath;
    }

    public @NotNull Boolean verifyHostname() {
        return verifyHostname;
    }
}
