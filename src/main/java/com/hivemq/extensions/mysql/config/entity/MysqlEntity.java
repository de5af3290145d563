/*
 * Holds the settings of one <mysql> connection entry: an id, host, port, database name,
 * credentials and an optional nested TLS block. Field access binds every field, the empty
 * propOrder leaves the order of child elements open, and strings are trimmed by this package's
 * adapter before the getters return them.
 */
package com.hivemq.extensions.mysql.config.entity;

import com.hivemq.extensions.mysql.config.entity.tls.TlsEntity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "mysql")
@XmlType(propOrder = {})
@XmlAccessorType(XmlAccessType.FIELD)
public class MysqlEntity {

    @XmlElement(name = "id", required = true)
    private @NotNull String id;

    @XmlElement(name = "host", required = true)
    private @NotNull String host;

    // A primitive int, so a document without a <port> element leaves 0 here rather than null.
    @XmlElement(name = "port", required = true)
    private int port;

    @XmlElement(name = "database", required = true)
    private @NotNull String database;

    @XmlElement(name = "username", required = true)
    private @NotNull String username;

    @XmlElement(name = "password", required = true)
    private @NotNull String password;

    // Binds through the root element name of TlsEntity, so it reads a <tls> child; it stays null
    // when that element is missing.
    @XmlElementRef
    private @Nullable TlsEntity tlsEntity;

    public @NotNull String getId() {
        return id;
    }

    public @NotNull String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public @NotNull String getDatabase() {
        return database;
    }

    public @NotNull String getUsername() {
        return username;
    }

    public @NotNull String getPassword() {
        return password;
    }

    public @Nullable TlsEntity getTlsEntity() {
        return tlsEntity;
    }
}
