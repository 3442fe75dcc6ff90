package com.melreza.sdk.auth.response;

import com.melreza.sdk.core.api.response.BasicResponse;

/**
 * STAND-IN for the vendor's client SDK (not served): the answer of the account calls (confirm, resend, change, forgot, reset).
 */
public class BasicUserOAuthResponse extends BasicResponse {

    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
