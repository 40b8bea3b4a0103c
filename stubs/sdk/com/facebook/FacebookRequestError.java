/* Stand-in for the Facebook SDK 3.x: the error a Graph response carries. */
package com.facebook;

public final class FacebookRequestError {
    private final String mErrorMessage;

    FacebookRequestError(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
