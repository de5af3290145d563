/*
 * Runs one route, r1 with filter in/#, against a real MySQL table through TestBroker. It checks
 * what publishes become: rows, batches, prepared statements, parameter values, retries, drops,
 * rate-limited warnings, metrics and TLS settings. publish returns the outcome per route id, and
 * an empty map means no route matched. send instead returns a future that stays open while the row
 * waits in a queue or is being retried. Each test gets a fresh rows_in table, which is created
 * before the test and dropped after it.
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
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codahale.metrics.Histogram;
import com.github.jasync.sql.db.RowData;
import com.github.jasync.sql.db.SSLConfiguration;

import broker.BrokerConsumerService.Outcome;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MysqlRouteConsumerTest {

    /**
     * The outcome expected for a publish that r1 alone matches, once the route is done with it.
     */
    private static final Map<String, Outcome> RESUMED = Map.of("r1", Outcome.RESUMED);

    @TempDir
    Path folder;

    @BeforeEach
    void createTable() throws Exception {
        // again is filled only by the template test, which writes the topic into it a second time.
        sql("CREATE TABLE rows_in (topic VARCHAR(64), payload TEXT, again VARCHAR(64))");
    }

    @AfterEach
    void dropTable() throws Exception {
        sql("DROP TABLE rows_in");
    }

    /**
     * Writes a config whose route r1 reads in/# into the given processor, then starts on 4.9.0.
     * The test fails unless start returns null, and the caller must close the returned broker.
     */
    private TestBroker start(final String internal, final String mysqls, final String processor) throws Exception {
        writeConfig(folder, internal, mysqls, route("r1", "db", "in/#", processor));
        final TestBroker broker = new TestBroker(folder, "4.9.0");
        assertNull(broker.start());
        return broker;
    }

    @Test
    void insertWithoutBatching_writesEachMatchingPublishAsOneRow() throws Exception {
        try (TestBroker broker = start("", DB, insert("rows_in", false, "topic", "mqtt-topic", "payload", "mqtt-payload-utf8"))) {
            assertEquals(RESUMED, broker.publish("{\"topic\":\"in/a\",\"qos\":1,\"payload\":\"21.5\"}"));
            // out/a does not match in/#, so no route takes it, the map is empty and no row is
            // written.
            assertEquals(Map.of(), broker.publish("{\"topic\":\"out/a\",\"qos\":1,\"payload\":\"x\"}"));
            final List<RowData> rows = sql("SELECT topic, payload FROM rows_in");
            assertEquals(1, rows.size());
            // RowData keeps the SELECT column order, so the row reads topic, then payload.
            assertEquals(List.of("in/a", "21.5"), List.copyOf(rows.get(0)));
        }
    }

    @Test
    void batching_writesSeveralPublishesInOneInsert_andDropsWhenTheQueueIsFull() throws Exception {
        final String batched = insert("rows_in", true, "topic", "mqtt-topic");
        // With three elements as the threshold and a duration too long to fire, the third send
        // fills the batch and flushes all three rows in one insert.
        try (TestBroker broker = start(options("mqtt-to-mysql.insert.threshold-elements", "3",
                "mqtt-to-mysql.insert.threshold-duration", "600000"), DB, batched)) {
            final List<CompletableFuture<Map<String, Outcome>>> sent = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                sent.add(broker.send("{\"topic\":\"in/" + i + "\",\"qos\":1}"));
            }
            for (final CompletableFuture<Map<String, Outcome>> outcome : sent) {
                // None of the three futures completes before the batch is written.
                assertEquals(RESUMED, outcome.get(30, TimeUnit.SECONDS));
            }
            assertEquals(3, sql("SELECT * FROM rows_in").size());
            final Histogram batchSize = broker.registry.histogram("com.hivemq.extensions.mysql.mqtt-to-mysql.route.r1.batch.size");
            // A single histogram update with a maximum of 3 shows that the rows went out as one
            // batch, not three.
            assertEquals(1, batchSize.getCount());
            assertEquals(3, batchSize.getSnapshot().getMax());
        }
        // Queue capacity 1: the first send takes the only slot, so the next publish finds the
        // queue full.
        try (TestBroker broker = start(options("mqtt-to-mysql.insert.queue-capacity", "1",
                "mqtt-to-mysql.insert.threshold-duration", "600000"), DB, batched)) {
            final CompletableFuture<Map<String, Outcome>> queued = broker.send("{\"topic\":\"in/queued\",\"qos\":1}");
            // The dropped publish still resumes at once; dropping does not hold it back.
            assertEquals(RESUMED, broker.publish("{\"topic\":\"in/dropped\",\"qos\":1}"));
            // The queued publish stays pending, because the long duration never flushes it before
            // close.
            assertFalse(queued.isDone());
            // The drop is counted on the route's dropped meter.
            assertEquals(1, broker.count("r1.messages.dropped"));
        }
    }

    @Test
    void preparedStatementCacheMaxInsertSize_decidesWhetherABatchStatementStaysPrepared() throws Exception {
        // Each batch holds two rows. With a cache max insert size of 1, the two-row statement is
        // not kept prepared and the server's global count is 0; with 2 it stays prepared and the
        // count is 1.
        for (final String cacheSize : List.of("1", "2")) {
            try (TestBroker broker = start(options("mqtt-to-mysql.insert.threshold-elements", "2",
                    "mqtt-to-mysql.insert.threshold-duration", "600000",
                    "mqtt-to-mysql.prepared-statement-cache-max-insert-size", cacheSize), DB, insert("rows_in", true, "topic", "mqtt-topic"))) {
                final CompletableFuture<Map<String, Outcome>> first = broker.send("{\"topic\":\"in/1\",\"qos\":1}");
                // The second publish completes the batch of two, so both rows are written
                // together.
                assertEquals(RESUMED, broker.publish("{\"topic\":\"in/2\",\"qos\":1}"));
                assertEquals(RESUMED, first.get(30, TimeUnit.SECONDS));
                assertEquals(cacheSize.equals("1") ? "0" : "1", sql("SHOW GLOBAL STATUS LIKE 'Prepared_stmt_count'").get(0).get(1));
            }
        }
    }

    @Test
    void statementTemplate_turnsVariablesIntoParametersInOrder() throws Exception {
        // ${mqtt-topic} appears twice; each occurrence becomes its own parameter in text order, so
        // the row gets topic, payload, topic.
        Files.writeString(folder.resolve("insert.sql"),
                "INSERT INTO rows_in(topic, payload, again) VALUES(${mqtt-topic}, ${mqtt-payload-utf8}, ${mqtt-topic})");
        try (TestBroker broker = start("", DB, "<statement-template>insert.sql</statement-template>")) {
            assertEquals(RESUMED, broker.publish("{\"topic\":\"in/t\",\"qos\":0,\"payload\":\"p\"}"));
            assertEquals(List.of("in/t", "p", "in/t"), List.copyOf(sql("SELECT topic, payload, again FROM rows_in").get(0)));
        }
    }

    @Test
    void everyReplacement_takesItsValueFromThePublish() throws Exception {
        sql("CREATE TABLE all_fields (topic TEXT, qos TEXT, utf8 TEXT, b64 TEXT, retain BOOLEAN, packet_id INT, pfi TEXT,"
                + " response TEXT, corr TEXT, corr64 TEXT, props TEXT, ms BIGINT, iso DATETIME(3), unit TEXT)");
        try (TestBroker broker = start("", DB, insert("all_fields", false, "topic", "mqtt-topic", "qos", "mqtt-qos",
                "utf8", "mqtt-payload-utf8", "b64", "mqtt-payload-base64", "retain", "mqtt-retain", "packet_id", "mqtt-packet-id",
                "pfi", "mqtt-payload-format-indicator", "response", "mqtt-response-topic", "corr", "mqtt-correlation-data-utf8",
                "corr64", "mqtt-correlation-data-base64", "props", "mqtt-user-properties-json", "ms", "timestamp-ms",
                "iso", "timestamp-iso-8601", "unit", "mqtt-user-properties$unit"))) {
            final long before = System.currentTimeMillis();
            // The full publish carries every optional field and two user properties that share the
            // name unit. The bare one has only a topic and QoS 0.
            assertEquals(RESUMED, broker.publish("{\"topic\":\"in/full\",\"qos\":2,\"payload\":\"grüß\",\"retain\":true,"
                    + "\"payloadFormatIndicator\":\"UTF_8\",\"responseTopic\":\"reply\",\"correlationData\":\"c-1\","
                    + "\"userProperties\":[{\"name\":\"unit\",\"value\":\"C\"},{\"name\":\"unit\",\"value\":\"F\"}]}"));
            assertEquals(RESUMED, broker.publish("{\"topic\":\"in/bare\",\"qos\":0}"));
            // Sorted by topic descending, in/full comes before in/bare, since f sorts after b.
            final List<RowData> rows = sql("SELECT * FROM all_fields ORDER BY topic DESC");

            final RowData full = rows.get(0);
            // QoS 2 is stored as its name EXACTLY_ONCE, and the base64 column holds the encoded
            // UTF-8 bytes of the payload. Retain true reads back as byte 1, because MySQL's
            // BOOLEAN column is a TINYINT.
            assertEquals(List.of("in/full", "EXACTLY_ONCE", "grüß", Base64.getEncoder().encodeToString("grüß".getBytes("UTF-8")), (byte) 1),
                    List.copyOf(full).subList(0, 5));
            // Only a positive packet id is required; its exact value is not fixed.
            assertTrue((Integer) full.get("packet_id") > 0);
            // Starting at index 6 skips packet_id. The JSON array keeps both unit properties in
            // their order.
            assertEquals(List.of("UTF_8", "reply", "c-1", "Yy0x", "[{\"name\":\"unit\",\"value\":\"C\"},{\"name\":\"unit\",\"value\":\"F\"}]"),
                    List.copyOf(full).subList(6, 11));
            final long ms = (Long) full.get("ms");
            // The stored millisecond timestamp must fall between the moment before publishing and
            // now.
            assertTrue(ms >= before && ms <= System.currentTimeMillis());
            // The DATETIME(3) column holds the same instant as ms, read as UTC, to the
            // millisecond.
            assertEquals(LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneOffset.UTC), full.get("iso"));
            // Of the two unit properties, the first value, C, is the one stored.
            assertEquals("C", full.get("unit"));

            final RowData bare = rows.get(1);
            // For the bare publish, absent text fields become empty strings, retain reads 0, the
            // packet id is 0, and the user properties JSON is an empty array.
            assertEquals(List.of("AT_MOST_ONCE", "", "", (byte) 0, 0, "", "", "", "", "[]"), List.copyOf(bare).subList(1, 11));
            assertEquals("", bare.get("unit"));
        } finally {
            sql("DROP TABLE all_fields");
        }
    }

    @Test
    void failures_retryTransientQos1_dropQos0AndSqlErrors_andCancelWhenStopped() throws Exception {
        // Short resend delays let at least two retries happen well within the wait below.
        final String fastRetry = options("mqtt-to-mysql.initial-max-resend-delay", "20", "mqtt-to-mysql.final-max-resend-delay", "40");
        final CompletableFuture<Map<String, Outcome>> retried;
        // Nothing listens on port 1: connecting fails with an I/O error.
        try (TestBroker broker = start(fastRetry, mysql("db", 1, ""), insert("rows_in", false, "topic", "mqtt-topic"))) {
            // A QoS 0 publish that cannot be written is dropped rather than retried, and it still
            // resumes.
            assertEquals(RESUMED, broker.publish("{\"topic\":\"in/q0\",\"qos\":0}"));
            assertEquals(1, broker.count("r1.messages.dropped"));
            retried = broker.send("{\"topic\":\"in/q1\",\"qos\":1}");
            final long deadline = System.currentTimeMillis() + 30_000;
            // Polls until two retries are counted or 30 seconds pass; the assertion that follows
            // fails the test on a timeout.
            while (broker.count("r1.messages.retried") < 2 && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            assertTrue(broker.count("r1.messages.retried") >= 2);
            // The QoS 1 publish keeps waiting while its retries go on.
            assertFalse(retried.isDone());
        }
        // Closing the broker ends the pending retry, so the future completes with CANCELLED.
        assertEquals(Map.of("r1", Outcome.CANCELLED), retried.get(30, TimeUnit.SECONDS));

        final PrintStream stderr = System.err;
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        try (TestBroker broker = start(options("log-rate-limit.count-per-message", "2"), DB,
                insert("no_such_table", false, "topic", "mqtt-topic"))) {
            // stderr is swapped only after start, so the captured text holds just what the four
            // publishes log.
            System.setErr(new PrintStream(log, true, "UTF-8"));
            for (int i = 0; i < 4; i++) {
                assertEquals(RESUMED, broker.publish("{\"topic\":\"in/sql\",\"qos\":1}"));
            }
            // A missing table is an SQL error: each QoS 1 publish is dropped at once and never
            // retried.
            assertEquals(4, broker.count("r1.messages.dropped"));
            assertEquals(0, broker.count("r1.messages.retried"));
        } finally {
            System.setErr(stderr);
        }
        final String warnings = log.toString("UTF-8");
        // Splitting with limit -1 gives one piece more than there are matches, hence the minus
        // one. With a limit of two per reason, the drop warning appears exactly twice.
        assertEquals(2, warnings.split("Message\\(s\\) dropped for <mqtt-to-mysql-route> 'r1'", -1).length - 1, warnings);
        // There is no minus one here: two pieces mean the stop-logging notice appears exactly
        // once.
        assertEquals(2, warnings.split("Stop logging processing errors with the same reason for <mqtt-to-mysql-route> 'r1' "
                + "for 60s, because it appeared at least 2 times", -1).length, warnings);
    }

    @Test
    void metrics_countWhatEachRouteDoes() throws Exception {
        try (TestBroker broker = start("", DB, insert("rows_in", false, "topic", "mqtt-topic"))) {
            broker.publish("{\"topic\":\"in/a\",\"qos\":1}");
            broker.publish("{\"topic\":\"in/b\",\"qos\":1}");
            assertEquals(2, broker.count("r1.messages.consumed"));
            assertEquals(2, broker.count("r1.messages.written"));
            assertEquals(0, broker.count("r1.messages.dropped"));
            // Each publish is written by its own statement, so both timers count 2.
            assertEquals(2, broker.registry.timer("com.hivemq.extensions.mysql.mqtt-to-mysql.route.r1.send.time").getCount());
            assertEquals(2, broker.registry.timer("com.hivemq.extensions.mysql.mqtt-to-mysql.route.r1.processing.time").getCount());
            // Both connection gauges read 0 once the publishes have finished.
            assertEquals(0, broker.registry.getGauges().get("com.hivemq.extensions.mysql.mqtt-to-mysql.route.r1.connections.waiting").getValue());
            assertEquals(0, broker.registry.getGauges().get("com.hivemq.extensions.mysql.mqtt-to-mysql.connections.pending").getValue());
            // Surefire sets HIVEMQ_INTERNAL_ANALYTIC_METRICS=true.
            assertEquals(2, broker.registry.counter("com.hivemq.extensions.mysql.messages.outgoing.total").getCount());
            // The normalized counter also counts one per written publish here.
            assertEquals(2, broker.registry.counter("com.hivemq.extensions.mysql.normalized.messages.outgoing.total").getCount());
            // "INSERT IGNORE INTO rows_in(topic) VALUES(?)" is 43 characters; adding 4, the byte
            // length of in/a or in/b, gives 47 per publish and 94 in all.
            final long bytes = 2 * ("INSERT IGNORE INTO rows_in(topic) VALUES(?)".length() + 4);
            assertEquals(bytes, broker.registry.counter("com.hivemq.extensions.mysql.bytes.write.total").getCount());
        }
    }

    @Test
    void tls_reachesThePoolAsItsSslConfiguration() throws Exception {
        for (final String name : List.of("ca.pem", "client.pem", "key.pem")) {
            // Empty files are enough for the paths to exist; the test checks only the paths handed
            // to the pool.
            Files.writeString(folder.resolve(name), "");
        }
        // The client certificate is given as an absolute path and the others as relative names;
        // all three must end up as files in the folder.
        final String files = "<root-certificate>ca.pem</root-certificate><client-certificate>" + folder.resolve("client.pem")
                + "</client-certificate><client-private-key>key.pem</client-private-key>";
        // Hostname checking on by default gives VerifyFull, verify-hostname false gives VerifyCA,
        // and enabled false gives Disable.
        final Map<String, SSLConfiguration.Mode> modes = Map.of(
                "<tls>" + files + "</tls>", SSLConfiguration.Mode.VerifyFull,
                "<tls>" + files + "<verify-hostname>false</verify-hostname></tls>", SSLConfiguration.Mode.VerifyCA,
                "<tls><enabled>false</enabled>" + files + "</tls>", SSLConfiguration.Mode.Disable);
        for (final Map.Entry<String, SSLConfiguration.Mode> tls : modes.entrySet()) {
            try (TestBroker broker = start("", mysql("db", 3306, tls.getKey()), insert("rows_in", false, "topic", "mqtt-topic"))) {
                final SSLConfiguration ssl = broker.pool("r1").getConfiguration().getSsl();
                assertEquals(tls.getValue(), ssl.getMode());
                // With TLS disabled, the file paths are not checked.
                if (tls.getValue() != SSLConfiguration.Mode.Disable) {
                    assertEquals(List.of(folder.resolve("ca.pem").toFile(), folder.resolve("client.pem").toFile(),
                            folder.resolve("key.pem").toFile()), List.of(ssl.getRootCert(), ssl.getClientCert(), ssl.getClientPrivateKey()));
                }
            }
        }
    }
}
