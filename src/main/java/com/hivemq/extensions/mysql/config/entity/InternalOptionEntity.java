/*
 * Binds one <option> element of the configuration XML to a key and value string pair; both fields
 * start as empty strings and change only when the matching element is present, so the getters
 * never return null.
 */
package com.hivemq.extensions.mysql.config.entity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import org.jetbrains.annotations.NotNull;

@XmlRootElement(name = "option")
@XmlType(propOrder = {})
@XmlAccessorType(XmlAccessType.FIELD)
public class InternalOptionEntity {

    @XmlElement(name = "key", required = true)
    private @NotNull String key = "";

    @XmlElement(name = "value", required = true)
    private @NotNull String value = "";

    public @NotNull String getKey() {
        return key;
    }

    public @NotNull String getValue() {
        return value;
    }
}
