package com.melreza.webservice.sdk.iot.callback;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;

/**
 * Status of the MQTT connection started by AskeyIoTService.connectToAWSIot.
 */
public interface MqttConnectionCallback {

    void onConnected();

    /**
     * Receives every status other than Connected, and ConnectionLost when setting up the
     * connection throws.
     */
    void unConnected(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus status);
}
