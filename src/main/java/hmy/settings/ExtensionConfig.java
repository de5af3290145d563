/*
 * Result of a successful configuration transform. It holds the global processing settings together
 * with the enabled, fully resolved routes, unchanged after construction.
 */
package hmy.settings;

import com.google.common.collect.ImmutableList;

import hmy.route.MqttToMysqlConfig;
import hmy.route.MqttToMysqlRoute;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Unmodifiable;

@Unmodifiable
public class ExtensionConfig {

    private final @NotNull MqttToMysqlConfig mqttToMysqlConfig;
    /**
     * Contains only routes that were enabled and had a statement source, in configuration order.
     */
    private final @NotNull ImmutableList<MqttToMysqlRoute> routes;

    public ExtensionConfig(final @NotNull MqttToMysqlConfig mqttToMysqlConfig, final @NotNull ImmutableList<MqttToMysqlRoute> routes) {
        this.mqttToMysqlConfig = mqttToMysqlConfig;
        this.routes = routes;
    }

    public @NotNull MqttToMysqlConfig getMqttToMysqlConfig() {
        return mqttToMysqlConfig;
    }

    public @NotNull ImmutableList<MqttToMysqlRoute> getRoutes() {
        return routes;
    }
}
