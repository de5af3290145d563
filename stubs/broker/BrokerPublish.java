// Stand-in broker (not a rebuilt one): an MQTT publish made from one JSON object (topic, qos, payload and,
// optionally, retain, userProperties, responseTopic, correlationData, payloadFormatIndicator).
package broker;

import com.hivemq.extension.sdk.api.packets.general.Qos;
import com.hivemq.extension.sdk.api.packets.general.UserProperties;
import com.hivemq.extension.sdk.api.packets.general.UserProperty;
import com.hivemq.extension.sdk.api.packets.publish.PayloadFormatIndicator;
import com.hivemq.extension.sdk.api.packets.publish.PublishPacket;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BrokerPublish implements PublishPacket {

    /**
     * One counter serves every publish this stub builds, whereas MQTT numbers packet identifiers
     * separately for each client session, so an id here tells nothing about any one client.
     */
    private static final AtomicInteger PACKET_IDS = new AtomicInteger();

    private record Property(String name, String value) implements UserProperty {
        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getValue() {
            return value;
        }
    }

    private final String topic;
    private final Qos qos;
    private final boolean retain;
    private final int packetId;
    private final long timestamp = System.currentTimeMillis();
    private final byte[] payload;
    private final PayloadFormatIndicator payloadFormatIndicator;
    private final String responseTopic;
    private final byte[] correlationData;
    private final List<UserProperty> userProperties = new ArrayList<>();

    public BrokerPublish(final JSONObject json) {
        topic = json.getString("topic");
        qos = Qos.values()[json.optInt("qos", 0)];
        retain = json.optBoolean("retain", false);
        // QoS 0 publishes carry no packet id.
        packetId = qos == Qos.AT_MOST_ONCE ? 0 : PACKET_IDS.incrementAndGet() % 65535 + 1;
        payload = bytes(json.optString("payload", null));
        final String indicator = json.optString("payloadFormatIndicator", null);
        payloadFormatIndicator = indicator == null ? null : PayloadFormatIndicator.valueOf(indicator);
        responseTopic = json.optString("responseTopic", null);
        correlationData = bytes(json.optString("correlationData", null));
        final JSONArray properties = json.optJSONArray("userProperties", new JSONArray());
        for (int i = 0; i < properties.length(); i++) {
            final JSONObject property = properties.getJSONObject(i);
            userProperties.add(new Property(property.getString("name"), property.getString("value")));
        }
    }

    private static byte[] bytes(final String text) {
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    private static Optional<ByteBuffer> buffer(final byte[] bytes) {
        return Optional.ofNullable(bytes).map(b -> ByteBuffer.wrap(b).asReadOnlyBuffer());
    }

    @Override
    public String getTopic() {
        return topic;
    }

    @Override
    public Qos getQos() {
        return qos;
    }

    @Override
    public boolean getRetain() {
        return retain;
    }

    @Override
    public int getPacketId() {
        return packetId;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public Optional<ByteBuffer> getPayload() {
        return buffer(payload);
    }

    @Override
    public Optional<PayloadFormatIndicator> getPayloadFormatIndicator() {
        return Optional.ofNullable(payloadFormatIndicator);
    }

    @Override
    public Optional<String> getResponseTopic() {
        return Optional.ofNullable(responseTopic);
    }

    @Override
    public Optional<ByteBuffer> getCorrelationData() {
        return buffer(correlationData);
    }

    @Override
    public UserProperties getUserProperties() {
        return () -> List.copyOf(userProperties);
    }
}
