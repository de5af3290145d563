// Working replacement for the broker maker's commons library (not served): reads a configuration file with
// JAXB, checked against an XML schema, then runs the validator and the transformer; start() completes with
// the transformer's value, or exceptionally with a message that names the service and the reasons.
package com.hivemq.commons.configuration.service;

import com.hivemq.commons.result.Result;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.ValidationEvent;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.xml.XMLConstants;
import javax.xml.validation.SchemaFactory;

public final class ConfigurationService<C> {

    private final Builder<?, C> settings;

    private ConfigurationService(final Builder<?, C> settings) {
        this.settings = settings;
    }

    public static <E, C> Builder<E, C> builder(final Class<E> entityClass, final Class<C> configClass) {
        return new Builder<>(entityClass, configClass);
    }

    public CompletableFuture<C> start() {
        try {
            return CompletableFuture.completedFuture(load());
        } catch (final IllegalStateException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    private C load() {
        final Path configPath = settings.configPath;
        if (!Files.isReadable(configPath)) {
            throw failure("the file does not exist or is not readable.", null);
        }
        final List<String> schemaErrors = new ArrayList<>();
        Object entity = null;
        try {
            final Unmarshaller unmarshaller = JAXBContext.newInstance(settings.entityClass).createUnmarshaller();
            unmarshaller.setSchema(
                    SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(settings.schemaURL));
            // Keeps going after each schema error, so that every error is reported at once.
            unmarshaller.setEventHandler(event -> schemaErrors.add(describe(event)));
            entity = unmarshaller.unmarshal(configPath.toFile());
        } catch (final JAXBException | org.xml.sax.SAXException e) {
            if (schemaErrors.isEmpty()) {
                throw failure("it could not be read: " + e, e);
            }
        }
        if (!schemaErrors.isEmpty()) {
            throw failure("it does not match the schema in the following places:\n\t- "
                    + String.join("\n\t- ", schemaErrors), null);
        }
        // The transformer runs even when the validator fails, so that the errors of both are named.
        final List<Result<?>> results = List.of(settings.validator.validate(entity).asResult(), settings.transformer.transform(entity));
        final StringBuilder reasons = new StringBuilder();
        Throwable cause = null;
        for (final Result<?> result : results) {
            if (!result.isSuccess()) {
                reasons.append(reasons.length() == 0 ? "" : "\nand because ").append(result.getFailure())
                        .append(result.getCause() == null ? "" : " Cause: " + result.getCause());
                cause = cause == null ? result.getCause() : cause;
            }
        }
        if (reasons.length() > 0) {
            throw failure(reasons.toString(), cause);
        }
        return settings.configClass.cast(results.get(1).get());
    }

    private static String describe(final ValidationEvent event) {
        return "line " + event.getLocator().getLineNumber() + ": " + event.getMessage();
    }

    private IllegalStateException failure(final String reason, final Throwable cause) {
        return new IllegalStateException(settings.name + ": The configuration '" + settings.configPath
                + "' is not valid because " + reason, cause);
    }

    public static final class Builder<E, C> {

        private final Class<E> entityClass;
        private final Class<C> configClass;
        private String name = "";
        private Path configPath;
        private URL schemaURL;
        private ConfigurationTransformer transformer;
        private ConfigurationValidator validator;

        private Builder(final Class<E> entityClass, final Class<C> configClass) {
            this.entityClass = entityClass;
            this.configClass = configClass;
        }

        public Builder<E, C> name(final String name) {
            this.name = name;
            return this;
        }

        public Builder<E, C> configPath(final Path configPath) {
            this.configPath = configPath;
            return this;
        }

        public Builder<E, C> schemaURL(final URL schemaURL) {
            this.schemaURL = schemaURL;
            return this;
        }

        public Builder<E, C> transformer(final ConfigurationTransformer transformer) {
            this.transformer = transformer;
            return this;
        }

        public Builder<E, C> validator(final ConfigurationValidator validator) {
            this.validator = validator;
            return this;
        }

        public ConfigurationService<C> build() {
            return new ConfigurationService<>(this);
        }
    }
}
