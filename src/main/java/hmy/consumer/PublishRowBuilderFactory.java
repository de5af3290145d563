/*
 * Supplies PublishRowBuilder instances to dependency injection through one lazily created factory
 * instance held in a nested holder class; each get, createBuilder or newInstance call constructs a
 * new builder.
 */
package hmy.consumer;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class PublishRowBuilderFactory implements Factory<PublishRowBuilder> {
  @Override
  public PublishRowBuilder get() {
    return createBuilder();
  }

  public PublishRowBuilder createBuilder() {
    return newInstance();
  }

  public static PublishRowBuilderFactory getInstance() {
    return InstanceHolder.INSTANCE;
  }

  public static PublishRowBuilder newInstance() {
    return new PublishRowBuilder();
  }

  private static final class InstanceHolder {
    private static final PublishRowBuilderFactory INSTANCE = new PublishRowBuilderFactory();
  }
}
