package com.melreza.webservice.sdk.iot.message;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The desired state: each additional property is one shadow key.
 */
public class Desired {

    /**
     * Insertion order is kept, so keys are written in the order added; adding a name again
     * replaces its value.
     */
    private final Map<String, Object> additionalProperties = new LinkedHashMap<>();

    public Map<String, Object> getAdditionalProperties() {
        return additionalProperties;
    }

    public void setAdditionalProperty(String name, Object value) {
        additionalProperties.put(name, value);
    }
}
