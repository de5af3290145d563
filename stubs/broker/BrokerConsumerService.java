// Stand-in broker (not a rebuilt one): its consumer service keeps the registered consumers with their topic
// filters, hands a publish to each consumer whose filters match its topic (MQTT '+' and '#' rules) and tells
// the caller whether each consumer resumed or cancelled it.
package broker;

import com.hivemq.extension.sdk.api.async.Async;
import com.hivemq.extension.sdk.api.packets.publish.PublishPacket;
import com.hivemq.extension.sdk.api.services.consumer.ConsumerService;
import com.hivemq.extension.sdk.api.services.consumer.MessageConsumer;
import com.hivemq.extension.sdk.api.services.consumer.options.ConsumerOptions;
import com.hivemq.extension.sdk.api.services.consumer.parameter.ConsumerOutput;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

public final class BrokerConsumerService implements ConsumerService {

    public enum Outcome {
        RESUMED,
        CANCELLED
    }

    private record Registration(List<String> topicFilters, Supplier<MessageConsumer> consumer) {
    }

    private final Map<String, Registration> consumers = new LinkedHashMap<>();

    @Override
    public synchronized void registerConsumer(
            final String consumerId, final ConsumerOptions options, final Supplier<MessageConsumer> consumer) {
        consumers.put(consumerId, new Registration(options.getTopicFilters(), consumer));
    }

    @Override
    public synchronized CompletableFuture<Void> removeConsumer(final String consumerId) {
        consumers.remove(consumerId);
        return CompletableFuture.completedFuture(null);
    }

    public synchronized Map<String, List<String>> getConsumers() {
        final Map<String, List<String>> topicFilters = new LinkedHashMap<>();
        consumers.forEach((id, registration) -> topicFilters.put(id, registration.topicFilters()));
        return topicFilters;
    }

    public synchronized MessageConsumer getConsumer(final String consumerId) {
        return consumers.get(consumerId).consumer().get();
    }

    /**
     * Completes once every matching consumer has finished with the publish, with its outcome by
     * consumer id; with no matching consumer the map is empty.
     */
    public CompletableFuture<Map<String, Outcome>> deliver(final PublishPacket publish) {
        final Map<String, CompletableFuture<Outcome>> outcomes = new LinkedHashMap<>();
        final Map<String, Registration> registrations;
        synchronized (this) {
            registrations = new LinkedHashMap<>(consumers);
        }
        registrations.forEach((id, registration) -> {
            if (registration.topicFilters().stream().anyMatch(filter -> matches(filter, publish.getTopic()))) {
                outcomes.put(id, consume(registration.consumer().get(), publish));
            }
        });
        return CompletableFuture.allOf(outcomes.values().toArray(CompletableFuture[]::new)).thenApply(done -> {
            final Map<String, Outcome> result = new LinkedHashMap<>();
            outcomes.forEach((id, outcome) -> result.put(id, outcome.join()));
            return result;
        });
    }

    private static CompletableFuture<Outcome> consume(final MessageConsumer consumer, final PublishPacket publish) {
        final CompletableFuture<Outcome> outcome = new CompletableFuture<>();
        final AtomicBoolean async = new AtomicBoolean();
        consumer.consume(() -> publish, new ConsumerOutput() {
            @Override
            public Async<ConsumerOutput> async() {
                async.set(true);
                return () -> outcome.complete(Outcome.RESUMED);
            }

            @Override
            public void cancelConsumption() {
                outcome.complete(Outcome.CANCELLED);
            }
        });
        // A consumer that neither went async nor cancelled has finished with the publish.
        if (!async.get()) {
            outcome.complete(Outcome.RESUMED);
        }
        return outcome;
    }

    /**
     * Unlike the MQTT standard, under which a filter whose first level is '+' or '#' does not
     * match a topic that starts with '$', this stub matches such topics like any other, so the
     * filter "#" here matches "$SYS/x".
     */
    static boolean matches(final String topicFilter, final String topic) {
        final String[] filterLevels = topicFilter.split("/", -1);
        final String[] topicLevels = topic.split("/", -1);
        for (int i = 0; i < filterLevels.length; i++) {
            if (filterLevels[i].equals("#")) {
                return true;
            }
            if (i >= topicLevels.length || !(filterLevels[i].equals("+") || filterLevels[i].equals(topicLevels[i]))) {
                return false;
            }
        }
        return filterLevels.length == topicLevels.length;
    }
}
