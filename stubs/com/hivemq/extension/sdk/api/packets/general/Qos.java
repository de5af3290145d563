// Stand-in for the broker's extension SDK (not served): the MQTT quality of service levels.
package com.hivemq.extension.sdk.api.packets.general;

public enum Qos {
    AT_MOST_ONCE,
    AT_LEAST_ONCE,
    EXACTLY_ONCE
}
