/*
 * Checks a parsed extension configuration for license route limits, for at least one enabled
 * route, and, per route, for valid topic filters and an existing statement template file. Every
 * check appends messages to one list, so all problems are reported together through
 * ErrorFormatter. An unexpected exception becomes a failure result instead. Template variables and
 * server ids are checked by MysqlConfigTransformer, not here.
 */
package hmy.validation;

import com.hivemq.commons.configuration.service.ConfigurationValidator;
import com.hivemq.commons.result.VoidResult;
import com.hivemq.extension.sdk.api.services.admin.LicenseEdition;
import com.hivemq.extensions.mysql.config.entity.MysqlExtensionConfigEntity;
import com.hivemq.extensions.mysql.config.entity.mqtt2mysql.MqttToMysqlRouteEntity;
import com.hivemq.platform.sdk.api.services.licensing.PlatformLicenseInformation;

import hmy.licensing.ExtensionFeatureGates;
import hmy.topic.TopicFilterValidator;
import hmy.topic.TopicLengthCalculator;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MysqlConfigValidator implements ConfigurationValidator {

    private static final @NotNull Logger logger = LoggerFactory.getLogger(MysqlConfigValidator.class);

    private final @NotNull Path baseDirectory;
    /**
     * Supplies the edition and the route limit for checkLicenseLimits.
     */
    private final @NotNull PlatformLicenseInformation licenseInformation;

    public MysqlConfigValidator(final @NotNull Path baseDirectory, final @NotNull PlatformLicenseInformation licenseInformation) {
        this.baseDirectory = baseDirectory;
        this.licenseInformation = licenseInformation;
    }

    @Override
    public @NotNull VoidResult validate(final @NotNull Object extensionConfigEntity) {
        // The cast requires a MysqlExtensionConfigEntity; any other type throws ClassCastException
        // before the try in validateConfig.
        return validateConfig((MysqlExtensionConfigEntity) extensionConfigEntity);
    }

    public @NotNull VoidResult validateConfig(final @NotNull MysqlExtensionConfigEntity extensionConfig) {
        try {
            final List<String> errors = new ArrayList<>();
            checkLicenseLimits(extensionConfig, errors, licenseInformation);
            // Also fails a configuration with no routes at all, because noneMatch is true on an
            // empty list.
            checkAnyRouteEnabled(extensionConfig.getMqttToMysqlRouteEntities(), errors);
            validateRoutes(extensionConfig.getMqttToMysqlRouteEntities(), errors);
            if (!errors.isEmpty()) {
                return VoidResult.failure(ErrorFormatter.formatErrors(errors));
            }
            return VoidResult.success();

        } catch (final Exception e) {
            return VoidResult.failure("Validation failed.", e);
        }
    }

    private static void checkAnyRouteEnabled(final @NotNull List<MqttToMysqlRouteEntity> routes, final @NotNull List<String> errors) {
        if (routes.stream().noneMatch(MqttToMysqlRouteEntity::isEnabled)) {
            errors.add("No <mqtt-to-mysql-route> is enabled.");
        }
    }

    /**
     * Checks every route, including disabled ones.
     */
    private void validateRoutes(final @NotNull List<MqttToMysqlRouteEntity> routes, final @NotNull List<String> errors) {
        for (final MqttToMysqlRouteEntity route : routes) {
            validateTopicFilters(route.getMqttTopicFilters(), route.getId(), "<mqtt-to-mysql-route>", errors);

            final String statementTemplatePath = route.getProcessor().getStatementTemplate();
            if (statementTemplatePath != null) {
                // Resolves the path the same way as the transformer, so the file checked here is
                // the one it later reads.
                Path statementTemplate = Path.of(statementTemplatePath);
                if (!statementTemplate.isAbsolute()) {
                    statementTemplate = baseDirectory.resolve(statementTemplate);
                }
                // Only existence is checked here; an unreadable file shows up later as a read
                // failure in the transformer.
                if (!statementTemplate.toFile().exists()) {
                    errors.add(String.format("The <statement-template> '%s' of %s '%s' does not exist.", statementTemplate.toAbsolutePath(), "<mqtt-to-mysql-route>", route.getId()));
                }
            }
        }
    }

    private static void validateTopicFilters(
            final @NotNull List<String> mqttTopicFilters,
            final @NotNull String ownerId,
            final @NotNull String ownerLabel,
            final @NotNull List<String> errors) {

        for (final String mqttTopicFilter : mqttTopicFilters) {
            // The length comes from TopicLengthCalculator and is compared with 65535. One filter
            // can produce both the length error and the invalid-filter error.
            final int len = TopicLengthCalculator.calculateLength(mqttTopicFilter);
            if (len > 65535) {
                errors.add(String.format("%s '%s' has an MQTT topic filter that is too long. It must not be longer than %d characters, but it has %d characters.", ownerLabel, ownerId, 65535, len));
            }
            if (!TopicFilterValidator.isValid(mqttTopicFilter)) {
                errors.add(String.format("%s '%s' has an invalid MQTT topic filter '%s'.", ownerLabel, ownerId, mqttTopicFilter));
            }
        }
    }

    // only the starter edition limits the number of enabled routes
    static void checkLicenseLimits(
            final @NotNull MysqlExtensionConfigEntity extensionConfig,
            final @NotNull List<String> errors,
            final @NotNull PlatformLicenseInformation licenseInformation) {

        // Any edition other than STARTER returns without any checks or logging.
        if (licenseInformation.getEdition() != LicenseEdition.STARTER) {
            return;
        }

        boolean licenseExceeded = false;
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("HiveMQ Enterprise Extension for MySQL: You are using the following features of your HiveMQ license:");

        // Only enabled routes count towards the limit; for example, three routes with one of them
        // disabled count as 2.
        final long actualRouteCount = extensionConfig.getMqttToMysqlRouteEntities().stream().filter(MqttToMysqlRouteEntity::isEnabled).count();
        final long maxRouteCount = ExtensionFeatureGates.FeatureGate.MQTT_TO_MYSQL_ROUTES.resolveValue(licenseInformation);
        if (actualRouteCount > maxRouteCount) {
            errors.add(String.format("Exceeded HiveMQ license limit: Configured %d <mqtt-to-mysql-route>, maximum is %d.", actualRouteCount, maxRouteCount));
            licenseExceeded = true;
        }
        // The summary line, for example "2 of 3" routes, is always built but is logged at info
        // level only when the limit is not exceeded.
        stringBuilder
                .append("\n\t- ")
                .append(actualRouteCount)
                .append(" of ")
                .append(maxRouteCount)
                .append(" ")
                .append("<mqtt-to-mysql-route>")
                .append(".");

        // When the limit is exceeded, a general error is logged, while the detailed message goes
        // into errors and fails the validation.
        if (licenseExceeded) {
            logger.error("{}: You configured features that are not included in your license. Please acquire a license that includes the configured features or adjust your configuration.", "HiveMQ Enterprise Extension for MySQL");
        } else {
            logger.info(stringBuilder.toString());
        }
    }
}
