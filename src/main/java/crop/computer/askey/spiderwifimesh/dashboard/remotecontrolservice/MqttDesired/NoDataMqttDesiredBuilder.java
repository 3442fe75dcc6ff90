/*
 * Builds the JSON text for a desired-state shadow update from arbitrary key/value commands.
 * addCommand collects entries in a map, and a later call with the same key replaces the earlier
 * value. buildMqttMessage copies every entry onto a Desired object as an extra property and nests
 * it as state.desired in an MqttMsg. It adds clientToken set to the device id and returns the
 * result of the parent's convertToJsonString.
 */
package crop.computer.askey.spiderwifimesh.dashboard.remotecontrolservice.MqttDesired;

import com.melreza.webservice.sdk.iot.message.Desired;
import com.melreza.webservice.sdk.iot.message.MqttMsg;
import com.melreza.webservice.sdk.iot.message.State;
import com.melreza.webservice.sdk.iot.message.builder.MqttDesiredBuilder;

import crop.computer.askey.spiderwifimesh.logger.LOG;

import java.util.ArrayList;
import java.util.HashMap;

public class NoDataMqttDesiredBuilder extends MqttDesiredBuilder {

    /**
     * A HashMap keeps no insertion order, so the properties appear in the JSON in the map's own
     * order.
     */
    private HashMap<String, Object> hashMapDesired = null;

    public NoDataMqttDesiredBuilder(String deviceid) {
        super(deviceid);
        hashMapDesired = new HashMap<String, Object>();
    }

    @Override
    public String buildMqttMessage() {
        final MqttMsg mqttMsg = new MqttMsg();
        final State mqttState = new State();

        final Desired mqttDesired = new Desired();

        ArrayList<String> setDesiredTags = new ArrayList<String>(hashMapDesired.keySet());
        for (int i = 0; i < setDesiredTags.size(); i++) {
            mqttDesired.setAdditionalProperty(setDesiredTags.get(i), hashMapDesired.get(setDesiredTags.get(i)));

            LOG.d("NoDataMqttDesiredBuilder", "tags.get(i) :" + setDesiredTags.get(i));
        }

        mqttState.setDesired(mqttDesired);
        mqttMsg.setState(mqttState);
        // The device id passed to the constructor is reused as the client token, so every message
        // from one builder carries the same token.
        mqttMsg.setAdditionalProperty("clientToken", getDeviceId());

        return this.convertToJsonString(mqttMsg);
    }

    @Override
    public void addCommand(String key, Object object) {
        hashMapDesired.put(key, object);
    }
}
