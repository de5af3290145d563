// Stand-in for the broker's extension SDK (not served): the entry point the broker's loader calls.
package com.hivemq.extension.sdk.api;

import com.hivemq.extension.sdk.api.parameter.ExtensionStartInput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStartOutput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStopInput;
import com.hivemq.extension.sdk.api.parameter.ExtensionStopOutput;

public interface ExtensionMain {

    void extensionStart(ExtensionStartInput input, ExtensionStartOutput output);

    void extensionStop(ExtensionStopInput input, ExtensionStopOutput output);
}
