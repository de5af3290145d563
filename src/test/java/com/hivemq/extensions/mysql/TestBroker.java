/*
 * Drives the MySQL extension in tests. Static helpers build pieces of conf/config.xml as XML
 * strings (internal options, mysql elements, routes and insert processors), and writeConfig writes
 * them under the folder that the context hands the extension. Each instance wires the extension to
 * its own metric registry, consumer service and health service, and to one context that serves as
 * start and stop input and output alike. Publishes given as JSON go through the consumer service
 * to each route whose filter matches. count() and sql() then read back the route meters and the
 * table rows, and close() stops the extension, so instances suit try-with-resources.
 */
package com.hivemq.extensions.mysql;

import com.codahale.metrics.MetricRegistry;
import com.github.jasync.sql.db.ResultSet;
import com.github.jasync.sql.db.mysql.MySQLConnection;
import com.github.jasync.sql.db.mysql.MySQLConnectionBuilder;
import com.github.jasync.sql.db.pool.ConnectionPool;

import broker.BrokerConsumerService;
import broker.BrokerExtensionContext;
import broker.BrokerHealthService;
import broker.BrokerLicenseService;
import broker.BrokerPublish;
import hmy.consumer.MysqlRouteConsumer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Starts the extension through MysqlExtensionMain on a temporary extension folder, with the
 * stand-in broker's services, and reads back what reached MariaDB.
 */
final class TestBroker implements AutoCloseable {

    /**
     * A mysql element with id "db" on port 3306 and an empty TLS fragment, ready to pass as the
     * mysqls argument of writeConfig.
     */
    static final String DB = mysql("db", 3306, "");
    /**
     * Shared by all instances and used only by sql(); it reaches the same server and database that
     * mysql() writes into the configuration.
     */
    private static final ConnectionPool<MySQLConnection> SQL =
            MySQLConnectionBuilder.createConnectionPool("jdbc:mysql://127.0.0.1:3306/test?user=root");

    /**
     * Handed to the extension, so the route meters that count() reads are registered here.
     */
    final MetricRegistry registry = new MetricRegistry();
    final BrokerConsumerService consumers = new BrokerConsumerService();
    final BrokerHealthService health = new BrokerHealthService();
    final BrokerExtensionContext context;
    private final MysqlExtensionMain extension =
            new MysqlExtensionMain(registry, consumers, new BrokerLicenseService(), health);

    TestBroker(final Path folder, final String version) {
        context = new BrokerExtensionContext(folder.toFile(), version);
    }

    /**
     * Overwrites any earlier conf/config.xml; internal may be "" or the output of options(), and
     * mysqls and routes are concatenated element strings.
     */
    static void writeConfig(final Path folder, final String internal, final String mysqls, final String routes)
            throws IOException {
        Files.createDirectories(folder.resolve("conf"));
        Files.writeString(folder.resolve("conf/config.xml"), "<hivemq-mysql-extension>" + internal
                + "<mysqls>" + mysqls + "</mysqls><mqtt-to-mysql-routes>" + routes
                + "</mqtt-to-mysql-routes></hivemq-mysql-extension>");
    }

    /**
     * Takes key and value pairs, so an odd count throws ArrayIndexOutOfBoundsException on the last
     * key; options("k", "1") gives
     * <internal><option><key>k</key><value>1</value></option></internal>.
     */
    static String options(final String... keysAndValues) {
        final StringBuilder xml = new StringBuilder("<internal>");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            xml.append("<option><key>").append(keysAndValues[i]).append("</key><value>")
                    .append(keysAndValues[i + 1]).append("</value></option>");
        }
        return xml.append("</internal>").toString();
    }

    static String mysql(final String id, final int port, final String tls) {
        return "<mysql><id>" + id + "</id><host>127.0.0.1</host><port>" + port
                + "</port><database>test</database><username>root</username><password></password>" + tls + "</mysql>";
    }

    /**
     * Writes exactly one topic filter; processor is an XML fragment such as the output of
     * insert().
     */
    static String route(final String id, final String mysqlId, final String filter, final String processor) {
        return "<mqtt-to-mysql-route><id>" + id + "</id><mysql-id>" + mysqlId
                + "</mysql-id><mqtt-topic-filters><mqtt-topic-filter>" + filter
                + "</mqtt-topic-filter></mqtt-topic-filters><processor>" + processor + "</processor></mqtt-to-mysql-route>";
    }

    /**
     * Columns come in name and value pairs, and batching is written as the text true or false.
     */
    static String insert(final String table, final boolean batching, final String... namesAndValues) {
        final StringBuilder xml = new StringBuilder("<insert-statement><table>" + table + "</table><columns>");
        for (int i = 0; i < namesAndValues.length; i += 2) {
            xml.append("<column><name>").append(namesAndValues[i]).append("</name><value>")
                    .append(namesAndValues[i + 1]).append("</value></column>");
        }
        return xml.append("</columns><batching>").append(batching).append("</batching></insert-statement>").toString();
    }

    /**
     * Null when the extension started, else the reason it prevented its startup.
     */
    String start() {
        // The reason is read once extensionStart returns, so it only reflects what was set by
        // then.
        extension.extensionStart(context, context);
        return context.getPreventedReason();
    }

    CompletableFuture<Map<String, BrokerConsumerService.Outcome>> send(final String publishJson) {
        return consumers.deliver(new BrokerPublish(new JSONObject(publishJson)));
    }

    Map<String, BrokerConsumerService.Outcome> publish(final String publishJson) throws Exception {
        // Throws TimeoutException if the matching consumers have not all finished within 30
        // seconds.
        return send(publishJson).get(30, TimeUnit.SECONDS);
    }

    ConnectionPool<MySQLConnection> pool(final String routeId) {
        // routeId must be a registered route whose consumer is a MysqlRouteConsumer, or the lookup
        // or the cast fails.
        return ((MysqlRouteConsumer) consumers.getConsumer(routeId)).getConnectionPool();
    }

    long count(final String routeMetric) {
        // MetricRegistry.meter creates a missing meter, so a metric that was never marked reads 0;
        // count("x") reads "com.hivemq.extensions.mysql.mqtt-to-mysql.route.x".
        return registry.meter("com.hivemq.extensions.mysql.mqtt-to-mysql.route." + routeMetric).getCount();
    }

    static ResultSet sql(final String statement) throws Exception {
        return SQL.sendQuery(statement).get(30, TimeUnit.SECONDS).getRows();
    }

    @Override
    public void close() {
        extension.extensionStop(context, context);
    }
}
