/*
 * Parses JSON into the given subclass with a fresh Gson; the instance it is called on plays no
 * part.
 */
package com.torralia.viewer.http;

import com.google.gson.Gson;

/**
 * The base class of the answers of {@link HttpApi#doHttpRequest}: a subclass declares the fields of its JSON.
 */
public class HttpResponse {

    public <T extends HttpResponse> T deSerialize(String text, Class<T> clazz) {
        return new Gson().fromJson(text, clazz);
    }
}
