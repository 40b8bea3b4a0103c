package com.dalvinex.fototiger.library.model;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook friend model
 */

public class FacebookFriend {

    /**
     * The Facebook id, or the tagging token of a taggable friend
     */
    private String mId;
    /**
     * The name
     */
    private String mName;
    /**
     * Optional. The URL of the picture
     */
    private String mPicture;

    /**
     * Create a friend from a Graph user object.
     * @param json The user object with id, name and picture.
     * @throws JSONException If the object has no id.
     */
    public FacebookFriend(JSONObject json) throws JSONException {
        mId = json.getString("id");
        mName = json.optString("name", null);
        // The picture is an object {"data":{"url":...}}, or a plain URL string
        JSONObject picture = json.optJSONObject("picture");
        if (picture != null) {
            JSONObject data = picture.optJSONObject("data");
            mPicture = data != null ? data.optString("url", null) : null;
        } else {
            mPicture = json.optString("picture", null);
        }
    }

    private FacebookFriend(String id, String name, String picture) {
        mId = id;
        mName = name;
        mPicture = picture;
    }

    /**
     * Create a friend model from the current row of a facebook_friends_cache cursor.
     * @param cursor A cursor from which to retrieve the column entries.
     * @return A friend model populated with the cursor contents.
     */
    public static FacebookFriend fromCursor(Cursor cursor) {
        return new FacebookFriend(cursor.getString(cursor.getColumnIndex("id")), cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("picture")));
    }

    /**
     * Get the id.
     * @return The id.
     */
    public String getId() {
        return mId;
    }

    /**
     * Get the name.
     * @return The name.
     */
    public String getName() {
        return mName;
    }

    /**
     * Get the picture URL.
     * @return The picture URL, or null.
     */
    public String getPicture() {
        return mPicture;
    }

    @Override
    public String toString() {
        return mName;
    }
}
