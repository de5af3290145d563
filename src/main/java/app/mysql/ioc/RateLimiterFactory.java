/*
 * Supplies the rate limiter: get resolves the config from its provider and calls
 * MysqlModule.rateLimiter through provideRateLimiter. The component wraps this factory in
 * DoubleCheck, so one limiter is shared. checkNotNullFromProvides fails immediately if the module
 * method returns null, because this binding is not nullable.
 */
package app.mysql.ioc;

import com.hivemq.commons.rate.limiter.RateLimiter;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import hmy.settings.RateLimitConfig;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class RateLimiterFactory implements Factory<RateLimiter> {
  private final MysqlModule module;

  private final Provider<RateLimitConfig> rateLimitConfigProvider;

  public RateLimiterFactory(MysqlModule module,
      Provider<RateLimitConfig> rateLimitConfigProvider) {
    this.module = module;
    this.rateLimitConfigProvider = rateLimitConfigProvider;
  }

  @Override
  public RateLimiter get() {
    return provideRateLimiter(module, rateLimitConfigProvider.get());
  }

  public static RateLimiterFactory create(MysqlModule module,
      Provider<RateLimitConfig> rateLimitConfigProvider) {
    return new RateLimiterFactory(module, rateLimitConfigProvider);
  }

  public static RateLimiter provideRateLimiter(MysqlModule instance, RateLimitConfig config) {
    return Preconditions.checkNotNullFromProvides(instance.rateLimiter(config));
  }
}
