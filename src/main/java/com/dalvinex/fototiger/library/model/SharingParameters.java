/*
 * Bundles what is needed to share one image: the image, a JSON payload, its faces, candidate apps
 * as ResolveInfo entries, and recipient email addresses. All values are set once in the
 * constructor and read through getters.
 */
package com.dalvinex.fototiger.library.model;

import android.content.pm.ResolveInfo;

import java.util.List;

import org.json.JSONObject;

/**
 * Sharing parameters
 */

public class SharingParameters {

    private Image mImage;
    private JSONObject mJson;
    private List<Face> mFaces;
    private List<ResolveInfo> mApps;
    private List<String> mRecipientEmails;

    /**
     * References are stored as passed, with no copies or null checks, so later changes to the
     * lists show through the getters.
     */
    public SharingParameters(Image image, JSONObject json, List<Face> faces, List<ResolveInfo> apps, List<String> recipientEmails) {
        mImage = image;
        mJson = json;
        mFaces = faces;
        mApps = apps;
        mRecipientEmails = recipientEmails;
    }

    public Image getImage() {
        return mImage;
    }

    public JSONObject getJson() {
        return mJson;
    }

    public List<Face> getFaces() {
        return mFaces;
    }

    public List<ResolveInfo> getApps() {
        return mApps;
    }

    public List<String> getRecipientEmails() {
        return mRecipientEmails;
    }
}
