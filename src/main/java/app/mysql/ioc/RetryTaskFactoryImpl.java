/*
 * Implements RetryTaskFactory by delegating to one MysqlRouteConsumerFactory that already holds
 * the injected providers, so each call needs only the per-route arguments. The static create wraps
 * a single instance in InstanceFactory for the component.
 */
package app.mysql.ioc;

import com.github.jasync.sql.db.mysql.MySQLConnection;
import com.github.jasync.sql.db.pool.ConnectionPool;

import dagger.internal.DaggerGenerated;
import dagger.internal.InstanceFactory;
import dagger.internal.Provider;

import hmy.consumer.MysqlRouteConsumer;
import hmy.consumer.MysqlRouteConsumerFactory;
import hmy.publish.PublishTask;
import hmy.route.MqttToMysqlRoute;

@DaggerGenerated
public final class RetryTaskFactoryImpl implements RetryTaskFactory {
  private final MysqlRouteConsumerFactory delegate;

  RetryTaskFactoryImpl(MysqlRouteConsumerFactory delegate) {
    this.delegate = delegate;
  }

  @Override
  public MysqlRouteConsumer create(MqttToMysqlRoute route,
      ConnectionPool<MySQLConnection> connectionPool, PublishTask publishTask) {
    // The delegate takes publishTask before connectionPool, the reverse of this interface's order;
    // the two parameters have different types, so swapping them would not compile.
    return delegate.createConsumer(route, publishTask, connectionPool);
  }

  public static Provider<RetryTaskFactory> create(MysqlRouteConsumerFactory delegateFactory) {
    return InstanceFactory.create(new RetryTaskFactoryImpl(delegateFactory));
  }
}
