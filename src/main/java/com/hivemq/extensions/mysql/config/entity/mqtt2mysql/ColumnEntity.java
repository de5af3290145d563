/*
 * Maps one <column> element to a column name and the value to write for it; with access type NONE
 * only these two annotated fields are bound, and both strings are trimmed by this package's
 * adapter.
 */
package com.hivemq.extensions.mysql.config.entity.mqtt2mysql;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

@XmlRootElement(name = "column")
@XmlAccessorType(XmlAccessType.NONE)
public class ColumnEntity {

    @XmlElement(name = "name", required = true)
    private @NotNull String name;

    @XmlElement(name = "value", required = true)
    private @NotNull String value;

    public @NotNull String getName() {
        return name;
    }

    public @NotNull String getValue() {
        return value;
    }
}
