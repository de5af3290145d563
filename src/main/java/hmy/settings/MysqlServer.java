/*
 * Connection settings for one configured MySQL server: host, port, database, credentials and an
 * optional TLS setup, stored as given.
 */
package hmy.settings;

import hmy.tls.TlsConfig;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

@Unmodifiable
public class MysqlServer {

    private final @NotNull String name;
    private final @NotNull String host;
    private final int port;
    private final @NotNull String database;
    private final @NotNull String username;
    private final @NotNull String password;
    /**
     * Null when TLS is absent or disabled in the configuration. Otherwise, the transformer has
     * already resolved its file paths against the extension directory.
     */
    private final @Nullable TlsConfig tlsConfig;

    public MysqlServer(
            final @NotNull String name,
            final @NotNull String host,
            final int port,
            final @NotNull String database,
            final @NotNull String username,
            final @NotNull String password,
            final @Nullable TlsConfig tlsConfig) {

        this.name = name;
        this.host = host;
        this.port = port;
        this.database = database;
        this.username = username;
        this.password = password;
        this.tlsConfig = tlsConfig;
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

    public @Nullable TlsConfig getTlsConfig() {
        return tlsConfig;
    }
}
