// Working replacement for the broker maker's commons library (not served): turns the bound configuration
// entity into the configuration the extension runs on.
package com.hivemq.commons.configuration.service;

import com.hivemq.commons.result.Result;

public interface ConfigurationTransformer {

    Result<?> transform(Object configurationEntity);
}
