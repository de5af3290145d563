/*
 * Value object for one enabled route: messages on the listed topic filters are written through the
 * statement template to the given MySQL server. The configuration transformer builds it, copies
 * the topic filters into an immutable list, and sets batching only for insert-statement routes.
 */
package hmy.route;

import hmy.settings.MysqlServer;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Unmodifiable;

@Unmodifiable
public class MqttToMysqlRoute {

    private final @NotNull String routeId;
    private final @NotNull MysqlServer mysqlServer;
    private final @NotNull List<String> topicFilters;
    private final @NotNull StatementTemplate statementTemplate;
    /**
     * True only when an insert statement has batching configured; routes that use a statement
     * template file always get false.
     */
    private final boolean batching;

    public MqttToMysqlRoute(
            final @NotNull String routeId,
            final @NotNull MysqlServer mysqlServer,
            final @NotNull List<String> topicFilters,
            final @NotNull StatementTemplate statementTemplate,
            final boolean batching) {

        this.routeId = routeId;
        this.mysqlServer = mysqlServer;
        this.topicFilters = topicFilters;
        this.statementTemplate = statementTemplate;
        this.batching = batching;
    }

    public @NotNull String getRouteId() {
        return routeId;
    }

    public @NotNull MysqlServer getMysqlServer() {
        return mysqlServer;
    }

    public @NotNull List<String> getTopicFilters() {
        return topicFilters;
    }

    public @NotNull StatementTemplate getStatementTemplate() {
        return statementTemplate;
    }

    public boolean isBatching() {
        return batching;
    }
}
