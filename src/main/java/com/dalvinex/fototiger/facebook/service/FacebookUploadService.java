/*
 * Uploads one stored photo to Facebook for the upload record whose id the intent carries, then
 * posts any face tags against the new photo and records the result on the record. The record's
 * payload is a JSON array of tags, and its checksum finds the image, whose file comes from either
 * the media store or a file URI. Progress callbacks write a progress fraction to the record's row
 * as the requests run. A missing image or file deletes the record; a Graph error, a tag failure or
 * a file not found marks it failed; success stores the photo and post ids and marks it finished.
 */
package com.dalvinex.fototiger.facebook.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.app.IntentExtra;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract.Images;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract.Uploads;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract.Uploads.Result;
import com.dalvinex.fototiger.library.model.Image;
import com.dalvinex.fototiger.library.model.Upload;
import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Settings;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUploadService extends IntentService {
	
	
	public final static String ACTION_UPLOAD_PHOTO = "com.dalvinex.fototiger.library.ACTION_UPLOAD_PHOTO";
	
	public FacebookUploadService() {
		super("FacebookDataUploader");
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent.hasExtra(IntentExtra.UPLOAD_ID.toString())) {
			Settings.setOnProgressThreshold(10);
			// -1 stands for an absent id, so a record whose id is -1 cannot be uploaded.
			long uploadId = intent.getLongExtra(IntentExtra.UPLOAD_ID.toString(), -1);
			if (uploadId != -1) {
				// Get upload
				Upload upload = null;
				Cursor cursor = getContentResolver().query(ContentUris.withAppendedId(Uploads.getUri(), uploadId), Uploads.getAllColumns(), null, null, null);
				if (cursor.moveToFirst()) {
					upload = Upload.fromCursor(cursor);
				}
				cursor.close();
				if (upload != null) {
					// Skips only a record that has started and is neither finished nor in error,
					// so an upload that errored or already finished runs again.
					if (upload.getDateStarted() == null || upload.isFinished() || upload.getResult() == Result.ERROR) {
						// Upload
						if (upload.getPayload() != null) {
							upload.markStarted();
							JSONArray payload = new JSONArray();
							try {
								// A payload that fails to parse leaves the empty array, so the
								// photo goes up without tags and the photo phase alone fills
								// progress to 1.
								payload = new JSONArray(new String(upload.getPayload()));
							} catch (Exception e) {}
							ContentResolver contentResolver = getContentResolver();
							// Get image
							cursor = contentResolver.query(Uri.withAppendedPath(Images.getUri(), upload.getBitmapChecksum()), Images.getAllColumns(), null, null, null);
							Image image = null;
							File file = null;
							if (cursor.moveToFirst()) {
								image = Image.createFromCursor(cursor);
							}
							cursor.close();
							// With no matching image, the record is deleted rather than marked
							// failed.
							if (image == null) {
								FotobounceApplication.deleteContent(upload);
							} else {
								Uri imageUri = image.getImageUri();
								// Only content and file schemes yield a file; any other scheme
								// leaves file null, and the record is then deleted below.
								if (imageUri.getScheme().equals("content")) {
									cursor = contentResolver.query(imageUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
									if (cursor != null) {
										if (cursor.moveToFirst()) {
											int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
											if (columnIndex > -1 && !cursor.isNull(columnIndex)) {
												// Index 0 works here because the projection holds
												// only the DATA column.
												file = new File(cursor.getString(0));
											}
										}
										cursor.close();
									}
								} else if (imageUri.getScheme().equals("file")) {
									file = new File(imageUri.getPath());
								}
								if (file == null) {
									FotobounceApplication.deleteContent(upload);
								} else {
									try {
										final Uri uploadUri = upload.getContentItemUri();
										// tagCount sets the progress split: with tags, the photo
										// fills 0 to 0.9 and the tag request fills the last 0.1;
										// without tags, the photo fills 0 to 1.
										final int tagCount = payload.length();
										Request uploadPhotoRequest = Request.newUploadPhotoRequest(Session.getActiveSession(), file, new Request.OnProgressCallback() {
											
											@Override
											public void onCompleted(Response response) {
												ContentValues values = new ContentValues();
												values.put("progress", tagCount > 0 ? 0.9f : 1f);
												contentResolver.update(uploadUri, values, null, null);
											}
											
											@Override
											public void onProgress(long current, long max) {
												ContentValues values = new ContentValues();
												// Example: halfway through the photo with tags gives
												// 0.5 * 0.9 = 0.45.
												values.put("progress", (float)current/(float)max * (tagCount > 0 ? 0.9f : 1f));
												contentResolver.update(uploadUri, values, null, null);
											}
										});
										Bundle params = uploadPhotoRequest.getParameters();
										if (image.getLabel() != null && !TextUtils.isEmpty(image.getLabel())) {
											params.putString("message", image.getLabel());
										}
										Response response = uploadPhotoRequest.executeAndWait();
										if (response.getError() == null) {
											// Add tags
											String photoId = (String)response.getGraphObject().getProperty("id");
											String postId = (String)response.getGraphObject().getProperty("post_id");
											if (payload.length() > 0) {
												Bundle tagsParams = new Bundle();
												tagsParams.putString("tags", payload.toString());
												Request facebookRequest = new Request(Session.getActiveSession(), "/" + photoId + "/tags", tagsParams, HttpMethod.POST);
												facebookRequest.setCallback(new Request.OnProgressCallback() {
													
													@Override
													public void onCompleted(Response response) {
														ContentValues values = new ContentValues();
														values.put("progress", 1f);
														contentResolver.update(uploadUri, values, null, null);
													}
													
													@Override
													public void onProgress(long current, long max) {
														ContentValues values = new ContentValues();
														// Example: halfway through the tag request gives 0.9
														// + 0.5 × 0.1 = 0.95.
														values.put("progress", 0.9f + (float)current/(float)max*0.1f);
														contentResolver.update(uploadUri, values, null, null);
													}
												});
												response = facebookRequest.executeAndWait();
												// A tag failure throws, so the catch below marks the
												// whole record failed even though the photo itself
												// was already posted.
												if (response.getError() != null) {
													throw new FacebookException();
												}
												
											}
											// Update the upload with completion info
											JSONObject extra = upload.getExtra();
											// A record with no extra gets a fresh object so the
											// ids can still be saved.
											if (extra == null) {
												extra = new JSONObject();
											}
											try {
												extra.put("id", photoId);
												extra.put("post_id", postId);
												upload.setExtra(extra);
											} catch (JSONException e) {
												e.printStackTrace();
											}
											upload.markFinished();
											FotobounceApplication.updateContent(upload);
											// Track event
											FotobounceApplication.getApplication().trackEvent(FotobounceApplication.AnalyticsCategories.SHARING, "Photo uploaded to Facebook", upload.getBitmapChecksum());
											// Returning here keeps the success path away from
											// markFailed below.
											return;
										} else {
											// Track error
											FotobounceApplication.getApplication().trackException(new Exception("Error uploading to Facebook: "+response.getError().getErrorMessage()));
										}
									} catch (FileNotFoundException e) {
										FotobounceApplication.getApplication().trackException(e);
									} catch (FacebookException e) {
										FotobounceApplication.getApplication().trackException(e);
									} catch (IllegalArgumentException e) {
										FotobounceApplication.getApplication().trackException(e);
									}
									// Reached after a Graph error response or any of the three
									// caught exceptions, and the record is saved as failed.
									upload.markFailed();
									FotobounceApplication.updateContent(upload);
								}
							}
							
						}
					}
				}
			}
		}
	}
}
