// Stand-in for the broker's extension SDK (not served): handed to an extension at stop.
package com.hivemq.extension.sdk.api.parameter;

public interface ExtensionStopInput {
}
