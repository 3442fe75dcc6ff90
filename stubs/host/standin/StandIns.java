package standin;

/**
 * STAND-IN launcher: the one call that starts the host stand-ins a run needs (the AWS IoT broker
 * stand-in and the speed-test server). Idempotent; Launch and the tests that need the stand-ins call it.
 */
public final class StandIns {

    private static IoTBrokerStandIn iotBroker;

    private StandIns() {
    }

    public static synchronized void start() {
        if (iotBroker == null) {
            IoTBrokerStandIn broker = new IoTBrokerStandIn();
            broker.start();
            iotBroker = broker;
        }
        SpeedTestServer.start();
    }
}
