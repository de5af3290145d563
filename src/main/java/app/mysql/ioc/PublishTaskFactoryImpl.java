/*
 * Implements PublishTaskFactory by forwarding each topic to one PublishTaskCreator, which the
 * component builds with the metric registry and publish metrics providers. The static create wraps
 * a single instance in InstanceFactory, so every lookup returns the same factory.
 */
package app.mysql.ioc;

import dagger.internal.DaggerGenerated;
import dagger.internal.InstanceFactory;
import dagger.internal.Provider;

import hmy.publish.PublishTask;
import hmy.publish.PublishTaskCreator;

@DaggerGenerated
public final class PublishTaskFactoryImpl implements PublishTaskFactory {
  private final PublishTaskCreator delegate;

  PublishTaskFactoryImpl(PublishTaskCreator delegate) {
    this.delegate = delegate;
  }

  @Override
  public PublishTask create(String publishTopic) {
    return delegate.create(publishTopic);
  }

  public static Provider<PublishTaskFactory> create(PublishTaskCreator delegateFactory) {
    return InstanceFactory.create(new PublishTaskFactoryImpl(delegateFactory));
  }
}
