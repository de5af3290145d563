// Working replacement for the broker maker's commons library (not served): checks the bound configuration entity.
package com.hivemq.commons.configuration.service;

import com.hivemq.commons.result.VoidResult;

public interface ConfigurationValidator {

    VoidResult validate(Object configurationEntity);
}
