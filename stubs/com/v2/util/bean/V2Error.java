// Small stand-in for the V2 conference SDK (com.v2), which no registry serves: an error answer.
package com.v2.util.bean;

public class V2Error {
    private final String message;

    public V2Error(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
