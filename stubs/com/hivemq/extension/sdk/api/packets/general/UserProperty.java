// Stand-in for the broker's extension SDK (not served): one MQTT user property.
package com.hivemq.extension.sdk.api.packets.general;

public interface UserProperty {

    String getName();

    String getValue();
}
