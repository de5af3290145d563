// Stand-in for the broker's extension SDK (not served): an MQTT publish as the broker hands it on.
package com.hivemq.extension.sdk.api.packets.publish;

import com.hivemq.extension.sdk.api.packets.general.Qos;
import com.hivemq.extension.sdk.api.packets.general.UserProperties;

import java.nio.ByteBuffer;
import java.util.Optional;

public interface PublishPacket {

    String getTopic();

    Qos getQos();

    boolean getRetain();

    int getPacketId();

    long getTimestamp();

    Optional<ByteBuffer> getPayload();

    Optional<PayloadFormatIndicator> getPayloadFormatIndicator();

    Optional<String> getResponseTopic();

    Optional<ByteBuffer> getCorrelationData();

    UserProperties getUserProperties();
}
