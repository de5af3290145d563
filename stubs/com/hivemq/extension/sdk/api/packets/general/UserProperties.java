// Stand-in for the broker's extension SDK (not served): the user properties of a packet, in order.
package com.hivemq.extension.sdk.api.packets.general;

import java.util.List;
import java.util.Optional;

public interface UserProperties {

    List<UserProperty> asList();

    default Optional<String> getFirst(final String name) {
        return asList().stream().filter(p -> p.getName().equals(name)).map(UserProperty::getValue).findFirst();
    }
}
