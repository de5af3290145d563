package hmy.version;

import com.hivemq.extension.sdk.api.parameter.ExtensionStartInput;

import org.jetbrains.annotations.NotNull;

/**
 * A server version as major, minor and patch. A suffix such as "-SNAPSHOT" is not compared.
 */
public class ServerVersion {

    private final int major;
    private final int minor;
    private final int patch;

    public ServerVersion(final int major, final int minor, final int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    /**
     * Example: "4.10.2-SNAPSHOT" gives 4.10.2. A version that does not start with three numbers
     * throws.
     */
    public static @NotNull ServerVersion of(final @NotNull ExtensionStartInput input) {
        final String version = input.getServerInformation().getVersion();
        final String[] parts = version.split("-", 2)[0].split("\\.");
        if (parts.length < 3) {
            throw new IllegalArgumentException("Unknown HiveMQ version '" + version + "'.");
        }
        return new ServerVersion(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
    }

    public boolean isAtLeast(final @NotNull ServerVersion other) {
        if (major != other.major) {
            return major > other.major;
        }
        if (minor != other.minor) {
            return minor > other.minor;
        }
        return patch >= other.patch;
    }
}
