package com.melreza.webservice.sdk.iot;

/**
 * Helpers for the AWS IoT connection.
 */
public class AskeyIoTUtils {

    /**
     * Turns the device's REST endpoint (https://host[:port][/path]) into the host name the MQTT
     * connection uses.
     */
    public static String translatMqttUseEndpoint(String restEndpoint) {
        // A null endpoint throws here.
        String host = restEndpoint.trim();
        int scheme = host.indexOf("://");
        if (scheme >= 0) {
            host = host.substring(scheme + 3);
        }
        int end = host.indexOf('/');
        if (end >= 0) {
            host = host.substring(0, end);
        }
        end = host.indexOf(':');
        if (end >= 0) {
            host = host.substring(0, end);
        }
        return host;
    }
}
