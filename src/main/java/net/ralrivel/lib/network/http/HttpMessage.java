/*
 * Holds one service answer: the success flag, the message and the data element, kept as raw JSON
 * for each caller to parse into its own type.
 */
package net.ralrivel.lib.network.http;

import com.google.gson.JsonElement;

/**
 * 服务应答：{"success":true,"message":"","data":{...}}
 */
public class HttpMessage {

    private boolean success;
    private String message;
    private JsonElement data;

    public HttpMessage() {
    }

    public HttpMessage(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public JsonElement getData() {
        return data;
    }
}
