/*
 * Abstract base service whose constructor supplies a default OAuth API URL under a fixed key.
 */
package com.melreza.webservice.sdk.service.web;

import android.content.Context;

import com.melreza.webservice.sdk.service.BasicMelreZaService;

public abstract class BasicAskeyWebService extends BasicMelreZaService {

    /**
     * Package-private, so only subclasses in this package can call it.
     */
    BasicAskeyWebService(Context context){
        super(context);
        // URL Initiation
        this.settingInitApiUrl("com.melreza.webservice.sdk.oauth",
                "https://aoas.vendorapi.example/v1/oauth/");
    }
}
