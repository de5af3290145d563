/*
 * Describes an <insert-statement>: the target table, the <column> entries listed inside <columns>,
 * and a batching flag. Only the annotated fields are bound, and strings pass through this
 * package's trimming adapter.
 */
package com.hivemq.extensions.mysql.config.entity.mqtt2mysql;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "insert-statement")
public class InsertStatementEntity {

    @XmlElement(name = "table", required = true)
    private @NotNull String table;

    /**
     * Starts as an empty list, so an empty <columns> wrapper yields no columns rather than null.
     */
    @XmlElementWrapper(name="columns", required = true)
    @XmlElementRef(required = false)
    private @NotNull List<ColumnEntity> columns = new ArrayList<>();

    /**
     * Starts as true and stays true when the <batching> element is omitted.
     */
    @XmlElement(name = "batching")
    private @NotNull Boolean batching = Boolean.TRUE;

    public InsertStatementEntity() {
    }

    public @NotNull List<ColumnEntity> getColumns() {
        return columns;
    }

    public @NotNull String getTable() {
        return table;
    }

    public @NotNull Boolean isBatching() {
        return batching;
    }
}
