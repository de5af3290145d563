/*
 * Creates a PublishTask for a topic given at call time.
 */
package app.mysql.ioc;

import dagger.assisted.AssistedFactory;

import hmy.publish.PublishTask;

import org.jetbrains.annotations.NotNull;

@AssistedFactory
public interface PublishTaskFactory {

    @NotNull
    PublishTask create(@NotNull String publishTopic);
}
