/*
 * Turns the parsed extension configuration entity into an ExtensionConfig. buildConfig first reads
 * the internal options and global settings, then builds one MysqlServer per server entity keyed by
 * id, then builds the enabled routes that point at those servers. Every step appends problems to
 * one shared error list, and any error turns the whole result into a failure that lists them all.
 * Relative file paths are resolved against the base directory given at construction. Exceptions,
 * including wrapped read failures of statement template files, become a failure result instead of
 * being thrown.
 */
package hmy.validation;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.hivemq.commons.configuration.service.ConfigurationTransformer;
import com.hivemq.commons.result.Result;
import com.hivemq.extensions.mysql.config.entity.InternalOptionEntity;
import com.hivemq.extensions.mysql.config.entity.MysqlEntity;
import com.hivemq.extensions.mysql.config.entity.MysqlExtensionConfigEntity;
import com.hivemq.extensions.mysql.config.entity.mqtt2mysql.ColumnEntity;
import com.hivemq.extensions.mysql.config.entity.mqtt2mysql.InsertStatementEntity;
import com.hivemq.extensions.mysql.config.entity.mqtt2mysql.MqttToMysqlRouteEntity;
import com.hivemq.extensions.mysql.config.entity.tls.TlsEntity;

import hmy.route.MqttToMysqlConfig;
import hmy.route.MqttToMysqlRoute;
import hmy.route.StatementTemplate;
import hmy.settings.ExtensionConfig;
import hmy.settings.InternalOptions;
import hmy.settings.MysqlServer;
import hmy.tls.TlsConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MysqlConfigTransformer implements ConfigurationTransformer {

    private static final @NotNull Logger logger = LoggerFactory.getLogger(MysqlConfigTransformer.class);
    /**
     * Directory against which relative certificate, key and statement template paths are resolved.
     */
    private final @NotNull Path baseDirectory;

    public MysqlConfigTransformer(final @NotNull Path baseDirectory) {
        this.baseDirectory = baseDirectory;
    }

    @Override
    public @NotNull Result transform(final @NotNull Object extensionConfigEntity) {
        // The cast requires a MysqlExtensionConfigEntity; any other type throws ClassCastException
        // here, outside the try in buildConfig.
        return buildConfig((MysqlExtensionConfigEntity) extensionConfigEntity);
    }

    public @NotNull Result<ExtensionConfig> buildConfig(final @NotNull MysqlExtensionConfigEntity extensionConfig) {
        try {
            final InternalOptions internalOptions = buildInternalOptions(extensionConfig.getInternalOptionEntities());
            final MqttToMysqlConfig mqttToMysqlConfig = new MqttToMysqlConfig(internalOptions);

            final ArrayList<String> errors = new ArrayList<>();
            // Each server's TLS errors are appended while the map is collected. Duplicate server
            // ids make toImmutableMap throw IllegalArgumentException, which the catch below turns
            // into a failure.
            final ImmutableMap<String, MysqlServer> mysqlServers = extensionConfig.getMysqlEntities().stream().collect(ImmutableMap.toImmutableMap(
                    MysqlEntity::getId,
                    mysqlEntity -> createMysqlServer(mysqlEntity, errors)
            ));

            // The servers must be built first, because each route looks up its server here by id.
            final ImmutableList<MqttToMysqlRoute> routes = createRoutes(extensionConfig.getMqttToMysqlRouteEntities(), mysqlServers, errors);

            // Errors from TLS files, unknown server ids and unknown template variables are all
            // reported together rather than stopping at the first.
            if (!errors.isEmpty()) {
                return Result.failure(ErrorFormatter.formatErrors(errors));
            }

            return Result.success(new ExtensionConfig(mqttToMysqlConfig, routes));
        } catch (final Exception e) {
            // Also catches the RuntimeException that createRoutes throws when a statement template
            // cannot be read.
            return Result.failure("the configuration transformation failed due to an exception.", e);
        }
    }

    /**
     * The entity id becomes the server name. TLS problems go into errors, but the server is still
     * created.
     */
    private @NotNull MysqlServer createMysqlServer(final @NotNull MysqlEntity mysqlEntity, final @NotNull ArrayList<String> errors) {
        return new MysqlServer(
                mysqlEntity.getId(),
                mysqlEntity.getHost(),
                mysqlEntity.getPort(),
                mysqlEntity.getDatabase(),
                mysqlEntity.getUsername(),
                mysqlEntity.getPassword(),
                createTlsConfig(mysqlEntity, errors)
        );
    }

    private @Nullable TlsConfig createTlsConfig(final @NotNull MysqlEntity mysqlEntity, final @NotNull ArrayList<String> errors) {
        final TlsEntity tlsEntity = mysqlEntity.getTlsEntity();
        // Absent or disabled TLS yields null.
        if (tlsEntity == null || !tlsEntity.isEnabled()) {
            return null;
        }

        File rootCertFile = null;
        // Each of the three files is optional and handled the same way: resolved, turned into a
        // File and checked for existence. A missing file adds an error but still goes into the
        // TlsConfig, and buildConfig then rejects the whole configuration.
        if (tlsEntity.getRootCertPath() != null) {
            final Path rootCertPath = Path.of(tlsEntity.getRootCertPath());
            rootCertFile = resolvePath(rootCertPath).toFile();

            if (!rootCertFile.exists()) {
                errors.add(String.format("The <root-certificate> '%s' of <mysql> '%s' does not exist.", rootCertFile.getAbsolutePath(), mysqlEntity.getId()));
            }
        }

        File clientCertFile = null;
        if (tlsEntity.getClientCertPath() != null) {
            final Path clientCertPath = Path.of(tlsEntity.getClientCertPath());
            clientCertFile = resolvePath(clientCertPath).toFile();

            if (!clientCertFile.exists()) {
                errors.add(String.format("The <client-certificate> '%s' of <mysql> '%s' does not exist.", clientCertFile.getAbsolutePath(), mysqlEntity.getId()));
            }
        }

        File clientPrivateKeyFile = null;
        if (tlsEntity.getClientPrivateKeyPath() != null) {
            final Path clientPrivateKeyPath = Path.of(tlsEntity.getClientPrivateKeyPath());
            clientPrivateKeyFile = resolvePath(clientPrivateKeyPath).toFile();

            if (!clientPrivateKeyFile.exists()) {
                errors.add(String.format("The <client-private-key> '%s' of <mysql> '%s' does not exist.", clientPrivateKeyFile.getAbsolutePath(), mysqlEntity.getId()));
            }
        }

        return new TlsConfig(
                rootCertFile,
                clientCertFile,
                clientPrivateKeyFile,
                tlsEntity.verifyHostname()
        );
    }

    /**
     * Builds routes in configuration order. It skips disabled routes and routes that have neither
     * a statement template nor an insert statement.
     */
    private @NotNull ImmutableList<MqttToMysqlRoute> createRoutes(
            final @NotNull List<MqttToMysqlRouteEntity> mqttToMysqlRouteEntities,
            final @NotNull ImmutableMap<String, MysqlServer> mysqlServers,
            final @NotNull ArrayList<String> errors) {

        final ImmutableList.Builder<MqttToMysqlRoute> mqttToMysqlRoutesBuilder = ImmutableList.builder();

        for (final MqttToMysqlRouteEntity mqttToMysqlRouteEntity : mqttToMysqlRouteEntities) {
            if (!mqttToMysqlRouteEntity.isEnabled()) {
                continue;
            }

            // A route that names an unknown server id adds an error and is skipped, so the later
            // routes are still checked.
            final MysqlServer mysqlServer = mysqlServers.get(mqttToMysqlRouteEntity.getMysqlId());
            if (mysqlServer == null) {
                errors.add(String.format("The <mysql-id> '%s' of <mqtt-to-mysql-route> '%s' does not exist.", mqttToMysqlRouteEntity.getMysqlId(), mqttToMysqlRouteEntity.getId()));
                continue;
            }


            final StatementTemplate statementTemplate;
            final boolean batching;
            try {
                // A statement template file takes precedence when both sources are configured, and
                // template routes never batch.
                if (mqttToMysqlRouteEntity.getProcessor().getStatementTemplate() != null) {
                    statementTemplate = parseStatementTemplate(errors, mqttToMysqlRouteEntity);
                    batching = false;

                } else if (mqttToMysqlRouteEntity.getProcessor().getInsertStatementEntity() != null) {
                    statementTemplate = buildInsertStatement(mqttToMysqlRouteEntity.getProcessor().getInsertStatementEntity());
                    batching = mqttToMysqlRouteEntity.getProcessor().getInsertStatementEntity().isBatching();

                } else {
                    // With neither source configured, the route is dropped without an error.
                    continue;
                }
            } catch (final IOException e) {
                // Wrapping the IOException lets the read failure leave the loop; the catch in
                // buildConfig turns it into a failure result.
                throw new RuntimeException("Could not read <statement-template> of <mqtt-to-mysql-route> '" + mqttToMysqlRouteEntity.getId() + "' because of an exception.", e);
            }

            mqttToMysqlRoutesBuilder.add(new MqttToMysqlRoute(
                    mqttToMysqlRouteEntity.getId(),
                    mysqlServer,
                    ImmutableList.copyOf(mqttToMysqlRouteEntity.getMqttTopicFilters()),
                    statementTemplate,
                    batching
            ));
        }

        return mqttToMysqlRoutesBuilder.build();
    }

    /**
     * Reads the template file, collects the variable names in order of appearance and replaces
     * each ${...} with '?'. For example, "INSERT INTO t(a,b)
     * VALUES(${mqtt-topic},${timestamp-ms})" becomes "INSERT INTO t(a,b) VALUES(?,?)" with the
     * parameters [mqtt-topic, timestamp-ms].
     */
    private @NotNull StatementTemplate parseStatementTemplate(@NotNull ArrayList<String> errors, MqttToMysqlRouteEntity mqttToMysqlRouteEntity) throws IOException {

        // createRoutes calls this method only after it has checked that the template path is
        // non-null.
        Path statementTemplatePath = Path.of(Objects.requireNonNull(mqttToMysqlRouteEntity.getProcessor().getStatementTemplate()));
        if (!statementTemplatePath.isAbsolute()) {
            statementTemplatePath = baseDirectory.resolve(statementTemplatePath);
        }

        // Files.readString decodes the file as UTF-8 and throws IOException if it cannot be read.
        final String statementTemplate = Files.readString(statementTemplatePath);

        final ImmutableList.Builder<String> statementTemplateParameters = ImmutableList.builder();

        // The same pattern replaces the variables below, so the count of '?' and the count of
        // parameters stay equal.
        final Matcher matcher = StatementTemplate.VARIABLE_PATTERN.matcher(statementTemplate);

        while (matcher.find()) {
            final String variableName = matcher.group(1);

            // Names in VALID_REPLACEMENTS, and names starting with "mqtt-user-properties$", are
            // accepted. Any other name adds an error that lists the valid names plus an example of
            // the user-property form.
            if (!StatementTemplate.VALID_REPLACEMENTS.contains(variableName)) {
                if (!variableName.startsWith("mqtt-user-properties$")) {

                    final List<String> replacements = new ArrayList<>(StatementTemplate.VALID_REPLACEMENTS);
                    replacements.add("mqtt-user-properties$example-user-property-name");

                    errors.add(String.format("The <statement-template> '%s' of <mqtt-to-mysql-route> '%s' contains an unknown replacement variable ${%s}. Valid replacements are: %s", mqttToMysqlRouteEntity.getProcessor().getStatementTemplate(), mqttToMysqlRouteEntity.getId(), variableName, replacements));
                }
            }

            // The name is added even when it is unknown, which keeps positions aligned with the
            // '?' marks; the recorded error makes buildConfig fail anyway.
            statementTemplateParameters.add(variableName);
        }

        // every ${variable} becomes a positional JDBC placeholder
        final StatementTemplate ret = new StatementTemplate(
                StatementTemplate.VARIABLE_PATTERN.matcher(statementTemplate).replaceAll("?"),
                statementTemplateParameters.build()
        );

        logger.debug("{}: processed statement template for <mqtt-to-mysql-route> '{}'", "HiveMQ Enterprise Extension for MySQL", mqttToMysqlRouteEntity.getId());
        return ret;
    }

    /**
     * The three streams walk the same column list in the same order, so the i-th column name,
     * value and '?' line up. For example, table msgs with columns topic to mqtt-topic and qos to
     * mqtt-qos gives "INSERT IGNORE INTO msgs(topic,qos) VALUES(?,?)" with the parameters
     * [mqtt-topic, mqtt-qos].
     */
    private @NotNull StatementTemplate buildInsertStatement(final @NotNull InsertStatementEntity statementEntity) {
        final String tableColumns = statementEntity.getColumns().stream().map(ColumnEntity::getName).collect(Collectors.joining(","));
        final ImmutableList<String> parameters = statementEntity.getColumns().stream().map(ColumnEntity::getValue).collect(ImmutableList.toImmutableList());
        final String placeholders = statementEntity.getColumns().stream().map(columnEntity -> "?").collect(Collectors.joining(","));
        // With INSERT IGNORE, MySQL skips rows that cause ignorable errors, such as duplicate
        // keys, instead of failing the statement.
        final String sql = String.format("INSERT IGNORE INTO %s(%s) VALUES(%s)", statementEntity.getTable(), tableColumns, placeholders);
        return new StatementTemplate(sql, parameters);
    }

    /**
     * Flattens the option entities into a map in configuration order. For a repeated key, the
     * first value is kept and the repeat is logged at debug level.
     */
    private static @NotNull InternalOptions buildInternalOptions(final @NotNull List<InternalOptionEntity> internalOptionEntities) {
        final Map<String, String> internalConfigMap = new LinkedHashMap<>();
        for (final InternalOptionEntity entity : internalOptionEntities) {
            final String previousValue = internalConfigMap.putIfAbsent(entity.getKey(), entity.getValue());
            if (previousValue != null) {
                logger.debug("{}: Duplicate internal configuration key '{}' found. Use first occurrence.", "HiveMQ Enterprise Extension for MySQL", entity.getKey());
            }
        }
        return new InternalOptions(ImmutableMap.copyOf(internalConfigMap));
    }

    /**
     * Absolute paths are returned as they are, and relative ones are resolved against
     * baseDirectory; for example, certs/ca.pem becomes baseDirectory/certs/ca.pem.
     */
    private @NotNull Path resolvePath(final @NotNull Path path) {
        if (!path.isAbsolute()) {
            return baseDirectory.resolve(path);
        }
        return path;
    }
}
