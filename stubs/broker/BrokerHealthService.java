// Stand-in broker (not a rebuilt one): its health service keeps the callbacks it is given and asks them
// for the report.
package broker;

import com.hivemq.platform.sdk.api.services.health.PlatformHealthService;
import com.hivemq.platform.sdk.api.services.health.api.HealthComponent;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

public final class BrokerHealthService implements PlatformHealthService {

    private final List<Supplier<Map<String, HealthComponent>>> callbacks = new CopyOnWriteArrayList<>();

    @Override
    public void registerHealthCallback(final Supplier<Map<String, HealthComponent>> callback) {
        callbacks.add(callback);
    }

    public Map<String, HealthComponent> report() {
        final Map<String, HealthComponent> report = new TreeMap<>();
        callbacks.forEach(callback -> report.putAll(callback.get()));
        return report;
    }
}
