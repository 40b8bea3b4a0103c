/*
 * Takes images shared to the app, or a single data URI, and imports them. onCreate gathers the
 * URIs from the intent, shows a progress message and runs a background task that inserts each
 * image through ImageFileUtility and collects the distinct checksums it returns. When at least one
 * succeeds, the detection service is started and the photo screen opens with the checksums;
 * otherwise a dialog reports the failure and finishes on OK. mDestroyed lets the task, which can
 * outlive the activity, skip UI work after onDestroy, and onPause cancels the task when the
 * activity is finishing.
 */
package com.dalvinex.fototiger.library.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvinex.fototiger.library.R;
import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.app.IntentAction;
import com.dalvinex.fototiger.library.service.DetectionRecognitionService;
import com.dalvinex.fototiger.library.util.ImageFileUtility;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ReceivePhotos extends ActionBarActivity {
	
	/**
	 * Set in onDestroy and read in onPostExecute, because the anonymous task can complete after
	 * the activity is gone.
	 */
	private boolean mDestroyed = false;
	/**
	 * Number of URIs received, used to choose the plural form of the failure message.
	 */
	private int mStreamCount = 0;
	private AsyncTask<Uri, Void, String[]> mGetChecksumsTask;
	private TextView mTextView;
	private ProgressBar mProgressBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receive_photos);
		mDestroyed = false;
		mTextView = (TextView)findViewById(R.id.textView1);
		mProgressBar = (ProgressBar)findViewById(R.id.progressBar1);
		
		Intent intent = getIntent();
        List<Uri> uris = null;
        // Priority of sources: the stream list for SEND_MULTIPLE, then a single EXTRA_STREAM, then
        // the intent data; with none of them, uris stays null.
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
        	uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        } else if (intent.hasExtra(Intent.EXTRA_STREAM)) {
        	uris = new ArrayList<Uri>();
        	uris.add(intent.getParcelableExtra(Intent.EXTRA_STREAM));
        } else if (intent.getData() != null) {
        	uris = new ArrayList<Uri>();
        	uris.add(intent.getData());
        }

        // Replace the intent
        Intent newIntent = new Intent(getIntent());
		// setFlags replaces every flag on the copy with this one flag, and the copy becomes the
		// activity's intent.
		newIntent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		setIntent(newIntent);

		FotobounceApplication.getApplication().setCustomActionBar(this, R.string.app_name);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		
		// Check stream
		if (uris == null || uris.isEmpty()) {
			mTextView.setText(R.string.receive_photos_no_images);
			mProgressBar.setVisibility(View.GONE);
			return;
		}
		mStreamCount = uris.size();
		// The count selects the plural form and is also passed as its format argument.
		mTextView.setText(getResources().getQuantityString(R.plurals.processing_n_photos, uris.size(), uris.size()));
		mProgressBar.setVisibility(View.VISIBLE);
		mGetChecksumsTask = new AsyncTask<Uri, Void, String[]>() {

			@SuppressLint("InlinedApi")
			@Override
			protected String[] doInBackground(Uri... params) {
				// A set, so two URIs that yield the same checksum produce one entry; a null
				// checksum, for an image not inserted, is skipped.
				HashSet<String> cksums = new HashSet<String>();
				for (Uri uri : params) {
					String cksum = ImageFileUtility.insertImage(getApplicationContext(), uri);
					if (cksum != null)
						cksums.add(cksum);
				}
				return cksums.toArray(new String[0]);
			}
			
			@Override
			protected void onCancelled() {
				super.onCancelled();
				// Cancellation comes only from onPause while finishing, so the activity finishes
				// here as well.
				finish();
			}
			
			@Override
			protected void onPostExecute(String[] cksums) {
				if (cksums.length > 0) {
					// The service is started even after onDestroy; only the navigation and the
					// dialog check mDestroyed.
					startService(new Intent(ReceivePhotos.this, DetectionRecognitionService.class));
					if (!mDestroyed) {
						Intent intent = new Intent(IntentAction.getAction(IntentAction.Action.VIEW_PHOTO));
						intent.putExtra(FotobounceApplication.EXTRA_BITMAP_CHECKSUM, cksums);
						startActivity(intent);
						finish();
					}
				} else {
					if (!mDestroyed) {
						// Only reached with an empty array, so nImages equals mStreamCount; for
						// example, three shared images that all fail give 3.
						int nImages = mStreamCount - cksums.length;
						AlertDialog.Builder builder = new AlertDialog.Builder(ReceivePhotos.this);
						builder.setMessage(getResources().getQuantityString(R.plurals.images_not_processed, nImages));
						builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
						builder.show();
					}
				}
			}
			
		};
		mGetChecksumsTask.execute(uris.toArray(new Uri[0]));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mTextView = null;
		mProgressBar = null;
		mDestroyed  = true;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);	
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Cancels only when the activity is finishing and the task is still running; an ordinary
		// pause leaves the import running.
		if (isFinishing() && mGetChecksumsTask != null && mGetChecksumsTask.getStatus() == AsyncTask.Status.RUNNING) {
			mGetChecksumsTask.cancel(true);
		}
	}
	
	
	
}
