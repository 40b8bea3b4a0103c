/*
 * Start screen that gets photos either from a picker of existing images or from a camera app, then
 * forwards the resulting URIs to ReceivePhotos. pickPhoto and takePhoto launch the external
 * activity with a request code. onActivityResult matches that code, gathers the URIs and either
 * starts ReceivePhotos or shows an error dialog. The camera path depends on mImagePath: takePhoto
 * sets it before launching, and it is saved and restored across recreation.
 */
package com.dalvinex.fototiger.library.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.dalvinex.fototiger.library.R;
import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.app.IntentAction;
import com.dalvinex.fototiger.library.ui.tutorial.Review;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BaseStart extends ActionBarActivity {

	/**
	 * Request codes that onActivityResult uses to tell a picker result from a camera result.
	 */
	public final static int PICK_REQUEST_CODE = 100;
	public final static int SNAP_REQUEST_CODE = 101;

	/**
	 * Absolute path the camera app was asked to write to, which onActivityResult turns into the
	 * result URI.
	 */
	private String mImagePath;
	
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Use custom ActionBar
		FotobounceApplication.getApplication().setCustomActionBar(this, R.string.app_name);
		// Show the tutorial for first users
		if(!getPreferences(MODE_PRIVATE).contains("sawIntro")){
			// The key is written before the intro starts, so the intro opens only on a launch that
			// finds no key, even if the user leaves it early.
			Editor editor = getPreferences(MODE_PRIVATE).edit();
			editor.putBoolean("sawIntro", true);
			editor.apply();
			startActivity(new Intent(IntentAction.getAction(IntentAction.Action.VIEW_INTRO)));
		}
		
		setContentView(R.layout.activity_start);
		
		// The tutorial's last step starts this screen to take or pick a photo.
		if (savedInstanceState == null && IntentAction.getAction(IntentAction.Action.START_TAKE_PHOTO).equals(getIntent().getAction())) {
			// Runs only on a fresh creation, so a rotation does not launch the camera or picker
			// again; neither handler reads the View argument, so null is passed.
			takePhoto(null);
		} else if (savedInstanceState == null && IntentAction.getAction(IntentAction.Action.START_PICK_PHOTO).equals(getIntent().getAction())) {
			pickPhoto(null);
		}
		
		if (savedInstanceState != null) {
			// Restores the camera target when the activity was recreated while the camera app was
			// in front.
			if (savedInstanceState.containsKey("imagePath")) {
				mImagePath = savedInstanceState.getString("imagePath");
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.mImagePath = null;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mImagePath != null) {
			outState.putString("imagePath", mImagePath);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		ArrayList<Uri> imageUris = new ArrayList<Uri>();
		
		if (requestCode == PICK_REQUEST_CODE && resultCode == RESULT_OK) {
			FotobounceApplication.getApplication().trackEvent(FotobounceApplication.AnalyticsCategories.ACQUISITION, "Picked existing photo");
			// A picker reply without an Intent returns here, so no error dialog is shown.
			if (intent == null) {
				return;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				try {
					// Keeps read access to the picked document after this activity ends, using
					// only the read bit the picker granted; any exception is printed and ignored
					// so the pick still goes on.
					getContentResolver().takePersistableUriPermission(intent.getData(), intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				ClipData clipData = intent.getClipData();
				// A multiple selection arrives as ClipData, and its URIs take priority over
				// getData().
				if (clipData != null && clipData.getItemCount() > 0) {
					for (int i=0; i<clipData.getItemCount(); i++) {
						imageUris.add(clipData.getItemAt(i).getUri());
					}
				}
			}
			if (imageUris.isEmpty() && intent.getData() != null) {
				imageUris.add(intent.getData());
			}
		} else if (requestCode == SNAP_REQUEST_CODE && resultCode == RESULT_OK && mImagePath != null) {
			// Without mImagePath no URI is collected, and an OK camera result falls through to the
			// error dialog.
			FotobounceApplication.getApplication().trackEvent(FotobounceApplication.AnalyticsCategories.ACQUISITION, "Took photo");
			File f = new File(mImagePath);
			imageUris.add(Uri.fromFile(f));
			// Asks the media scanner to index the new file so that it shows up in the gallery.
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		    mediaScanIntent.setData(imageUris.get(0));
		    this.sendBroadcast(mediaScanIntent);
		}
		if (!imageUris.isEmpty()) {
			Intent reviewIntent = new Intent(this, ReceivePhotos.class);
			reviewIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
			reviewIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
			// FLAG_ACTIVITY_NO_HISTORY keeps ReceivePhotos off the back stack once the user leaves
			// it.
			reviewIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(reviewIntent);
		} else if ((requestCode == PICK_REQUEST_CODE || requestCode == SNAP_REQUEST_CODE) && resultCode == RESULT_OK) {
			// Reached for an OK result from either request that yielded no URI; a cancelled result
			// shows nothing.
			new AlertDialog.Builder(this)
				.setMessage(R.string.image_acquisition_error)
				.setNegativeButton(android.R.string.ok, null)
				.create()
				.show();
		}
	}

    /**
     * The newer constants are used only behind SDK checks; EXTRA_ALLOW_MULTIPLE lets the picker
     * return several images.
     */
    @SuppressLint("InlinedApi")
	public void pickPhoto(View view) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		}
		intent.setType("image/*");
		startActivityForResult(intent, PICK_REQUEST_CODE);
	}
    
    /**
     * Does nothing when no camera app can handle the intent or the folder cannot be created, but
     * the analytics event is sent either way.
     */
    public void takePhoto(View view) {
    	FotobounceApplication.getApplication().trackEvent(FotobounceApplication.AnalyticsCategories.ACQUISITION, "Take photo");
    	Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    	if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
    		File photoFile = getImageFile();
    		if (photoFile != null) {
    			// Stored before launching because onActivityResult builds the URI from this path,
    			// not from the returned Intent.
    			mImagePath = photoFile.getAbsolutePath();
    			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
    			startActivityForResult(takePictureIntent, SNAP_REQUEST_CODE);
    		}
    	}
    }
    
    public void runTutorial(View view) {
    	Intent intent = new Intent(this, Review.class);
    	startActivity(intent);
    }
    
    /**
     * Builds a .jpg path in the public Pictures directory under a folder named by app_name, with
     * the timestamp formatted into image_filename. It returns null only when the folder is missing
     * and cannot be created, and it does not create the file itself.
     */
    private File getImageFile() {
    	String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String imageFileName = String.format(getResources().getString(R.string.image_filename), timeStamp);
	    File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getResources().getString(R.string.app_name));
	    if (!storageDir.exists()) {
	    	if (!storageDir.mkdirs()) {
	    		return null;
	    	}
	    }
	    File image = new File(storageDir, imageFileName + ".jpg");
	    return image;
    }
}
