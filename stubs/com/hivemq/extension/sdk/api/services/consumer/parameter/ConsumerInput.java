// Stand-in for the broker's extension SDK (not served): the publish handed to a consumer.
package com.hivemq.extension.sdk.api.services.consumer.parameter;

import com.hivemq.extension.sdk.api.packets.publish.PublishPacket;

public interface ConsumerInput {

    PublishPacket getPublish();
}
