package com.melreza.webservice.sdk.service.iot;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.amazonaws.mobileconnectors.iot.AWSIotKeystoreHelper;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.melreza.sdk.device.MelreZaDeviceApiUtils;
import com.melreza.webservice.sdk.iot.callback.MqttConnectionCallback;
import com.melreza.webservice.sdk.iot.callback.MqttServiceConnectedCallback;
import com.melreza.webservice.sdk.iot.message.builder.MqttDesiredBuilder;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.UUID;

/**
 * The device shadow over AWS IoT: one MQTT connection (certificate login) for publishing desired
 * states and receiving shadow notifications, which are handed on as local broadcasts
 * ("mqtt_receiver_message" / "mqtt_get_shadow"), and the REST read of the whole shadow.
 */
public class AskeyIoTService {
    private static final String TAG = AskeyIoTService.class.getSimpleName();

    public static final String ACTION_MQTT_MESSAGE = "mqtt_receiver_message";
    public static final String EXTRA_MQTT_MESSAGE = "mqtt_message_data_tag";
    public static final String ACTION_GET_SHADOW = "mqtt_get_shadow";
    public static final String EXTRA_GET_SHADOW = "mqtt_get_shadow_data_tag";

    private static final String KEYSTORE_PASSWORD = "melreza_iot";

    private static AskeyIoTService instance;

    private final Context context;
    /**
     * Volatile because the status callbacks read it from other threads; it is written only inside
     * synchronized methods.
     */
    private volatile AWSIotMqttManager mqttManager;

    public static synchronized AskeyIoTService getInstance(Context context) {
        // One instance per application context.
        if (instance == null || !instance.context.equals(context.getApplicationContext())) {
            instance = new AskeyIoTService(context.getApplicationContext());
        }
        return instance;
    }

    private AskeyIoTService(Context context) {
        this.context = context;
    }

    /**
     * Prepares the MQTT client for the given IoT endpoint; a client set up before is disconnected.
     */
    public synchronized void configAWSIot(String mqttEndpoint, MqttServiceConnectedCallback callback) {
        try {
            if (mqttManager != null) {
                mqttManager.disconnect();
            }
            // A fresh random client id for each client, because an MQTT broker drops an earlier
            // connection that uses the same id.
            mqttManager = new AWSIotMqttManager(UUID.randomUUID().toString(), mqttEndpoint);
        } catch (Exception e) {
            Log.e(TAG, "configAWSIot: " + e);
            // Left null, so later calls fail inside their try blocks and are only logged.
            mqttManager = null;
            callback.onMqttServiceConnectedError();
            return;
        }
        // Outside the try, so an exception thrown by the success callback reaches the caller
        // instead of being reported as a config error.
        callback.onMqttServiceConnectedSuccess();
    }

