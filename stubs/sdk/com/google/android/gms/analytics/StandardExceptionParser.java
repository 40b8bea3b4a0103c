/* Stand-in for Google Analytics v4: describes an exception for an exception hit. */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    /**
     * Uses the top frame of t itself and ignores the packages given, unlike the library's parser,
     * which looks for the root cause and a frame in the app's packages.
     */
    public String getDescription(String threadName, Throwable t) {
        StackTraceElement[] trace = t.getStackTrace();
        String where = trace.length > 0 ? " (@" + trace[0].getClassName() + ":" + trace[0].getMethodName() + ":" + trace[0].getLineNumber() + ")" : "";
        return t.getClass().getSimpleName() + where + " {" + threadName + "}";
    }
}
