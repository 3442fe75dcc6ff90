/*
 * A public class with no fields or methods, so it holds no state.
 */
package com.melreza.webservice.sdk.setting;

public class FileQuerySetting {
}
