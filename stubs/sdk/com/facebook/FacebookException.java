/* Stand-in for the Facebook SDK 3.x: the SDK's runtime exception. */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException() {
    }

    public FacebookException(String message) {
        super(message);
    }
}
