package com.melreza.webservice.sdk.service;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the SDK services: keeps the context, the api key and app client id (settings read from the
 * app's string resources melreza_api_key and melreza_client_id) and the registered API URLs.
 */
public abstract class BasicMelreZaService {

    protected Context context;
    protected String apiKey;
    protected String clientId;
    /** The URL registered by settingInitApiUrl. */
    protected String useApiUrl;

    private final Map<String, String> apiUrls = new HashMap<>();

    protected BasicMelreZaService(Context context) {
        this.context = context;
        this.apiKey = getSetting("melreza_api_key");
        this.clientId = getSetting("melreza_client_id");
    }

    private String getSetting(String name) {
        // getIdentifier returns 0 for a missing resource, so an absent setting becomes null
        // instead of throwing.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }

    /**
     * Also becomes useApiUrl; a later call replaces it.
     */
    protected void settingInitApiUrl(String key, String url) {
        apiUrls.put(key, url);
        useApiUrl = url;
    }

    /**
     * Only registered: useApiUrl stays as it is. A repeated key replaces the URL.
     */
    protected void settingExternalApiUrl(String key, String url) {
        apiUrls.put(key, url);
    }

    protected String getExternalApiUrl(String key) {
        return apiUrls.get(key);
    }
}
