package com.hivemq.extensions.mysql.ioc;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Qualifier;

/**
 * Marks the scheduled executor that runs the MQTT to MySQL retries, so the module's binding and
 * the route manager and consumers that use it name the same pool.
 */
@Qualifier
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface MqttToMysqlRetryExecutor {
}
