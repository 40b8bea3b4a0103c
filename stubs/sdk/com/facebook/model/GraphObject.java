/* Stand-in for the Facebook SDK 3.x: the JSON object of a Graph response. */
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
    Object getProperty(String propertyName);

    JSONObject getInnerJSONObject();
}
