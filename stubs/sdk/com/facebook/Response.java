/* Stand-in for the Facebook SDK 3.x: the answer to a Graph request from the local Graph store. */
package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

public class Response {
    private final GraphObject mGraphObject;
    private final FacebookRequestError mError;

    Response(final JSONObject json, FacebookRequestError error) {
        mError = error;
        mGraphObject = json == null ? null : new GraphObject() {
            @Override
            public Object getProperty(String propertyName) {
                return json.opt(propertyName);
            }

            @Override
            public JSONObject getInnerJSONObject() {
                return json;
            }
        };
    }

    public final FacebookRequestError getError() {
        return mError;
    }

    public final GraphObject getGraphObject() {
        return mGraphObject;
    }
}
