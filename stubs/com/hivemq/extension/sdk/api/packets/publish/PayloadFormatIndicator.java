// Stand-in for the broker's extension SDK (not served): the MQTT 5 payload format indicator.
package com.hivemq.extension.sdk.api.packets.publish;

public enum PayloadFormatIndicator {
    UNSPECIFIED,
    UTF_8
}
