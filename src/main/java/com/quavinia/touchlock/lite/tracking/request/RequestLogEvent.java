package com.quavinia.touchlock.lite.tracking.request;

/**
 * One request and its response, for the debug page's request log.
 */
public class RequestLogEvent {
    public String url;
    public String body;
    public String signature;
    public Response response = new Response();

    public static class Response {
        public int code;
        public String content;
    }
}
