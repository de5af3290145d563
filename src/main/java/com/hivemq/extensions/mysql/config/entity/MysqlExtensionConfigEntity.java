/*
 * Root object of the <hivemq-mysql-extension> document, gathering the internal options, the MySQL
 * connection entries and the MQTT-to-MySQL routes into three lists. With access type NONE only the
 * annotated fields are bound, and each list is filled from the wrapper element named on it.
 */
package com.hivemq.extensions.mysql.config.entity;

import com.hivemq.extensions.mysql.config.entity.mqtt2mysql.MqttToMysqlRouteEntity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "hivemq-mysql-extension")
public class MysqlExtensionConfigEntity {

    /**
     * Each item binds by the root element name of its class, here <option>; the list starts empty,
     * so a missing <internal> wrapper yields an empty list, not null.
     */
    @XmlElementWrapper(name = "internal")
    @XmlElementRef(required = false)
    private @NotNull List<InternalOptionEntity> internalOptionEntities = new ArrayList<>();


    @XmlElementWrapper(name = "mysqls", required = true)
    @XmlElementRef(required = false)
    private @NotNull List<MysqlEntity> mysqlEntities = new ArrayList<>();

    @XmlElementWrapper(name = "mqtt-to-mysql-routes", required = true)
    @XmlElementRef(required = false)
    private @NotNull List<MqttToMysqlRouteEntity> mqttToMysqlRouteEntities = new ArrayList<>();

    public MysqlExtensionConfigEntity() {
    }

    /**
     * The getters return the stored lists themselves, so changes made through them alter this
     * entity.
     */
    public @NotNull List<InternalOptionEntity> getInternalOptionEntities() {
        return internalOptionEntities;
    }

    public @NotNull List<MysqlEntity> getMysqlEntities() {
        return mysqlEntities;
    }

    public @NotNull List<MqttToMysqlRouteEntity> getMqttToMysqlRouteEntities() {
        return mqttToMysqlRouteEntities;
    }
}
