/* Stand-in for the Facebook SDK 3.x: an exception a session callback may receive. */
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
    public FacebookAuthorizationException() {
    }

    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
