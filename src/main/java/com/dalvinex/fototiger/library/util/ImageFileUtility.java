package com.dalvinex.fototiger.library.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.dalvinex.fototiger.library.R;
import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;
import com.dalvinex.fototiger.library.model.Image;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Utility for platform specific image file operations
 */

public class ImageFileUtility {

    /**
     * Insert an image into the fototiger database. JPG images outside the public Pictures and DCIM folders
     * are copied into the app's folder in Pictures; other images are re-encoded as JPG into that folder.
     * @param context Application context
     * @param imageFileUri URI of the image file
     * @return checksum of the bitmap, or null if the image wasn't inserted
     */
    public static String insertImage(Context context, Uri imageFileUri) {
        File src = null;
        String id = null;
        Cursor cursor = null;
        // Proceeds only when external storage is mounted, read-only included. Otherwise nothing is
        // inserted and null is returned.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ||
                Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            File publicPicturesPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File publicDCIMPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            File fototigerPicturesPath = new File(publicPicturesPath, context.getString(R.string.app_name));
            try {
                // The checksum is both the database ID and the destination file name, so the same
                // image content maps to one file and one row.
                String checksum = BitmapUtility.getBitmapChecksumFromUri(context, imageFileUri);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                        DocumentsContract.isDocumentUri(context, imageFileUri) &&
                        "com.android.providers.media.documents".equals(imageFileUri.getAuthority())) {
                    // Media document IDs take the form type:rowId, for example image:42. split[1]
                    // is the MediaStore _id used to look up the file path.
                    String docId = DocumentsContract.getDocumentId(imageFileUri);
                    String[] split = docId.split(":");
                    final String selection = "_id=?";
                    final String[] selectionArgs = new String[] {
                            split[1]
                    };
                    cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media.DATA }, selection, selectionArgs, null);
                    // No row, no DATA column or a null path leaves src null, which sends the image
                    // to the re-encoding branch below.
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        if (columnIndex > -1) {
                            String path = cursor.getString(columnIndex);
                            if (path != null) {
                                src = new File(path);
                            }
                        }
                    }
                } else if (imageFileUri.getScheme().equals("content")) {
                    ContentResolver contentResolver = context.getContentResolver();
                    cursor = contentResolver.query(imageFileUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        if (columnIndex > -1) {
                            String path = cursor.getString(columnIndex);
                            if (path != null) {
                                src = new File(path);
                            }
                        }
                    }
                } else if (imageFileUri.getScheme().equals("file")) {
                    src = new File(imageFileUri.getPath());
                }
                // Branch order matters. A JPG already under public Pictures or DCIM is registered
                // in place, and any other JPG is copied. Everything else, including a source with
                // no known path, is decoded and re-encoded.
                if (src != null && (src.getAbsolutePath().startsWith(publicPicturesPath.getAbsolutePath()) ||
                        src.getAbsolutePath().startsWith(publicDCIMPath.getAbsolutePath())) &&
                        (src.getName().toLowerCase().endsWith(".jpg") ||
                                src.getName().toLowerCase().endsWith(".jpeg"))) {
                    // The image is already where we want it
                    addFileToDatabase(context, Uri.fromFile(src), checksum);
                    id = checksum;
                } else if (src != null && (src.getName().toLowerCase().endsWith(".jpg") ||
                        src.getName().toLowerCase().endsWith(".jpeg"))) {
                    // The source file is a JPG - copy it
                    File dst = new File(fototigerPicturesPath, checksum+".jpg");
                    // A file with this checksum name already holds the same content, so the copy
                    // is skipped.
                    fototigerPicturesPath.mkdir();
                    if (!dst.exists()) {
                        FileInputStream srcStream = new FileInputStream(src);
                        FileOutputStream dstStream = new FileOutputStream(dst);
                        byte[] buf = new byte[1024];
                        int len;
                        // read returns -1 at end of stream, which ends the copy.
                        try {
                            while ((len = srcStream.read(buf)) > 0)
                            {
                                dstStream.write(buf, 0, len);
                            }
                        } catch (IOException e) {
                            // A partial copy is not left to be registered by a later import.
                            dst.delete();
                            throw e;
                        } finally {
                            srcStream.close();
                            dstStream.close();
                        }
                    }
                    addFileToDatabase(context, Uri.fromFile(dst), checksum);
                    id = checksum;
                }
                // Reached only when no earlier branch set id. If the app folder can't be created,
                // id stays null.
                if (id == null && (fototigerPicturesPath.exists() || fototigerPicturesPath.mkdir())) {
                    File dst = new File(fototigerPicturesPath, checksum+".jpg");
                    if (!dst.exists()) {
                        // Decode the bitmap and store it as a JPG
                        Bitmap bitmap = BitmapUtility.getBitmapFromUri(context, imageFileUri);
                        FileOutputStream outputStream = new FileOutputStream(dst);
                        try {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                            bitmap.recycle();
                            outputStream.flush();
                        } finally {
                            outputStream.close();
                        }
                    }
                    addFileToDatabase(context, Uri.fromFile(dst), checksum);
                    id = checksum;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closes the cursor from either query above on every path, including after an
                // exception.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return id;
    }

    /**
     * Add file to database. Called from insertImage.
     * @param context Application context
     * @param src URI of the image file
     * @param id ID of the image
     */
    private static void addFileToDatabase(Context context, Uri src, String id) {
        // Inserts only when no row exists for this checksum, so inserting the same image twice
        // adds one row. Date and location are read from the file itself.
        Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(FotobounceContract.Images.getUri(), id), FotobounceContract.Images.getAllColumns(), null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                Location location = BitmapUtility.getImageLocation(context, src);
                Long date = BitmapUtility.getImageDate(context, src);
                Image image = new Image(id, src, date, location, null, null);
                FotobounceApplication.insertContent(image);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Get the java.io.File object corresponding to a content URI.
     * @param context Application context
     * @param uri Image content URI
     * @return java.io.File object corresponding to the image URI
     * @throws FileNotFoundException thrown if the image file can't be found
     */
    public static File getFileFromUri(Context context, Uri uri) throws FileNotFoundException {
        File src = null;
        Cursor cursor;
        // Only content and file schemes resolve. Any other scheme, a missing path or a file that
        // doesn't exist ends in FileNotFoundException.
        if (uri.getScheme().equals("content")) {
            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (columnIndex > -1) {
                    try {
                        // A null DATA value makes the File constructor throw NullPointerException.
                        // It is caught here and src stays null.
                        src = new File(cursor.getString(columnIndex));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            cursor.close();
        } else if (uri.getScheme().equals("file")) {
            src = new File(uri.getPath());
        }
        if (src == null || !src.exists()) {
            throw new FileNotFoundException();
        }
        return src;
    }

    /**
     * Get the MIME type of the image file
     * @param context Application context
     * @param uri Image content URI
     * @return MIME type of the image file
     */
    public static String getFileMimeType(Context context, Uri uri) {
        String mimeType = null;
        Cursor cursor;
        // Content URIs use the MediaStore MIME column and file URIs are looked up by extension.
        // Any other scheme gives null.
        if (uri.getScheme().equals("content")) {
            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(uri, new String[] {MediaStore.Images.Media.MIME_TYPE}, null, null, null);
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
                if (columnIndex > -1) {
                    try {
                        mimeType = cursor.getString(columnIndex);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            cursor.close();
        } else if (uri.getScheme().equals("file")) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return mimeType;
    }

    /**
     * Delete image file specified by photo URI
     * @param context Application context
     * @param photoUri URI of the photo
     * @return true if the image file was deleted, false otherwise
     */
    public static boolean deleteImage(Context context, Uri photoUri) {
        if (photoUri != null) {
            try {
                File imageFile = ImageFileUtility.getFileFromUri(context, photoUri);
                // The database entry is removed only after the file itself is deleted. A null URI,
                // a missing file or a failed delete returns false and leaves the database
                // unchanged.
                if (imageFile.delete()) {
                    // Built with only the photo URI.
                    Image image = new Image(null, photoUri, null);
                    FotobounceApplication.deleteContent(image);
                    return true;
                }
            } catch (FileNotFoundException e) {
                // the file does not exist
            }
        }
        return false;
    }
}
