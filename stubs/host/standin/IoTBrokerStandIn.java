package standin;

import com.melreza.sdk.standin.StandInCloud;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for AWS IoT (not reachable here): an embedded Moquette MQTT broker on 127.0.0.1:8883 over
 * TLS (keystore iot-broker.p12, which also trusts the client certificate iot-client-cert.pem that the
 * cloud stand-in hands out), plus the router's side of the device shadow: a desired state published
 * to $aws/things/&lt;thing&gt;/shadow/update is applied to the reported state of that device in
 * {@link StandInCloud} the way the router would, then .../shadow/update/accepted is published.
 * The files are read from the folder named by the system property standin.iot.dir (default stubs/host).
 */
public class IoTBrokerStandIn extends AbstractInterceptHandler {

    public static final int PORT = 8883;
    private static final Pattern UPDATE = Pattern.compile("\\$aws/things/([^/]+)/shadow/update");
    private static final String PASSWORD = "standin";

    private Server server;
    private final ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor();

    public void start() {
        File dir = new File(System.getProperty("standin.iot.dir", "stubs/host"));
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", "disabled");
        p.setProperty("ssl_port", String.valueOf(PORT));
        p.setProperty("jks_path", new File(dir, "iot-broker.p12").getAbsolutePath());
        p.setProperty("key_store_type", "pkcs12");
        p.setProperty("key_store_password", PASSWORD);
        p.setProperty("key_manager_password", PASSWORD);
        p.setProperty("need_client_auth", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("allow_anonymous", "true");
        // Port 8883 is fixed (the AWS SDK connects there); another run on this machine may hold it
        // for a while, so wait for it.
        for (int attempt = 1; ; attempt++) {
            server = new Server();
            try {
                server.startServer(new MemoryConfig(p), Collections.singletonList(this));
                return;
            } catch (IOException | RuntimeException e) {
                try {
                    server.stopServer();
                } catch (RuntimeException ignored) {
                }
                if (attempt == 300) throw new IllegalStateException("IoT broker stand-in: " + e, e);
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public String getID() {
        return "shadow";
    }

    @Override
    public void onPublish(InterceptPublishMessage msg) {
        Matcher m = UPDATE.matcher(msg.getTopicName());
        if (!m.matches()) return;
        String thing = m.group(1);
        try {
            JSONObject update = new JSONObject(msg.getPayload().toString(StandardCharsets.UTF_8));
            JSONObject desired = update.getJSONObject("state").getJSONObject("desired");
            if (apply(thing, desired)) {
                // This stub echoes the update as it was sent. AWS IoT's accepted document also
                // carries version, timestamp and metadata, and AWS IoT also publishes
                // update/delta, which this stub never does.
                publish(msg.getTopicName() + "/accepted", update.toString());
            }
        } catch (Exception e) {
            publish(msg.getTopicName() + "/rejected", "{\"code\":400,\"message\":\"" + e.getMessage() + "\"}");
        }
    }

    /** Applies a desired state to the reported state as the router would; false if no such device. */
    private boolean apply(final String thing, JSONObject desired) throws Exception {
        StandInCloud cloud = StandInCloud.get();
        synchronized (cloud) {
            StandInCloud.Device device = cloud.devices.get(thing);
            if (device == null) return false;
            JSONObject reported = device.reported;
            for (Iterator<String> keys = desired.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (key.equals("remove_network")) {
                    reported.put("removing_network", desired.get(key));
                } else if (key.equals("mesh_node")) {
                    applyNodes(thing, reported.optJSONArray("mesh_node"), desired.getJSONArray(key));
                } else {
                    // Desired keys go straight into the reported state. AWS IoT keeps them under
                    // desired and leaves the reported state to the device.
                    reported.put(key, desired.get(key));
                }
            }
        }
        return true;
    }

    /** Node changes, matched by device_unique: same-named keys, reboot and remove_node. */
    private void applyNodes(final String thing, JSONArray nodes, JSONArray changes) throws Exception {
        if (nodes == null) return;
        for (int i = 0; i < changes.length(); i++) {
            JSONObject change = changes.getJSONObject(i);
            for (int n = 0; n < nodes.length(); n++) {
                final JSONObject node = nodes.getJSONObject(n);
                if (!node.optString("device_unique").equals(change.optString("device_unique"))) continue;
                if (change.optBoolean("remove_node")) {
                    nodes.remove(n);
                    break;
                }
                for (Iterator<String> keys = change.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (key.equals("reboot") || key.equals("remove_node")) continue;
                    node.put(key, change.get(key));
                }
                if (change.optBoolean("reboot")) {
                    node.put("rebooting", true);
                    later.schedule(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (StandInCloud.get()) {
                                try {
                                    node.put("rebooting", false);
                                } catch (Exception ignored) {
                                }
                            }
                            publish("$aws/things/" + thing + "/shadow/update/accepted",
                                    "{\"state\":{\"reported\":{\"rebooting\":false}}}");
                        }
                    }, 3, TimeUnit.SECONDS);
                }
                break;
            }
        }
    }

    private void publish(String topic, String payload) {
        server.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false)
                .qos(MqttQoS.AT_MOST_ONCE)
                .payload(Unpooled.copiedBuffer(payload.getBytes(StandardCharsets.UTF_8))).build(), "shadow");
    }
}
