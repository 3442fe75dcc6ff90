/*
 * configAWSIot calls exactly one: success once its client exists, error if creating it throws.
 */
package com.melreza.webservice.sdk.iot.callback;

/**
 * Result of AskeyIoTService.configAWSIot.
 */
public interface MqttServiceConnectedCallback {

    void onMqttServiceConnectedSuccess();

    void onMqttServiceConnectedError();
}
