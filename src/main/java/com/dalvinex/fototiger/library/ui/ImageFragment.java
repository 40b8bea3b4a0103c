/*
 * Fragment that shows a single image, taken from the EXTRA_STREAM URI in its arguments, which must
 * be set. The image is decoded scaled to the display size and placed in imageView1.
 */
package com.dalvinex.fototiger.library.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalvinex.fototiger.library.R;
import com.dalvinex.fototiger.library.util.BitmapUtility;
import com.dalvinex.fototiger.library.util.DisplayUtility;

import java.io.FileNotFoundException;

public class ImageFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_image, container, false);
		Point displaySize = DisplayUtility.getDisplaySize(getActivity());
		try {
			Uri imageUri = getArguments().getParcelable(Intent.EXTRA_STREAM);
			Bitmap bmp = BitmapUtility.getBitmapFromUri(getActivity(), imageUri, displaySize.x, displaySize.y);
			ImageView imageView = (ImageView) view.findViewById(R.id.imageView1);
			imageView.setImageBitmap(bmp);
		} catch (FileNotFoundException e) {
			// If the file is missing, the view is still returned with an empty ImageView.
			e.printStackTrace();
		}
		return view;
	}
}
