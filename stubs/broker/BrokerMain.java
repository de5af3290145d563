// Stand-in broker (not a rebuilt one), the host example: loads the extension through ServiceLoader and
// starts it on an extension folder, then hands it one JSON publish per line of standard input and prints
// whether each consumer resumed or cancelled it. At end of input it prints the health report and the
// extension's metrics, and stops the extension.
package broker;

import com.codahale.metrics.Counting;
import com.codahale.metrics.Gauge;
import com.hivemq.extension.sdk.api.ExtensionMain;
import com.hivemq.extension.sdk.api.services.EnterpriseServices;
import com.hivemq.extension.sdk.api.services.Services;
import com.hivemq.platform.sdk.api.services.PlatformServices;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.CompletableFuture;

import org.json.JSONException;
import org.json.JSONObject;

public final class BrokerMain {

    private BrokerMain() {
    }

    public static void main(final String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: BrokerMain <extension-folder> [server-version]");
            System.exit(2);
        }
        // Without a second argument the server version is a fixed string here, where a real broker
        // reports the version it runs.
        final BrokerExtensionContext context =
                new BrokerExtensionContext(new File(args[0]).getAbsoluteFile(), args.length > 1 ? args[1] : "4.9.0");
        final ExtensionMain extension = ServiceLoader.load(ExtensionMain.class).findFirst().orElseThrow();
        extension.extensionStart(context, context);
        if (context.getPreventedReason() != null) {
            System.out.println("Extension startup prevented: " + context.getPreventedReason());
            System.exit(1);
        }
        final BrokerConsumerService consumerService = (BrokerConsumerService) EnterpriseServices.consumerService();
        System.out.println("Consumers: " + consumerService.getConsumers());

        final List<CompletableFuture<?>> deliveries = new ArrayList<>();
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.isBlank()) {
                continue;
            }
            try {
                final BrokerPublish publish = new BrokerPublish(new JSONObject(line));
                deliveries.add(consumerService.deliver(publish).thenAccept(outcomes -> System.out.println(
                        publish.getTopic() + ": " + (outcomes.isEmpty() ? "no consumer" : outcomes))));
            } catch (final JSONException | IllegalArgumentException | IndexOutOfBoundsException e) {
                System.out.println("Skipped line: " + e.getMessage());
            }
        }
        CompletableFuture.allOf(deliveries.toArray(CompletableFuture[]::new)).join();

        System.out.println("Health: " + ((BrokerHealthService) PlatformServices.platformHealthService()).report());
        Services.metricRegistry().getMetrics().forEach((name, metric) -> {
            if (name.startsWith("com.hivemq.extensions.mysql.")) {
                final Object value = metric instanceof Counting counting ? counting.getCount()
                        : metric instanceof Gauge<?> gauge ? gauge.getValue() : metric;
                System.out.println(name + " = " + value);
            }
        });
        extension.extensionStop(context, context);
        System.exit(0);
    }
}
