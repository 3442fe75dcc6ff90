package com.melreza.webservice.sdk.iot.message;

/**
 * The "state" part of a shadow update message.
 */
public class State {

    /**
     * Serialized with Gson's defaults, so a null desired is left out and the result is
     * {"state":{}}.
     */
    private Desired desired;

    public Desired getDesired() {
        return desired;
    }

    public void setDesired(Desired desired) {
        this.desired = desired;
    }
}
