package com.melreza.sdk.auth.response;

import com.melreza.sdk.core.api.response.BasicResponse;

/**
 * STAND-IN for the vendor's client SDK (not served): the device OAuth code answer, naming the URI that confirms the binding.
 */
public class DeviceOAuthCodeResponse extends BasicResponse {

    private String restConfirmUri;

    public String getRestConfirmUri() {
        return restConfirmUri;
    }

    public void setRestConfirmUri(String restConfirmUri) {
        this.restConfirmUri = restConfirmUri;
    }
}
