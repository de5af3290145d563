/*
 * Binds one <mqtt-to-mysql-route>: its id, the id of the connection entry it targets, an enabled
 * flag that starts true, the topic filters it applies to and its <processor>. Field access binds
 * every field, and the empty propOrder leaves the element order open.
 */
package com.hivemq.extensions.mysql.config.entity.mqtt2mysql;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

@XmlRootElement(name = "mqtt-to-mysql-route")
@XmlType(propOrder = {})
@XmlAccessorType(XmlAccessType.FIELD)
public class MqttToMysqlRouteEntity{

    @XmlElement(name = "id", required = true)
    private @NotNull String id;

    // Refers to a MysqlEntity id by value only; nothing in this class checks that such an entry
    // exists.
    @XmlElement(name = "mysql-id", required = true)
    private @NotNull String mysqlId;

    @XmlElement(name = "enabled")
    private @NotNull Boolean enabled = Boolean.TRUE;

    // Each filter is a <mqtt-topic-filter> string inside the <mqtt-topic-filters> wrapper; the
    // list starts empty rather than null.
    @XmlElementWrapper(name = "mqtt-topic-filters", required = true)
    @XmlElement(name = "mqtt-topic-filter")
    private @NotNull List<String> mqttTopicFilters = new ArrayList<>();

    @XmlElementRef
    private @NotNull MqttToMysqlProcessorEntity processor;


    public @NotNull String getId() {
        return id;
    }

    public @NotNull String getMysqlId() {
        return mysqlId;
    }

    public @NotNull List<String> getMqttTopicFilters() {
        return mqttTopicFilters;
    }

    public @NotNull MqttToMysqlProcessorEntity getProcessor() {
        return processor;
    }

    public @NotNull Boolean isEnabled() {
        return enabled;
    }
}
