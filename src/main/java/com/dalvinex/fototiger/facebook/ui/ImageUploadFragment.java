/*
 * Facebook version of the upload detail screen. It adds a view button that stays hidden until
 * onSetUpload sees an upload that finished successfully and whose extra holds post_id. The button
 * then opens the Facebook app's profile screen, or the user's Facebook page in a browser when no
 * app handles the fb scheme.
 */
package com.dalvinex.fototiger.facebook.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalvinex.fototiger.facebook.R;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;
import com.dalvinex.fototiger.library.model.Upload;
import com.dalvinex.fototiger.library.ui.BaseImageUploadFragment;

public class ImageUploadFragment extends BaseImageUploadFragment {

    private View mViewButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        mViewButton = rootView.findViewById(R.id.viewButton);
        // Stays hidden until onSetUpload shows it.
        mViewButton.setVisibility(View.GONE);
        mViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Upload upload = getUpload();
                // Besides post_id, which made the button visible, the extra must also hold id
                // before anything opens.
                if (upload != null && upload.getExtra() != null && upload.getExtra().has("post_id") && upload.getExtra().has("id")) {
                    try {
                        // Prefer the Facebook app, fall back to the website
                        Uri uri = Uri.parse("fb://profile");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // resolveActivity returns null when no installed app handles the fb
                        // scheme.
                        if (getActivity().getPackageManager().resolveActivity(intent, 0) == null) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/me"));
                        }
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the reference makes onSetUpload skip its visibility update while there is no
        // view.
        mViewButton = null;
    }

    @Override
    protected void onSetUpload(Upload upload) {
        if (mViewButton != null) {
            if (upload != null && upload.isFinished() && upload.getResult() == FotobounceContract.Uploads.Result.SUCCESS &&
                    upload.getExtra() != null && upload.getExtra().has("post_id")) {
                mViewButton.setVisibility(View.VISIBLE);
            } else {
                mViewButton.setVisibility(View.GONE);
            }
        }
    }
}
