/*
 * Lets a type supply the JsonMarshaler that converts it to JSON.
 */
package com.renletro.utils.json;

public interface ToJSON {

    public JsonMarshaler createMarshaller();
}
