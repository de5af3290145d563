/*
 * Holds the lowest HiveMQ server version, 4.9.0, that extension startup accepts.
 */
package com.hivemq.extensions.mysql;

import hmy.version.ServerVersion;

import org.jetbrains.annotations.NotNull;

public final class MinimumVersionConstants {

    public static final @NotNull ServerVersion MINIMUM_SUPPORTED_VERSION = new ServerVersion(4, 9, 0);

}
