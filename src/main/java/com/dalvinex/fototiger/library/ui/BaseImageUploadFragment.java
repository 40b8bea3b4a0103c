/*
 * Shows the state of one Upload: a label, plus a two-part bar whose segment weights split the row
 * by progress. A dismiss button appears once the upload has ended. The upload can be given before
 * the view exists, and onViewCreated applies it again. Every setUpload call ends in the subclass
 * hook onSetUpload. Dismissing sends a local ACTION_DISMISS_UPLOAD broadcast carrying the upload's
 * bitmap checksum.
 */
package com.dalvinex.fototiger.library.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvinex.fototiger.library.R;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;
import com.dalvinex.fototiger.library.model.Upload;

public abstract class BaseImageUploadFragment extends Fragment {
	
	private Upload mUpload;
	private View mDismissButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_image_upload,
				container, false);
		mDismissButton = rootView.findViewById(R.id.dismissButton);
		// Stays hidden until setUpload sees a finished or failed upload.
		mDismissButton.setVisibility(View.GONE);
		mDismissButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without an attached activity there is no context for the broadcast, and without
				// an upload there is no checksum to send.
				if (getActivity() == null || getUpload() == null)
					return;
				Intent i = new Intent(BaseReview.ACTION_DISMISS_UPLOAD);
				i.putExtra("bitmap_checksum", getUpload().getBitmapChecksum());
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
			}
		});
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// An upload set before the view existed was only stored in the field, so it is drawn now.
		if (mUpload != null) {
			setUpload(mUpload);
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropped with the view, so setUpload skips the button until a new view is made.
		mDismissButton = null;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		mUpload = null;
	}
	
	public final Upload getUpload() {
		return mUpload;
	}
	
	public final void setUpload(Upload upload) {
		mUpload = upload;
		View view = getView();
		if (view != null) {
			String progressString = getResources().getString(R.string.image_uploading);
			// A null upload keeps the "uploading" label with an empty bar.
			float progress = 0f;
			if (upload != null) {
				if (upload.isFinished() && upload.getResult() == FotobounceContract.Uploads.Result.SUCCESS) {
					progressString = getResources().getString(R.string.image_uploaded);
					progress = 1;
				} else if (upload.getResult() == FotobounceContract.Uploads.Result.ERROR) {
					progressString = getResources().getString(R.string.image_upload_failed);
					progress = 0;
				} else {
					// An upload still running, or finished with neither SUCCESS nor ERROR, uses
					// its own progress fraction.
					progress = upload.getProgress();
				}
			}
			TextView tv = (TextView)view.findViewById(R.id.textView1);
			if (tv != null) {
				tv.setText(progressString);
			}
			View progressBar1 = view.findViewById(R.id.progressBar1);
			View progressBar2 = view.findViewById(R.id.progressBar2);
			// The two bars share the row by weight: progress 0.3 gives weights 0.3 and 0.7, so the
			// first bar fills 30%.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(progressBar1.getLayoutParams());
			params.weight = progress;
			progressBar1.setLayoutParams(params);
			params = new LinearLayout.LayoutParams(progressBar2.getLayoutParams());
			params.weight = 1 - progress;
			progressBar2.setLayoutParams(params);
		}
		if (mDismissButton != null) {
			// The button is shown for any finished upload, whatever its result, and for one that
			// failed before finishing.
			if (upload != null && (upload.isFinished() || upload.getResult() == FotobounceContract.Uploads.Result.ERROR)) {
				mDismissButton.setVisibility(View.VISIBLE);
			} else {
				mDismissButton.setVisibility(View.GONE);
			}
		}
		// The hook runs even when there is no view, so subclasses see every change.
		onSetUpload(upload);
	}
	
	protected abstract void onSetUpload(Upload upload);
	
}
