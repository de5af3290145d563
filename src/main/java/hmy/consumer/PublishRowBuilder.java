/*
 * Turns one MQTT publish into the ordered list of values for a route's prepared statement.
 * buildRow computes only the fields the template names, keyed by field name, then reads them back
 * in the template's parameter order. Helper methods render optional binary data, the format
 * indicator and user properties as strings, using an empty string when a value is absent.
 */
package hmy.consumer;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.hivemq.extension.sdk.api.packets.general.UserProperty;
import com.hivemq.extension.sdk.api.packets.publish.PayloadFormatIndicator;
import com.hivemq.extension.sdk.api.packets.publish.PublishPacket;

import hmy.route.StatementTemplate;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.jetbrains.annotations.NotNull;
import org.json.JSONWriter;

@Singleton
public class PublishRowBuilder {

    private static final @NotNull Base64.Encoder base64Encoder = Base64.getEncoder();

    @Inject
    public PublishRowBuilder() {
    }

    public @NotNull ImmutableList<Object> buildRow(final @NotNull PublishPacket publish, final @NotNull StatementTemplate statementTemplate) {
        // Fields are looked up in the parameter set, while order and repetition come from
        // getParameters, so a name listed twice is computed once and bound at each place.
        final ImmutableSet<String> userSelectedFields = statementTemplate.getParameterSet();
        final Map<String, Object> values = new HashMap<>();
        if (userSelectedFields.contains("mqtt-qos")) {
            values.put("mqtt-qos", publish.getQos().toString());
        }
        if (userSelectedFields.contains("mqtt-topic")) {
            values.put("mqtt-topic", publish.getTopic());
        }
        if (userSelectedFields.contains("mqtt-payload-utf8")) {
            values.put("mqtt-payload-utf8", decodeUtf8(publish.getPayload()));
        }
        if (userSelectedFields.contains("mqtt-payload-base64")) {
            values.put("mqtt-payload-base64", base64Payload(publish.getPayload()));
        }
        if (userSelectedFields.contains("mqtt-retain")) {
            // Boolean and int values end up boxed as Boolean and Integer, which the outgoing byte
            // count sizes as 1 and 4 bytes.
            values.put("mqtt-retain", publish.getRetain());
        }
        if (userSelectedFields.contains("mqtt-packet-id")) {
            values.put("mqtt-packet-id", publish.getPacketId());
        }
        if (userSelectedFields.contains("mqtt-payload-format-indicator")) {
            values.put("mqtt-payload-format-indicator", formatIndicatorName(publish.getPayloadFormatIndicator()));
        }
        if (userSelectedFields.contains("mqtt-response-topic")) {
            values.put("mqtt-response-topic", publish.getResponseTopic().orElse(""));
        }
        if (userSelectedFields.contains("mqtt-correlation-data-utf8")) {
            values.put("mqtt-correlation-data-utf8", decodeUtf8(publish.getCorrelationData()));
        }
        if (userSelectedFields.contains("mqtt-correlation-data-base64")) {
            values.put("mqtt-correlation-data-base64", base64Payload(publish.getCorrelationData()));
        }
        if (userSelectedFields.contains("timestamp-ms")) {
            values.put("timestamp-ms", publish.getTimestamp());
        }
        if (userSelectedFields.contains("timestamp-iso-8601")) {
            // Kept as an Instant rather than a formatted string; conversion to a column value is
            // left to the driver.
            values.put("timestamp-iso-8601", Instant.ofEpochMilli(publish.getTimestamp()));
        }
        if (userSelectedFields.contains("mqtt-user-properties-json")) {
            values.put("mqtt-user-properties-json", userPropertiesJson(publish.getUserProperties().asList()));
        }
        // Each "mqtt-user-properties$name" field takes the first value of the property called
        // name; for example, "mqtt-user-properties$color" reads property "color", or gives an
        // empty string when it is missing.
        for (final String fieldName : userSelectedFields) {
            if (fieldName.startsWith("mqtt-user-properties$")) {
                final String propertyName = fieldName.substring("mqtt-user-properties$".length());
                values.put(fieldName, publish.getUserProperties().getFirst(propertyName).orElse(""));
            }
        }
        // A parameter with no entry in the map would yield null, which Guava's ImmutableList
        // rejects, so every template parameter must be one of the names handled above.
        return statementTemplate.getParameters()
                .stream()
                .map(values::get)
                .collect(ImmutableList.toImmutableList());
    }

    /**
     * Charset.decode replaces malformed byte sequences instead of failing, and absent data becomes
     * an empty string.
     */
    private @NotNull String decodeUtf8(final @NotNull Optional<ByteBuffer> byteBuffer) {

        return byteBuffer.map(buffer -> StandardCharsets.UTF_8.decode(buffer).toString()).orElse("");
    }

    /**
     * Encodes the bytes to Base64 and reads the encoded ASCII back as a string; for example, the
     * bytes of "hi" give "aGk=".
     */
    private @NotNull String base64Payload(final @NotNull Optional<ByteBuffer> byteBuffer) {

        return byteBuffer.map(base64Encoder::encode).map(buffer -> StandardCharsets.UTF_8.decode(buffer).toString()).orElse("");
    }

    private @NotNull String formatIndicatorName(final @NotNull Optional<PayloadFormatIndicator> payloadFormatIndicator) {
        return payloadFormatIndicator.map(Enum::name).orElse("");
    }

    /**
     * Keeps property order and duplicates, producing for example [{"name":"a","value":"1"}]; an
     * empty list returns "[]" without creating a writer.
     */
    private static @NotNull String userPropertiesJson(final @NotNull List<@NotNull UserProperty> userProperties) {
        if (userProperties.isEmpty()) {
            return "[]";
        }
        final StringBuilder sb = new StringBuilder();
        final JSONWriter writer = new JSONWriter(sb);
        writer.array();
        for (final UserProperty userProperty : userProperties) {
            writer.object();
            writer.key("name").value(userProperty.getName());
            writer.key("value").value(userProperty.getValue());
            writer.endObject();
        }
        writer.endArray();
        return sb.toString();
    }

}
