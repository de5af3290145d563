// Stand-in for the broker's extension SDK (not served): the broker's version.
package com.hivemq.extension.sdk.api.parameter;

public interface ServerInformation {

    String getVersion();
}