    /**
     * Saves the certificate and key into the keystore fileName (in the app's files) and connects.
     */
    public synchronized void connectToAWSIot(String fileName, String certPem, String privateKey,
                                             final MqttConnectionCallback callback) {
        // The keystore file and its alias both take fileName.
        String keystorePath = context.getFilesDir().getPath();
        try {
            // The certificate may have changed since the last connection: replace the stored one.
            if (AWSIotKeystoreHelper.isKeystorePresent(keystorePath, fileName)
                    && AWSIotKeystoreHelper.keystoreContainsAlias(fileName, keystorePath, fileName, KEYSTORE_PASSWORD)) {
                AWSIotKeystoreHelper.deleteKeystoreAlias(fileName, keystorePath, fileName, KEYSTORE_PASSWORD);
            }
            AWSIotKeystoreHelper.saveCertificateAndPrivateKey(fileName, certPem, privateKey,
                    keystorePath, fileName, KEYSTORE_PASSWORD);
            KeyStore keyStore = AWSIotKeystoreHelper.getIotKeystore(fileName, keystorePath, fileName, KEYSTORE_PASSWORD);
            // Needs a successful configAWSIot; a null client throws here and is reported as
            // ConnectionLost. The local copy lets the callback tell whether this client is still
            // current.
            final AWSIotMqttManager manager = mqttManager;
            manager.connect(keyStore, new AWSIotMqttClientStatusCallback() {
                @Override
                public void onStatusChanged(AWSIotMqttClientStatus status, Throwable throwable) {
                    Log.i(TAG, "MQTT status: " + status + (throwable == null ? "" : " " + throwable));
                    // A client replaced by configAWSIot while it was still connecting is closed.
                    if (manager != mqttManager) {
                        if (status == AWSIotMqttClientStatus.Connected) {
                            manager.disconnect();
                        }
                        return;
                    }
                    // Every other status, Connecting and Reconnecting included, goes to
                    // unConnected.
                    if (status == AWSIotMqttClientStatus.Connected) {
                        callback.onConnected();
                    } else {
                        callback.unConnected(status);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "connectToAWSIot: " + e);
            // Any setup failure is reported as a lost connection.
            callback.unConnected(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus.ConnectionLost);
        }
    }

    /** Subscribes to the topic; each message is broadcast as "mqtt_receiver_message". */
    public void subscribeMqtt(String topic) {
        subscribe(topic, ACTION_MQTT_MESSAGE, EXTRA_MQTT_MESSAGE);
    }

    /** Subscribes to the delta of the shadow whose update topic is given. */
    public void subscribeMqttDelta(String shadowTopic) {
        // Example: ".../shadow/update" gives ".../shadow/update/delta".
        subscribe(shadowTopic + "/delta", ACTION_MQTT_MESSAGE, EXTRA_MQTT_MESSAGE);
    }

    /** Subscribes to the accepted answers of a shadow get; each is broadcast as "mqtt_get_shadow". */
    public void subscribeGetShadowMqtt(String shadowTopic) {
        // Drops only a trailing "/update": "$aws/things/a/shadow/update" gives
        // "$aws/things/a/shadow/get/accepted"; any other topic just gets "/get/accepted" added.
        subscribe(shadowTopic.replaceAll("/update$", "") + "/get/accepted", ACTION_GET_SHADOW, EXTRA_GET_SHADOW);
    }

    private synchronized void subscribe(String topic, final String action, final String extra) {
        try {
            // QoS 0 means at most one delivery and no redelivery. Failures, such as having no
            // client yet, are only logged, and the caller learns nothing.
            mqttManager.subscribeToTopic(topic, AWSIotMqttQos.QOS0, new AWSIotMqttNewMessageCallback() {
                @Override
                public void onMessageArrived(String topic, byte[] data) {
                    Intent intent = new Intent(action);
                    // The payload is decoded as UTF-8, and the broadcast stays inside this app.
                    intent.putExtra(extra, new String(data, StandardCharsets.UTF_8));
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "subscribe " + topic + ": " + e);
        }
    }

    /** Publishes the builder's desired-state message to the shadow update topic. */
    public synchronized void publishDesiredMessage(String shadowTopic, MqttDesiredBuilder builder) {
        // Built outside the try, so an exception from the builder reaches the caller.
        String message = builder.buildMqttMessage();
        Log.i(TAG, "publish " + shadowTopic + " " + message);
        try {
            // QoS 0, so a message lost in transit is not sent again.
            mqttManager.publishString(message, shadowTopic, AWSIotMqttQos.QOS0);
        } catch (Exception e) {
            Log.e(TAG, "publishDesiredMessage: " + e);
        }
    }

    /**
     * Reads the whole shadow document of the device (synchronous): the JSON with "state", or
     * {"code":..,"message":..} on failure. Never null.
     */
    public String readApiThingShadow(String deviceId) {
        // Goes through the REST API and does not depend on the MQTT connection.
        return MelreZaDeviceApiUtils.getInstance().getThingShadow(deviceId);
    }
}
