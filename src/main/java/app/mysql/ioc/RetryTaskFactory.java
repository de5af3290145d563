/*
 * Assisted factory for MysqlRouteConsumer. Callers pass the route, its MySQL connection pool and
 * its publish task, while the remaining dependencies come from the graph through
 * MysqlRouteConsumerFactory.
 */
package app.mysql.ioc;

import com.github.jasync.sql.db.mysql.MySQLConnection;
import com.github.jasync.sql.db.pool.ConnectionPool;

import dagger.assisted.AssistedFactory;

import hmy.consumer.MysqlRouteConsumer;
import hmy.publish.PublishTask;
import hmy.route.MqttToMysqlRoute;

import org.jetbrains.annotations.NotNull;

@AssistedFactory
public interface RetryTaskFactory {

    @NotNull
    MysqlRouteConsumer create(
            @NotNull MqttToMysqlRoute route,
            @NotNull ConnectionPool<MySQLConnection> connectionPool,
            @NotNull PublishTask publishTask);
}
