/*
 * Three outcome callbacks, each given a URL and an untyped result object.
 */
package com.melreza.webservice.sdk.task;

public interface ServiceCallback {

    public void success(String url, Object result);

    public void error(String url, Object result);

    public void problem(String url, Object result);
}
