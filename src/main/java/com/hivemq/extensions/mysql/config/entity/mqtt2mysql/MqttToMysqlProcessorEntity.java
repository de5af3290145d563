/*
 * Holds the <processor> part of a route, which may carry a raw <statement-template> string, a
 * structured <insert-statement>, or both; each field stays null when its element is absent, and
 * the getters hand back whichever values were read.
 */
package com.hivemq.extensions.mysql.config.entity.mqtt2mysql;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "processor")
public class MqttToMysqlProcessorEntity {

    @XmlElement(name = "statement-template")
    private @Nullable String statementTemplate;

    @XmlElementRef(name = "insert-statement")
    private @Nullable InsertStatementEntity insertStatementEntity;


    public @Nullable String getStatementTemplate() {
        return statementTemplate;
    }

    public @Nullable InsertStatementEntity getInsertStatementEntity() {
        return insertStatementEntity;
    }
}
