// Stand-in for the broker's extension SDK (not served): an output held open until resumed.
package com.hivemq.extension.sdk.api.async;

public interface Async<T> {

    void resume();
}
