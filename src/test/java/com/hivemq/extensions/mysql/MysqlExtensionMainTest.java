/*
 * Tests how the extension starts and stops through TestBroker, which writes a config into a
 * temporary folder and starts the extension for a given server version. start returns null on
 * success or a reason string on refusal. The tests check which routes become consumers and what
 * the health report says. They also check that old versions are refused, that every configuration
 * error is named, and that closing writes queued rows, disconnects the pool and removes all
 * metrics.
 */
package com.hivemq.extensions.mysql;

import static com.hivemq.extensions.mysql.TestBroker.DB;
import static com.hivemq.extensions.mysql.TestBroker.insert;
import static com.hivemq.extensions.mysql.TestBroker.mysql;
import static com.hivemq.extensions.mysql.TestBroker.options;
import static com.hivemq.extensions.mysql.TestBroker.route;
import static com.hivemq.extensions.mysql.TestBroker.sql;
import static com.hivemq.extensions.mysql.TestBroker.writeConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.jasync.sql.db.mysql.MySQLConnection;
import com.github.jasync.sql.db.pool.ConnectionPool;
import com.hivemq.platform.sdk.api.services.health.api.HealthComponent;
import com.hivemq.platform.sdk.api.services.health.api.HealthStatus;

import broker.BrokerConsumerService.Outcome;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MysqlExtensionMainTest {

    @TempDir
    Path folder;

    @Test
    void start_registersOneConsumerPerEnabledRoute_andReportsHealth() throws Exception {
        // The filter string closes one <mqtt-topic-filter> element and opens another, so r1 gets
        // two filters. The second route is switched off by inserting <enabled>false</enabled>
        // right after its id.
        writeConfig(folder, "", DB, route("r1", "db", "a/+/c</mqtt-topic-filter><mqtt-topic-filter>b/#", insert("t", true, "c", "mqtt-topic"))
                + route("off", "db", "x", insert("t", true, "c", "mqtt-topic")).replace("</id>", "</id><enabled>false</enabled>"));
        try (TestBroker broker = new TestBroker(folder, "4.9.0")) {
            assertNull(broker.start());
            // Only r1 appears, with both filters in order, because the disabled route registers no
            // consumer.
            assertEquals(Map.of("r1", List.of("a/+/c", "b/#")), broker.consumers.getConsumers());
            final HealthComponent health = broker.health.report().get("configuration");
            assertEquals(HealthStatus.UP, health.getStatus());
            // The count is 1 although two routes are configured, so only enabled routes are
            // counted.
            assertEquals(1, health.getDetails().get("mqtt-to-mysql-routes-count"));
        }
    }

    /**
     * No config is written here, so any version that passes the check fails later on the missing
     * file.
     */
    @Test
    void start_refusesServersBelow490_beforeReadingTheConfiguration() {
        // The folder has no config: a version that passes fails on the missing file instead.
        for (final String version : List.of("4.8.9", "3.10.0", "4.8.0-SNAPSHOT")) {
            // 4.8.0-SNAPSHOT is refused as well, so a suffix does not lift a version over the
            // limit.
            try (TestBroker broker = new TestBroker(folder, version)) {
                assertEquals("Unsupported HiveMQ version.", broker.start());
            }
        }
        // 4.10.2 must pass, which shows the minor part is compared as a number: 10 is above 9,
        // though "10" sorts below "9" as text.
        for (final String version : List.of("4.9.0", "4.10.2-SNAPSHOT", "5.0.0")) {
            try (TestBroker broker = new TestBroker(folder, version)) {
                final String reason = broker.start();
                assertTrue(reason.contains("does not exist"), reason);
            }
        }
    }

    @Test
    void start_refusesInvalidConfigurations_namingEveryError() throws Exception {
        // ${no-such} is not a replacement variable, so the last case must name it.
        Files.writeString(folder.resolve("unknown.sql"), "INSERT INTO t VALUES(${mqtt-topic}, ${no-such})");
        final String enabled = route("r1", "db", "a/#/b", insert("t", true, "c", "mqtt-topic"));
        final String tls = "<tls><root-certificate>ca.pem</root-certificate><client-certificate>cert.pem</client-certificate>"
                + "<client-private-key>key.pem</client-private-key></tls>";
        // Each key holds the <mysql> section and the route section; each value lists texts that
        // must all appear in the one reason start returns. The second case has two routes, a
        // filter with # not last, and a filter of 65536 one-byte characters, one more than the
        // 65535 bytes an MQTT string can hold.
        final Map<List<String>, List<String>> cases = Map.of(
                List.of(DB.replace("3306", "port").replace("<host>127.0.0.1</host>", ""), ""),
                List.of("does not match the schema", "'port' is not a valid value", "One of '{host"),
                List.of(DB, enabled + route("r2", "db", "x".repeat(65536), "<statement-template>missing.sql</statement-template>")),
                List.of("Configured 2 <mqtt-to-mysql-route>, maximum is 1", "'r1' has an invalid MQTT topic filter 'a/#/b'",
                        "'r2' has an MQTT topic filter that is too long", "missing.sql' of <mqtt-to-mysql-route> 'r2' does not exist"),
                List.of(DB, enabled.replace("</id>", "</id><enabled>false</enabled>")),
                List.of("No <mqtt-to-mysql-route> is enabled."),
                List.of(DB + mysql("secure", 3306, tls), route("r1", "nowhere", "a", "<statement-template>gone.sql</statement-template>")),
                List.of("gone.sql' of <mqtt-to-mysql-route> 'r1' does not exist",
                        "<mysql-id> 'nowhere' of <mqtt-to-mysql-route> 'r1' does not exist", "ca.pem' of <mysql> 'secure' does not exist",
                        "cert.pem' of <mysql> 'secure'", "key.pem' of <mysql> 'secure'"),
                List.of(DB, route("r1", "db", "a", "<statement-template>unknown.sql</statement-template>")),
                List.of("'r1' contains an unknown replacement variable ${no-such}"));
        // Map.of iterates in no fixed order, so each case has to stand alone with its own config
        // and broker.
        for (final Map.Entry<List<String>, List<String>> config : cases.entrySet()) {
            writeConfig(folder, "", config.getKey().get(0), config.getKey().get(1));
            try (TestBroker broker = new TestBroker(folder, "4.9.0")) {
                final String reason = broker.start();
                // If start succeeds, the first expected error becomes the failure message.
                assertNotNull(reason, config.getValue().get(0));
                for (final String error : config.getValue()) {
                    assertTrue(reason.contains(error), reason);
                }
                // A refused configuration must leave no consumer registered at all.
                assertTrue(broker.consumers.getConsumers().isEmpty());
            }
        }
    }

    @Test
    void stop_removesConsumers_flushesQueuedRows_disconnects_andRemovesMetrics() throws Exception {
        sql("CREATE TABLE stop_rows (topic VARCHAR(64))");
        try {
            // The long threshold duration keeps the single row queued, so only stopping can write
            // it.
            writeConfig(folder, options("mqtt-to-mysql.insert.threshold-duration", "600000"), DB,
                    route("r1", "db", "#", insert("stop_rows", true, "topic", "mqtt-topic")));
            final TestBroker broker = new TestBroker(folder, "4.9.0");
            assertNull(broker.start());
            final ConnectionPool<MySQLConnection> pool = broker.pool("r1");
            final CompletableFuture<Map<String, Outcome>> queued = broker.send("{\"topic\":\"a\",\"qos\":1}");
            // The publish is still waiting in the queue when the broker is closed.
            assertFalse(queued.isDone());

            // Closing stops the extension; the queued row must be written and its publish resumed,
            // not cancelled.
            broker.close();
            assertEquals(Map.of("r1", Outcome.RESUMED), queued.get(30, TimeUnit.SECONDS));
            assertEquals(1, sql("SELECT * FROM stop_rows").size());
            assertTrue(broker.consumers.getConsumers().isEmpty());
            assertFalse(pool.isConnected());
            // If any name under the extension's prefix remains, the assertion message prints all
            // registry names.
            assertTrue(broker.registry.getNames().stream().noneMatch(name -> name.startsWith("com.hivemq.extensions.mysql")),
                    broker.registry.getNames().toString());
        } finally {
            // The table is dropped even when an assertion fails, so a later run can create it
            // again.
            sql("DROP TABLE stop_rows");
        }
    }
}
