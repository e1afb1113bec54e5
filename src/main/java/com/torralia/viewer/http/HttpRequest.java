/*
 * Describes one request: its method name, URL and body text, all read by doHttpRequest.
 */
package com.torralia.viewer.http;

public interface HttpRequest {
    public String requestMethod();
    public String requestUrl();
    public String requestBody();
}
