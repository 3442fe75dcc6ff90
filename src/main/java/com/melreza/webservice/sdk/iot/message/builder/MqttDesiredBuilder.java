/*
 * Turns an MqttMsg tree into shadow JSON, using Gson serializers that lift each map of additional
 * properties into the enclosing object instead of nesting it under its field name. Subclasses
 * collect keys through addCommand and produce the final text in buildMqttMessage, which
 * AskeyIoTService.publishDesiredMessage publishes as is. For example, a message whose state holds
 * a Desired with power=1 becomes {"state":{"desired":{"power":1}}}.
 */
package com.melreza.webservice.sdk.iot.message.builder;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.melreza.webservice.sdk.iot.message.Desired;
import com.melreza.webservice.sdk.iot.message.MqttMsg;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Builds the JSON of a desired-state message for one device:
 * {"state":{"desired":{<key>:<value>,..}},<additional properties>}.
 */
public abstract class MqttDesiredBuilder {

    /**
     * One shared Gson for all builders. State has no adapter of its own and is serialized by
     * reflection, but its desired field is still routed through the Desired adapter below, because
     * the serializers go through the context.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(MqttMsg.class, new JsonSerializer<MqttMsg>() {
                @Override
                public JsonElement serialize(MqttMsg src, Type type, JsonSerializationContext context) {
                    JsonObject json = new JsonObject();
                    // A missing state is left out of the JSON rather than written as an empty or
                    // null member.
                    if (src.getState() != null) {
                        json.add("state", context.serialize(src.getState()));
                    }
                    // These keys are written after "state", in insertion order, because the maps
                    // are LinkedHashMaps.
                    flatten(json, src.getAdditionalProperties(), context);
                    return json;
                }
            })
            .registerTypeAdapter(Desired.class, new JsonSerializer<Desired>() {
                @Override
                public JsonElement serialize(Desired src, Type type, JsonSerializationContext context) {
                    JsonObject json = new JsonObject();
                    flatten(json, src.getAdditionalProperties(), context);
                    return json;
                }
            })
            .create();

    private final String deviceId;

    public MqttDesiredBuilder(String deviceid) {
        this.deviceId = deviceid;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public abstract String buildMqttMessage();

    public abstract void addCommand(String key, Object value);

    public String convertToJsonString(MqttMsg mqttMsg) {
        return GSON.toJson(mqttMsg);
    }

    /**
     * Each value goes through the context, so nested MqttMsg or Desired values are also flattened
     * by the registered adapters. An empty map adds nothing.
     */
    private static void flatten(JsonObject json, Map<String, Object> properties, JsonSerializationContext context) {
        for (Map.Entry<String, Object> e : properties.entrySet()) {
            json.add(e.getKey(), context.serialize(e.getValue()));
        }
    }
}
