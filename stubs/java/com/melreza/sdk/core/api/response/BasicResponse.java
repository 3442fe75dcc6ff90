package com.melreza.sdk.core.api.response;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN for the vendor's client SDK (not served): the common part of every cloud answer.
 */
public class BasicResponse {

    private Integer code;
    private String message;
    private String addtionMessage;
    private final Map<String, Object> additionalProperties = new LinkedHashMap<>();

    public BasicResponse() {
    }

    public BasicResponse(Integer code, String message) {
        this.code = code;
        this.message = message;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getAddtionMessage() {
        return addtionMessage;
    }

    public void setAddtionMessage(String addtionMessage) {
        this.addtionMessage = addtionMessage;
    }

    public Map<String, Object> getAdditionalProperties() {
        return additionalProperties;
    }
}
