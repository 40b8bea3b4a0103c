/* Stand-in for the Facebook SDK 3.x: runs Graph requests in order, answers in the same order. */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public class RequestBatch {
    private final Request[] mRequests;

    public RequestBatch(Request... requests) {
        mRequests = requests;
    }

    public final List<Response> executeAndWait() {
        List<Response> responses = new ArrayList<Response>();
        for (Request request : mRequests) {
            responses.add(request.executeAndWait());
        }
        return responses;
    }
}
