/*
 * Supplies the RetryBackoff binding: get resolves the route config and calls
 * MysqlModule.retryBackoff, which builds the backoff from the initial and final maximum resend
 * delays. The component wraps this factory in DoubleCheck so one backoff is shared, and
 * checkNotNullFromProvides rejects a null from the module method.
 */
package app.mysql.ioc;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import hmy.retry.RetryBackoff;
import hmy.route.MqttToMysqlConfig;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class ThrottleConfigFactory implements Factory<RetryBackoff> {
  private final MysqlModule module;

  private final Provider<MqttToMysqlConfig> mysqlConfigProvider;

  public ThrottleConfigFactory(MysqlModule module,
      Provider<MqttToMysqlConfig> mysqlConfigProvider) {
    this.module = module;
    this.mysqlConfigProvider = mysqlConfigProvider;
  }

  @Override
  public RetryBackoff get() {
    return provideRetryBackoff(module, mysqlConfigProvider.get());
  }

  public static ThrottleConfigFactory create(MysqlModule module,
      Provider<MqttToMysqlConfig> mysqlConfigProvider) {
    return new ThrottleConfigFactory(module, mysqlConfigProvider);
  }

  public static RetryBackoff provideRetryBackoff(MysqlModule instance,
      MqttToMysqlConfig config) {
    return Preconditions.checkNotNullFromProvides(instance.retryBackoff(config));
  }
}
