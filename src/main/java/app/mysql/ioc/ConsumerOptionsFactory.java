/*
 * Builds consumer options whose topic filters are exactly the given topics; the component receives
 * an instance of this class from its builder rather than creating one.
 */
package app.mysql.ioc;

import com.hivemq.extension.sdk.api.services.builders.EnterpriseBuilders;
import com.hivemq.extension.sdk.api.services.consumer.options.ConsumerOptions;

import org.jetbrains.annotations.NotNull;

public class ConsumerOptionsFactory {

    @NotNull
    public ConsumerOptions forTopics(@NotNull final String... topics) {
        return EnterpriseBuilders.consumerOptions().topicFilters(topics).build();
    }
}
