package com.melreza.webservice.sdk.iot.message;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A shadow update message: {"state":{..}, <additional properties>}. The additional properties are
 * written beside "state" (see MqttDesiredBuilder.convertToJsonString).
 */
public class MqttMsg {

    private State state;
    /**
     * Written after "state", so a property named "state" replaces the state in the JSON; a null
     * state is left out.
     */
    private final Map<String, Object> additionalProperties = new LinkedHashMap<>();

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public Map<String, Object> getAdditionalProperties() {
        return additionalProperties;
    }

    public void setAdditionalProperty(String name, Object value) {
        additionalProperties.put(name, value);
    }
}
