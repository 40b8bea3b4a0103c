/*
 * Shows one image as a page, keyed by a bitmap checksum from the fragment's arguments, with a
 * toolbar of tag and caption buttons that choose which child fragments are visible. On first
 * creation it adds image, image-tags, tags and caption child fragments. Loaders feed it the image
 * row, the image's faces and, once an upload id is set, the upload row, which adds, updates or
 * removes an upload child fragment. Local broadcasts from the host activity toggle full screen,
 * ask the subclass to create an upload, or dismiss it. The nested caption and tags fragments load
 * the image again by checksum, and the tags fragment lists faces through TagsAdapter, marking
 * unreviewed faces reviewed in the background.
 */
package com.dalvinex.fototiger.library.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvinex.detreclib.DetRecLib;
import com.dalvinex.detreclib.recognition.FaceRecognition;
import com.dalvinex.fototiger.library.R;
import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.app.IntentAction;
import com.dalvinex.fototiger.library.app.IntentExtra;
import com.dalvinex.fototiger.library.contentprovider.FotobounceContract;
import com.dalvinex.fototiger.library.model.Face;
import com.dalvinex.fototiger.library.model.FotobounceAccount;
import com.dalvinex.fototiger.library.model.Image;
import com.dalvinex.fototiger.library.model.Upload;
import com.dalvinex.fototiger.library.model.cursorloaders.ImageFacesLoader;
import com.dalvinex.fototiger.library.model.cursorloaders.ImageLoader;
import com.dalvinex.fototiger.library.util.BitmapUtility;
import com.dalvinex.fototiger.library.util.DisplayUtility;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Subclasses supply how an upload is created and which fragment class shows it. onStart casts the
 * host activity to BaseReview, so the fragment can only be hosted by that activity or a subclass
 * of it.
 */
public abstract class BaseImagePageFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Image row delivered by LOADER_IMAGE; null until it arrives, when no row matches the
     * checksum, and after the view is destroyed.
     */
    private Image mImage;
    /**
     * Toolbar container; the global layout listener sets its margins, and full-screen mode hides
     * it.
     */
    private View mReviewTools;
    /**
     * Holds only TAGS and CAPTION; IMAGE_TAGS has no button, so looking it up here yields null.
     */
    private HashMap<FragmentTag,ImageView> mButtons;
    /**
     * Currently selected toolbar button; null means none is selected and the editing fragments are
     * hidden.
     */
    private FragmentTag mCurrentButtonIndex = null;
    /**
     * Button clicked automatically once both image and faces have loaded; TAGS unless the saved
     * state names CAPTION.
     */
    private FragmentTag mSavedButtonIndex = null;
    /**
     * Last icon resource put on the tags button, so an unchanged icon is not set again; 0 means
     * none has been set for this view.
     */
    private int mTagIconResourceId;
    /**
     * True while the tags button's endless rotation runs, so updateTagsButton starts it at most
     * once and knows when to clear it.
     */
    private boolean mIsTagButtonAnimating = false;
    /**
     * Set once the loaded image reports it is processed; this class only ever sets it to true.
     */
    private boolean mImageIsProcessed = false;
    /**
     * Faces of the image, rebuilt on each faces delivery; null until the first delivery, empty
     * when the image has no faces.
     */
    private List<Face> mImageFaces;
    /**
     * Maps each child fragment to its tag in the child fragment manager; onDestroyView clears it
     * and onCreateView fills it again.
     */
    private final HashMap<FragmentTag, String> mFragmentTags = new HashMap<>();
    private boolean mIsFullScreen = false;
    /**
     * Kept so onDestroyView removes the exact listener instance that onViewCreated added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;
    private static final String UPLOAD_FRAGMENT_TAG = "upload";
    /**
     * Upload row currently followed by LOADER_UPLOAD; saved and restored across state changes.
     */
    private Long mUploadId = null;

    /**
     * CAPTION's ordinal is written to the saved state, so reordering these constants changes which
     * button a restored page selects.
     */
    private enum FragmentTag {
        TAGS,
        CAPTION,
        IMAGE_TAGS
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment instance can outlive its view, and onDestroyView empties this map, so it is
        // refilled for every new view.
        if (mFragmentTags.isEmpty()) {
            mFragmentTags.put(FragmentTag.CAPTION, "caption");
            mFragmentTags.put(FragmentTag.TAGS, "tag");
            mFragmentTags.put(FragmentTag.IMAGE_TAGS, "imageTags");
        }
        View rootView = inflater.inflate(R.layout.fragment_review_page, container, false);
        String bitmapChecksum = null;
        Bundle args = getArguments();
        if (args != null) {
            // The checksum is also written under the application's extra key into the same bundle,
            // which is the key the caption and tags children read.
            bitmapChecksum = args.getString("bitmap_checksum");
            // Children are added only on first creation; after a restore the child fragment
            // manager recreates them under the same tags, and adding again would duplicate them.
            if (savedInstanceState == null) {
                args.putString(FotobounceApplication.EXTRA_BITMAP_CHECKSUM, bitmapChecksum);
                ImageFragment imageFragment = new ImageFragment();
                // Each child gets its own copy of the arguments, so later changes to one bundle do
                // not reach the others.
                imageFragment.setArguments(new Bundle(args));
                TagsFragment tagsFragment = new TagsFragment();
                tagsFragment.setArguments(new Bundle(args));
                ImageTagsFragment imageTagsFragment = new ImageTagsFragment();
                imageTagsFragment.setArguments(new Bundle(args));
                CaptionFragment captionFragment = new CaptionFragment();
                captionFragment.setArguments(new Bundle(args));
                // Image and image-tags share the image container and tags and caption share the
                // editing container; everything except the image starts hidden and is shown later
                // through setVisibleEditingFragments.
                getChildFragmentManager().beginTransaction()
                        .add(R.id.image_container, imageFragment, "image")
                        .add(R.id.image_container, imageTagsFragment, mFragmentTags.get(FragmentTag.IMAGE_TAGS))
                        .add(R.id.editing_fragments, tagsFragment, mFragmentTags.get(FragmentTag.TAGS))
                        .add(R.id.editing_fragments, captionFragment, mFragmentTags.get(FragmentTag.CAPTION))
                        .hide(imageTagsFragment)
                        .hide(tagsFragment)
                        .hide(captionFragment)
                        .commit();
            }
        }
        mReviewTools = rootView.findViewById(R.id.review_container);
        mButtons = new HashMap<FragmentTag,ImageView>();
        mButtons.put(FragmentTag.TAGS, (ImageView) rootView.findViewById(R.id.tag_icon));
        mButtons.get(FragmentTag.TAGS).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the selected tags button deselects it, hides every child, then shows
                // only the image-tags overlay again.
                if (mCurrentButtonIndex != FragmentTag.TAGS) {
                    showTags();
                } else {
                    resetButtons();
                    setVisibleEditingFragments(new FragmentTag[]{FragmentTag.IMAGE_TAGS});
                }
            }
        });
        mButtons.put(FragmentTag.CAPTION, (ImageView) rootView.findViewById(R.id.caption_icon));
        mButtons.get(FragmentTag.CAPTION).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the selected caption button deselects it and leaves all three children
                // hidden, the image-tags overlay included.
                if (mCurrentButtonIndex != FragmentTag.CAPTION) {
                    showCaption();
                } else {
                    resetButtons();
                }
            }
        });
        // Only a saved ordinal equal to CAPTION's (1) changes the default; a missing key or any
        // other value keeps TAGS.
        mSavedButtonIndex = FragmentTag.TAGS;
        if (savedInstanceState != null && savedInstanceState.containsKey("currentButtonIndex")) {
            if (savedInstanceState.getInt("currentButtonIndex") == FragmentTag.CAPTION.ordinal()) {
                mSavedButtonIndex = FragmentTag.CAPTION;
            }
        }
        // Without a checksum no image or faces loader starts, so the saved button is never clicked
        // automatically. initLoader reconnects to existing loaders after a configuration change
        // instead of querying again.
        if (bitmapChecksum != null) {
            Bundle params = new Bundle();
            params.putString("bitmap_checksum", bitmapChecksum);
            getLoaderManager().initLoader(LOADER_IMAGE, params, this);
            getLoaderManager().initLoader(LOADER_FACES, new Bundle(params), this);
        }
        // A restored upload id goes through setUploadId, which restarts the upload loader and
        // starts the upload service once more with that id.
        if (savedInstanceState != null && savedInstanceState.containsKey(IntentExtra.UPLOAD_ID.toString())) {
            long uploadId = savedInstanceState.getLong(IntentExtra.UPLOAD_ID.toString(), -1L);
            if (uploadId > -1L) {
                setUploadId(uploadId);
            }
        }
        return rootView;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(mLayoutListener);
        // The new view's tools and tags button start from their layout again.
        mIsFullScreen = false;
        mTagIconResourceId = 0;
        mIsTagButtonAnimating = false;
        mReviewTools = null;
        mImage = null;
        mImageFaces = null;
        mButtons = null;
        // With no selection, the next moment both image and faces are loaded triggers a click on
        // the saved button again.
        mCurrentButtonIndex = null;
        mFragmentTags.clear();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Removed in onDestroyView, as it uses this view's tools.
        getActivity().getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener can fire after the fragment has left its activity, so every step
                // checks the activity and window first.
                if (getActivity() != null && getActivity().getWindow() != null && getActivity().getWindow().getDecorView() != null) {
                    Rect windowRect = new Rect();
                    getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(windowRect);
                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                    Point displaySize = new Point();
                    // getRealSize includes the system bars. On the API levels from 13 to 16 the
                    // hidden raw size methods are called by reflection; any failure is printed and
                    // leaves both sizes at 0.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        display.getRealSize(displaySize);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                        try {
                            Method getRawWidthMethod = Display.class.getMethod("getRawWidth");
                            Method getRawHeightMethod = Display.class.getMethod("getRawHeight");
                            displaySize.x = (Integer)getRawWidthMethod.invoke(display);
                            displaySize.y = (Integer)getRawHeightMethod.invoke(display);
                        } catch (NoSuchMethodException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    }
                    // Both sizes still 0 means neither way worked, so the size comes from
                    // DisplayUtility instead.
                    if (displaySize.x == 0 && displaySize.y == 0) {
                        displaySize = DisplayUtility.getDisplaySize(getActivity());
                    }
                    // Calculate actual size available
                    int bottomMargin = displaySize.y - windowRect.bottom;
                    // Example: a 1080 by 1920 display with a visible frame from top 75 to bottom
                    // 1776 and a 168 pixel action bar gives bottomMargin 144 and topMargin 243,
                    // keeping the tools clear of the status bar, action bar and navigation bar or
                    // keyboard.
                    int topMargin = windowRect.top;
                    int actionBarHeight = 0;
                    TypedValue tv = new TypedValue();
                    // The action bar height stays 0 when the theme does not define actionBarSize.
                    if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                        actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                    }
                    int rightMargin = displaySize.x - windowRect.right;
                    int leftMargin = windowRect.left;
                    // New parameters are built from the current ones and the four margins replace
                    // theirs before being applied.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(mReviewTools.getLayoutParams());
                    layoutParams.bottomMargin = bottomMargin;
                    layoutParams.topMargin = topMargin + actionBarHeight;
                    layoutParams.rightMargin = rightMargin;
                    layoutParams.leftMargin = leftMargin;
                    mReviewTools.setLayoutParams(layoutParams);
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        boolean isFullScreen = ((BaseReview)getActivity()).getIsFullScreen();
        setFullScreen(isFullScreen);
        IntentFilter intentFilter = new IntentFilter(BaseReview.ACTION_TOGGLE_FULL_SCREEN);
        intentFilter.addAction(BaseReview.ACTION_UPLOAD_IMAGE);
        intentFilter.addAction(BaseReview.ACTION_DISMISS_UPLOAD);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    // Local broadcast receiver

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A toggle without the full-screen extra is ignored rather than treated as false.
            if (intent != null && intent.getAction().equals(BaseReview.ACTION_TOGGLE_FULL_SCREEN) && intent.hasExtra(BaseReview.EXTRA_FULL_SCREEN)) {
                setFullScreen(intent.getBooleanExtra(BaseReview.EXTRA_FULL_SCREEN, false));
            } else if (intent != null && intent.getAction().equals(BaseReview.ACTION_UPLOAD_IMAGE) && intent.hasExtra("bitmap_checksum") && intent.getStringExtra("bitmap_checksum").equals(getArguments().getString("bitmap_checksum"))) {
                // If the image row has not loaded yet the upload request is dropped.
                if (mImage != null) {
                    new AsyncTask<Image,Void,Void>() {
                        @Override
                        protected Void doInBackground(Image... params) {
                            // The subclass creates the upload on a background thread. A failure
                            // passes null, which clears any current upload id, while success
                            // passes the new id.
                            createImageUpload(params[0], new RequestUploadCallback() {
                                @Override
                                public void onUploadCreationFailed() {
                                    onUpload(null);
                                }

                                @Override
                                public void onUploadCreated(long uploadId) {
                                    onUpload(uploadId);
                                }
                            });
                            return null;
                        }

                        // Callbacks may arrive on any thread, so the id is posted to the main
                        // looper before touching loaders and fragments.
                        private void onUpload(final Long uploadId) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    setUploadId(uploadId);
                                }
                            });
                        }
                    }.execute(mImage);
                }
            } else if (intent != null && intent.getAction().equals(BaseReview.ACTION_DISMISS_UPLOAD) && intent.hasExtra("bitmap_checksum") && intent.getStringExtra("bitmap_checksum").equals(getArguments().getString("bitmap_checksum"))) {
                // Dismissing clears the id, destroys the upload loader and so removes the upload
                // fragment through onLoaderReset.
                setUploadId(null);
            }

        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mUploadId != null) {
            outState.putLong(IntentExtra.UPLOAD_ID.toString(), mUploadId);
        }
        if (mCurrentButtonIndex != null) {
            outState.putInt("currentButtonIndex", mCurrentButtonIndex.ordinal());
        }
    }

    private void setFullScreen(boolean value)
    {
        if (value != mIsFullScreen) {
            mIsFullScreen = value;
            Fragment imageTags = getChildFragmentManager().findFragmentByTag(mFragmentTags.get(FragmentTag.IMAGE_TAGS));
            if (value) {
                mReviewTools.setVisibility(View.GONE);
                if (imageTags != null) {
                    getChildFragmentManager().beginTransaction().hide(imageTags).commit();
                }
            } else {
                mReviewTools.setVisibility(View.VISIBLE);
                if (imageTags != null) {
                    getChildFragmentManager().beginTransaction().show(imageTags).commit();
                }
            }
        }
    }

    private void setUploadId(Long uploadId)
    {
        if (uploadId == null) {
            mUploadId = null;
            try {
                getLoaderManager().destroyLoader(LOADER_UPLOAD);
            } catch (Exception e) {}
        } else if (mUploadId == null || !mUploadId.equals(uploadId)) {
            mUploadId = uploadId;
            getLoaderManager().restartLoader(LOADER_UPLOAD, null, this);
            // Start the upload service
            Intent serviceIntent = createUploadServiceIntent();
            serviceIntent.putExtra(IntentExtra.UPLOAD_ID.toString(), mUploadId);
            FotobounceApplication.getAppContext().startService(serviceIntent);
        }
    }

    private void resetButtons()
    {
        mCurrentButtonIndex = null;
        if (mButtons != null) {
            // The caption icon shows whether a caption exists; a blank or null label counts as
            // none.
            if (mImage != null && !TextUtils.isEmpty(mImage.getLabel())) {
                mButtons.get(FragmentTag.CAPTION).setImageResource(R.drawable.ic_toolbar_caption_entered);
            } else {
                mButtons.get(FragmentTag.CAPTION).setImageResource(R.drawable.ic_toolbar_caption);
            }
            updateTagsButton();
        }
        if (getActivity() != null) {
            View focusedView = getActivity().getCurrentFocus();
            if (focusedView != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }
            FragmentManager manager = getChildFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            for (String fragmentTag : mFragmentTags.values()) {
                Fragment fragment = manager.findFragmentByTag(fragmentTag);
                if (fragment != null) {
                    transaction.hide(fragment);
                }
            }
            // An empty transaction, when no child fragment is found, is not committed.
            if (!transaction.isEmpty()) {
                transaction.commitAllowingStateLoss();
            }
        }
    }

    public void showCaption()
    {
        if (getActivity() != null && mButtons != null) {
            resetButtons();
            mCurrentButtonIndex = FragmentTag.CAPTION;
            updateButtonIcons();
            setVisibleEditingFragments(new FragmentTag[]{FragmentTag.CAPTION});
        }
    }

    public void showTags()
    {
        if (getActivity() != null && mButtons != null) {
            resetButtons();
            mCurrentButtonIndex = FragmentTag.TAGS;
            updateButtonIcons();
            setVisibleEditingFragments(new FragmentTag[]{FragmentTag.IMAGE_TAGS, FragmentTag.TAGS});
        }
    }

    private void setVisibleEditingFragments(FragmentTag[] tags)
    {
        FragmentTransaction tx = getChildFragmentManager().beginTransaction();
        List<FragmentTag> tagList = Arrays.asList(tags);
        for (FragmentTag tag : mFragmentTags.keySet()) {
            Fragment fragment = getChildFragmentManager().findFragmentByTag(mFragmentTags.get(tag));
            if (fragment != null) {
                if (tagList.contains(tag)) {
                    tx.show(fragment);
                } else {
                    tx.hide(fragment);
                }
            }
        }
        if (!tx.isEmpty()) {
            tx.commitAllowingStateLoss();
        }
    }

    private void updateButtonIcons()
    {
        if (getActivity() != null) {
            if (mCurrentButtonIndex == FragmentTag.CAPTION) {
                if (mImage != null && !TextUtils.isEmpty(mImage.getLabel())) {
                    mButtons.get(FragmentTag.CAPTION).setImageResource(R.drawable.ic_toolbar_caption_selected_entered);
                } else {
                    mButtons.get(FragmentTag.CAPTION).setImageResource(R.drawable.ic_toolbar_caption_selected);
                }
            } else if (mCurrentButtonIndex == FragmentTag.TAGS) {
                updateTagsButton();
            }
        }
    }

    private void updateTagsButton()
    {
        if (getActivity() != null && mImage != null && mImageFaces != null) {
            boolean facesUnreviewed = false;
            boolean facesTagged = false;
            // The scan stops early once both an unreviewed face and a tagged face have been seen.
            for (Face face : mImageFaces) {
                if (face.getDateReviewed() == null) {
                    facesUnreviewed = true;
                }
                if (face.hasContact()) {
                    facesTagged = true;
                }
                if (facesUnreviewed && facesTagged) {
                    break;
                }
            }
            if (!mImageIsProcessed) {
                int icon = R.drawable.ic_toolbar_refresh;
                if (mCurrentButtonIndex == FragmentTag.TAGS) icon = R.drawable.ic_toolbar_refresh_selected;
                if (mTagIconResourceId != icon) {
                    mButtons.get(FragmentTag.TAGS).setImageResource(icon);
                    mTagIconResourceId = icon;
                }
                if (!mIsTagButtonAnimating) {
                    mIsTagButtonAnimating = true;
                    RotateAnimation animation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    animation.setInterpolator(new LinearInterpolator());
                    animation.setDuration(2000);
                    animation.setRepeatCount(Animation.INFINITE);
                    mButtons.get(FragmentTag.TAGS).startAnimation(animation);
                }
                return;
            }
            // Once processed, the spin is stopped and a tag icon chosen.
            if (mIsTagButtonAnimating) {
                mIsTagButtonAnimating = false;
                mButtons.get(FragmentTag.TAGS).clearAnimation();
            }
            // Unreviewed faces take priority over tagged ones, then plain; each has a selected
            // variant. Example: one reviewed face with a contact and one unreviewed face, with
            // tags selected, gives the selected unreviewed icon.
            int icon = R.drawable.ic_toolbar_tag;
            if (facesUnreviewed && mCurrentButtonIndex == FragmentTag.TAGS) {
                icon = R.drawable.ic_toolbar_tag_selected_unreviewed;
            } else if (facesUnreviewed) {
                icon = R.drawable.ic_toolbar_tag_unreviewed;
            } else if (facesTagged && mCurrentButtonIndex == FragmentTag.TAGS) {
                icon = R.drawable.ic_toolbar_tag_selected_entered;
            } else if (facesTagged) {
                icon = R.drawable.ic_toolbar_tag_entered;
            } else if (mCurrentButtonIndex == FragmentTag.TAGS) {
                icon = R.drawable.ic_toolbar_tag_selected;
            }
            if (mTagIconResourceId != icon) {
                mButtons.get(FragmentTag.TAGS).setImageResource(icon);
                mTagIconResourceId = icon;
            }
        }
    }

    // Loader manager

    private static final int LOADER_IMAGE = 0;
    /**
     * Ids within this fragment's own loader manager; the nested fragments each have their own
     * manager, so their reuse of these numbers does not collide.
     */
    private static final int LOADER_FACES = 1;
    private static final int LOADER_UPLOAD = 2;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle params) {
        CursorLoader loader = null;
        switch (id) {
            case LOADER_IMAGE:
                loader = new ImageLoader(params.getString("bitmap_checksum"));
                break;
            case LOADER_FACES:
                loader = new ImageFacesLoader(params.getString("bitmap_checksum"));
                break;
            case LOADER_UPLOAD:
                if (mUploadId != null) {
                    loader = new CursorLoader(getActivity(), ContentUris.withAppendedId(FotobounceContract.Uploads.getUri(), mUploadId), FotobounceContract.Uploads.getAllColumns(), null, null, null);
                }
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case LOADER_IMAGE:
                // Only the first row is used; when there is none a toast reports it and the method
                // returns before any button update.
                mImage = null;
                if (cursor != null && cursor.moveToFirst()) {
                    mImage = Image.createFromCursor(cursor);
                }
                if (mImage == null) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.image_not_found), Toast.LENGTH_SHORT).show();
                    return;
                } else if (mImage.isProcessed()) {
                    // The processed flag is set here but never cleared, so a later unprocessed row
                    // leaves it true.
                    mImageIsProcessed = true;
                }
                break;
            case LOADER_FACES:
                // A new list is built from every row on each delivery, replacing the previous one.
                mImageFaces = new ArrayList<Face>();
                if (cursor != null && cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        mImageFaces.add(Face.fromCursor(cursor));
                        cursor.moveToNext();
                    }
                }
                break;
            case LOADER_UPLOAD:
                // A row with the upload creates the upload fragment once by reflection, adds it
                // under its tag and hands it the upload. No row, or a failed instantiation,
                // removes any existing upload fragment instead.
                FragmentManager mgr = getChildFragmentManager();
                BaseImageUploadFragment fragment = (BaseImageUploadFragment)mgr.findFragmentByTag(UPLOAD_FRAGMENT_TAG);
                if (cursor != null && cursor.moveToFirst()) {
                    Upload upload = Upload.fromCursor(cursor);
                    try {
                        if (fragment == null) {
                            fragment = getImageUploadFragmentClass().newInstance();
                            mgr.beginTransaction().add(R.id.upload_container, fragment, UPLOAD_FRAGMENT_TAG).commit();
                        }
                        fragment.setUpload(upload);
                        return;
                    } catch (java.lang.InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
                if (fragment != null) {
                    mgr.beginTransaction().remove(fragment).commit();
                }
                return;
        }

        // Whenever both image and faces are loaded and nothing is selected, the saved button is
        // clicked, running showTags or showCaption; once a button is selected, each later delivery
        // only refreshes its icon.
        if (mImage != null && mImageFaces != null) {
            if (mCurrentButtonIndex == null && mSavedButtonIndex != null) {
                mButtons.get(mSavedButtonIndex).performClick();
            } else {
                updateButtonIcons();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case LOADER_IMAGE:
                mImage = null;
                break;
            case LOADER_FACES:
                mImageFaces = null;
                break;
            case LOADER_UPLOAD:
                FragmentManager mgr = getChildFragmentManager();
                Fragment existingFragment = mgr.findFragmentByTag(UPLOAD_FRAGMENT_TAG);
                if (existingFragment != null) {
                    mgr.beginTransaction().remove(existingFragment).commit();
                }
                return;
        }
        resetButtons();
    }

    /**
     * Called on a background thread with the loaded image; the implementation reports through
     * either callback method, which may be called from any thread.
     */
    protected abstract void createImageUpload(Image image, RequestUploadCallback uploadCallback);

    /**
     * Instantiated with newInstance, so the returned class needs an accessible no-argument
     * constructor.
     */
    protected abstract Class<? extends BaseImageUploadFragment> getImageUploadFragmentClass();

    /**
     * Default returns null; setUploadId calls putExtra on the result, so subclasses that create
     * uploads override this.
     */
    protected Intent createUploadServiceIntent() {
        return null;
    }

    /**
     * Reports the result of createImageUpload; a created id is followed by the upload loader and
     * service.
     */
    public static interface RequestUploadCallback {
        public void onUploadCreationFailed();
        public void onUploadCreated(long uploadId);
    }

    // Caption fragment
    public static class CaptionFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
        /**
         * Caption view, which shows the caption or a prompt, with a clear icon at its end when a
         * caption exists.
         */
        TextView mCaptionTextView;
        Image mImage;
        /**
         * Last touch x on the caption, recorded by the touch listener and read by the click
         * listener to tell a tap on the clear icon from one on the text.
         */
        float mTextViewTouchX;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_caption, container, false);
            mCaptionTextView = (TextView) rootView.findViewById(R.id.caption);
            // Returns false so the touch still produces the click handled below.
            mCaptionTextView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mTextViewTouchX = event.getX();
                    return false;
                }
            });
            mCaptionTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mImage != null) {
                        // Index 2 is the end drawable, set by setText only when a caption exists.
                        Drawable deleteIcon = mCaptionTextView.getCompoundDrawables()[2];
                        // Example: a 600 pixel wide view, a 64 pixel icon and 16 pixels right
                        // padding make any touch beyond x 520 clear the caption.
                        if (deleteIcon != null && mTextViewTouchX > mCaptionTextView.getWidth() - deleteIcon.getBounds().width() - mCaptionTextView.getPaddingRight()) {
                            // Clear the caption
                            mImage.setLabel(null);
                            // The change is persisted through the application before the view is
                            // updated.
                            FotobounceApplication.updateContent(mImage);
                            setText(null);
                        } else {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                            final EditText captionEditText = (EditText) LayoutInflater.from(getActivity()).inflate(R.layout.edit_text_multiline, null);
                            if (mImage.getLabel() != null) {
                                captionEditText.setText(mImage.getLabel());
                            }
                            dialogBuilder.setView(captionEditText);
                            dialogBuilder.setTitle(getActivity().getResources().getString(R.string.title_edit_comment));
                            dialogBuilder.setPositiveButton(getActivity().getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (getActivity() != null && captionEditText != null) {
                                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(captionEditText.getWindowToken(), 0);
                                    }
                                    // Surrounding whitespace is trimmed and an empty result is
                                    // stored as null, the same as no caption.
                                    String label = captionEditText.getText().toString().trim();
                                    if (label.length() == 0) {
                                        label = null;
                                    }
                                    mImage.setLabel(label);
                                    FotobounceApplication.updateContent(mImage);
                                    setText(label);
                                }
                            });
                            dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (getActivity() != null && captionEditText != null) {
                                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(captionEditText.getWindowToken(), 0);
                                    }
                                }
                            });
                            Dialog dialog = dialogBuilder.create();
                            // Focus is requested and the keyboard shown only once the dialog is on
                            // screen.
                            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialog) {
                                    captionEditText.requestFocus();
                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(captionEditText, InputMethodManager.SHOW_IMPLICIT);
                                }
                            });
                            dialog.show();
                        }
                    }
                }
            });
            // The arguments hold the checksum under the application's extra key, put there by the
            // parent before it copied them.
            getLoaderManager().initLoader(LOADER_IMAGE, getArguments(), this);
            return rootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            mImage = null;
            mCaptionTextView = null;
        }

        final void setText(String label)
        {
            if (mCaptionTextView != null) {
                if (label != null) {
                    label = label.trim();
                    if (label.length() == 0) {
                        label = null;
                    }
                }
                if (label == null) {
                    mCaptionTextView.setText(R.string.text_edit_prompt);
                    mCaptionTextView.setCompoundDrawables(null,null,null,null);
                } else {
                    mCaptionTextView.setText(label);
                    Drawable xIcon = getResources().getDrawable(R.drawable.ic_clear_black_24dp);
                    xIcon.setBounds(0,0,64,64);
                    mCaptionTextView.setCompoundDrawables(null,null,xIcon,null);
                }
            }
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            ImageLoader loader = null;
            if (args != null && args.containsKey(FotobounceApplication.EXTRA_BITMAP_CHECKSUM)) {
                String bitmapChecksum = args.getString(FotobounceApplication.EXTRA_BITMAP_CHECKSUM);
                loader = new ImageLoader(bitmapChecksum);
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if (data != null && data.moveToFirst()) {
                mImage = Image.createFromCursor(data);
                setText(mImage.getLabel());
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            mImage = null;
        }
    }

    // Tag List Fragment
    public static class TagsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

        /**
         * Ids within this fragment's own loader manager.
         */
        private static int LOADER_TAGS = 1;
        private static int LOADER_CONTACTS = 2;
        private static int LOADER_IMAGE = 3;
        /**
         * Becomes true once the image reports processed; it selects which extra row updateData
         * appends and stops the image loader.
         */
        private boolean mImageProcessed = false;
        private ListView mTagListView;
        String mBitmapChecksum;
        /**
         * Last touch x on the list, read by the item click listener to detect a tap on a row's
         * delete icon.
         */
        float mTagListTouchX;
        /**
         * Latest faces cursor from LOADER_TAGS, owned by the loader; updateData copies it for the
         * adapter.
         */
        private Cursor mFacesCursor;
        TagsAdapter mFacesAdapter;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle args = getArguments();
            if (args != null && args.containsKey(FotobounceApplication.EXTRA_BITMAP_CHECKSUM)) {
                mBitmapChecksum = args.getString(FotobounceApplication.EXTRA_BITMAP_CHECKSUM);
            }
            mFacesAdapter = new TagsAdapter(getActivity());
            View rootView = inflater.inflate(R.layout.fragment_tags, container, false);
            mTagListView = (ListView) rootView.findViewById(R.id.tags);
            // The adapter starts with no cursor; rows appear once updateData swaps one in.
            mTagListView.setAdapter(mFacesAdapter);
            mTagListView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mTagListTouchX = event.getX();
                    return false;
                }
            });
            mTagListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                    // A tap on the trailing delete icon of a real face deletes it; detected faces
                    // ask for confirmation first. The placeholder and add rows have no delete
                    // icon, so taps on them, like any other tap, open the faces screen.
                    if (mFacesAdapter != null) {
                        Cursor cursor = (Cursor) mFacesAdapter.getItem(position);
                        if (cursor.getColumnIndex("face_id") > -1) {
                            final Face face = Face.fromCursor(cursor);
                            Drawable deleteIcon = ((TextView)view.findViewById(android.R.id.text1)).getCompoundDrawables()[2];
                            if (face != null && deleteIcon != null && mTagListTouchX > view.getWidth() - deleteIcon.getBounds().width() - ((TextView)view.findViewById(android.R.id.text1)).getPaddingRight()) {
                                if (face.isDetectedFace()) {
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle(getActivity().getResources().getString(R.string.title_face_deleted))
                                            .setNegativeButton(R.string.undo, null)
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    deleteFace(face);
                                                }
                                            })
                                            .create().show();
                                } else {
                                    deleteFace(face);
                                }

                                return;
                            }
                        }
                        // The tapped position is passed as the face index, so the add row passes a
                        // position equal to the number of faces.
                        if (getActivity() != null) {
                            Intent intent = new Intent(IntentAction.getAction(IntentAction.Action.VIEW_FACES));
                            intent.putExtra(FotobounceApplication.EXTRA_BITMAP_CHECKSUM, mBitmapChecksum);
                            intent.putExtra(BaseFaceTagging.EXTRA_FACE_INDEX, position);
                            startActivity(intent);
                        }
                    }
                }
                final void deleteFace(Face face)
                {
                    try {
                        FotobounceApplication.deleteContent(face);
                    } catch (Exception e) {}
                }
            });
            // The contacts loader is not started here. The image loader tracks processing so the
            // extra row can switch from placeholder to add.
            getLoaderManager().initLoader(LOADER_TAGS, null, this);
            getLoaderManager().initLoader(LOADER_IMAGE, null, this);
            return rootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            mBitmapChecksum = null;
            mTagListView = null;
            mFacesAdapter = null;
            mFacesCursor = null;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            CursorLoader loader = null;
            if (mBitmapChecksum != null) {
                if (id == LOADER_TAGS) {
                    loader = new ImageFacesLoader(mBitmapChecksum);
                } else if (id == LOADER_IMAGE) {
                    loader = new ImageLoader(mBitmapChecksum);
                } else if (id == LOADER_CONTACTS && args != null && args.containsKey("contactIds")) {
                    String[] contactIds = args.getStringArray("contactIds");
                    String[] tokens = new String[contactIds.length];
                    Arrays.fill(tokens, "?");
                    List<String> selectionArgs = new ArrayList<String>();
                    selectionArgs.add(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                    selectionArgs.addAll(Arrays.asList(contactIds));
                    loader = new CursorLoader(getActivity(), ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME}, "mimetype=? AND raw_contact_id IN (" + TextUtils.join(",", tokens) + ")", selectionArgs.toArray(new String[0]), null);
                }
            }
            return loader;
        }

        private void updateData()
        {
            if (mFacesCursor != null && mBitmapChecksum != null && mFacesAdapter != null) {
                MatrixCursor cursor = new MatrixCursor(mFacesCursor.getColumnNames(), mFacesCursor.getCount()+1);
                Object[] dummyRow = new Object[mFacesCursor.getColumnCount()];
                Arrays.fill(dummyRow, null);
                int idIndex = mFacesCursor.getColumnIndex("_id");
                if (mFacesCursor.moveToFirst()) {
                    while (!mFacesCursor.isAfterLast()) {
                        Object[] row = new Object[dummyRow.length];
                        for (int i=0; i<mFacesCursor.getColumnCount(); i++) {
                            switch (mFacesCursor.getType(i)) {
                                case Cursor.FIELD_TYPE_INTEGER:
                                    row[i] = mFacesCursor.getLong(i);
                                    break;
                                case Cursor.FIELD_TYPE_FLOAT:
                                    row[i] = mFacesCursor.getFloat(i);
                                    break;
                                case Cursor.FIELD_TYPE_STRING:
                                    row[i] = mFacesCursor.getString(i);
                                    break;
                                default:
                                    row[i] = null;
                                    break;
                            }
                        }
                        cursor.addRow(row);
                        mFacesCursor.moveToNext();
                    }
                }
                if (!mImageProcessed) {
                    // Placeholder row while faces are being detected
                    dummyRow[idIndex] = 0;
                } else {
                    // Row for adding a new tag
                    dummyRow[idIndex] = -1;
                }
                cursor.addRow(dummyRow);
                mFacesAdapter.swapCursor(cursor);
            }
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            if (loader.getId() == LOADER_TAGS) {
                if (cursor.moveToFirst()) {
                    // Extract faces for processing
                    int originalCursorPosition = cursor.getPosition();
                    // Faces are read once here so the background pass works on plain objects
                    // rather than the loader's cursor.
                    final ArrayList<Face> faces = new ArrayList<Face>();
                    while (!cursor.isAfterLast()) {
                        Face face = Face.fromCursor(cursor);
                        faces.add(face);
                        cursor.moveToNext();
                    }
                    cursor.move(originalCursorPosition);
                    mFacesCursor = cursor;
                    updateData();

                    // Suggest contacts for unreviewed faces
                    new AsyncTask<Face,Void,ArrayList<ContentProviderOperation>>()
                    {

                        // Every unreviewed face gets an update setting its review time to now and
                        // its contact to a suggested raw contact of the app's account, or to its
                        // current contact when no suggestion resolves.
                        @Override
                        protected ArrayList<ContentProviderOperation> doInBackground(Face... faces) {
                            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                            if (faces.length > 0) {
                                for (Face face : faces) {
                                    if (face.getDateReviewed() == null) {
                                        Long rawContactId = face.getContactId();
                                        // Ask face recognition for a suggested contact
                                        if (DetRecLib.isInitialized() && face.getDetRecId() != null) {
                                            String contactLookupKey = null;
                                            try {
                                                contactLookupKey = FaceRecognition.suggestSubject(face.getDetRecId());
                                            } catch (SQLiteException e) {
                                                e.printStackTrace();
                                            } catch (OutOfMemoryError e) {
                                                e.printStackTrace();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            } catch (Error e) {
                                                e.printStackTrace();
                                            }
                                            // If a suggestion is offered, use its raw contact
                                            if (contactLookupKey != null) {
                                                // Find raw contact for contact
                                                Cursor contactCursor = FotobounceApplication.getAppContext().getContentResolver().query(ContactsContract.Contacts.CONTENT_LOOKUP_URI.buildUpon().appendPath(contactLookupKey).build(), new String[]{ContactsContract.Contacts._ID}, null, null, null);
                                                // The lookup key resolves to a contact id, and then
                                                // to the first raw contact of that contact under the
                                                // app's account.
                                                if (contactCursor.moveToFirst()) {
                                                    long contactId = contactCursor.getLong(0);
                                                    contactCursor.close();
                                                    contactCursor = FotobounceApplication.getAppContext().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, FotobounceAccount.get().type).appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, FotobounceAccount.get().name).build(), new String[]{ContactsContract.RawContacts._ID}, ContactsContract.RawContacts.CONTACT_ID + "=?", new String[]{String.valueOf(contactId)}, null);
                                                    if (contactCursor.moveToFirst()) {
                                                        rawContactId = contactCursor.getLong(0);
                                                    }
                                                }
                                                contactCursor.close();
                                            }

                                        }

                                        ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(FotobounceContract.Faces.getUri(), face.getId())).withValue("face_date_reviewed", System.currentTimeMillis()).withValue("contact_id", rawContactId);
                                        ops.add(op.build());
                                    }
                                }
                                return ops;
                            }
                            return ops;
                        }

                        @Override
                        protected void onPostExecute(ArrayList<ContentProviderOperation> operations) {
                            // The batch is applied on the main thread through a client for the
                            // faces provider, and the client is released even when the batch
                            // fails.
                            if (operations != null && !operations.isEmpty()) {
                                ContentProviderClient client = FotobounceApplication.getAppContext().getContentResolver().acquireContentProviderClient(FotobounceContract.Faces.getUri());
                                try {
                                    client.applyBatch(operations);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                } catch (OperationApplicationException e) {
                                    e.printStackTrace();
                                } finally {
                                    client.release();
                                }
                            }
                        }

                    }.execute(faces.toArray(new Face[0]));

                } else {
                    // An empty result is still stored, so the list shows only the extra row.
                    mFacesCursor = cursor;
                    updateData();
                }
            } else if (loader.getId() == LOADER_IMAGE) {
                // Before processing, each image delivery refreshes the extra row; once processed,
                // the loader is destroyed and later deliveries stop.
                if (cursor.moveToFirst()) {
                    if (!mImageProcessed) {
                        Image image = Image.createFromCursor(cursor);
                        if (image.isProcessed()) {
                            mImageProcessed = true;
                        }
                        updateData();
                        if (mImageProcessed) {
                            getLoaderManager().destroyLoader(LOADER_IMAGE);
                        }
                    }
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Only the faces loader feeds the adapter, so only its reset clears it.
            if (loader.getId() == LOADER_TAGS && mFacesAdapter != null) {
                mFacesAdapter.swapCursor(null);
            }
        }
    }

    // Faces cursor adapter
    public static class TagsAdapter extends CursorAdapter {
        /**
         * Starts with no cursor and no automatic requery; TagsFragment supplies cursors through
         * swapCursor.
         */
        public TagsAdapter(Context context) {
            super(context, null, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // Reset background
            view.setBackgroundResource(R.color.fiftypercentwhite);

            TextView textView = (TextView) view.findViewById(android.R.id.text1);
            textView.setTextColor(FotobounceApplication.getAppContext().getResources().getColor(R.color.black));
            Drawable faceDrawable = null;
            Drawable deleteIcon = null;

            int idIndex = cursor.getColumnIndex("_id");
            // Cursors without an _id column fall back to this aliased column name.
            if (idIndex == -1) {
                // Fall back to the aliased ROWID column
                idIndex = cursor.getColumnIndex("ROWID as '_id'");
            }
            try {
                if (idIndex > -1 && cursor.getLong(idIndex) > 0) {
                    Face face = Face.fromCursor(cursor);

                    if (face != null) {
                        // A face without a location or image, or whose bitmap cannot be read,
                        // shows the placeholder face.
                        if (face.hasLocation() && face.getFaceUri() != null) {
                            Bitmap faceBitmap = null;
                            try {
                                faceBitmap = BitmapUtility.getSquareBitmap(context, face.getFaceUri(), 32);
                            } catch (FileNotFoundException e) {}
                            if (faceBitmap != null) {
                                faceDrawable = new BitmapDrawable(context.getResources(), faceBitmap);
                            } else {
                                faceDrawable = context.getResources().getDrawable(R.drawable.placeholder_face);
                            }
                        } else {
                            // Use placeholder face
                            faceDrawable = context.getResources().getDrawable(R.drawable.placeholder_face);
                        }

                        // A face with a contact shows its name; otherwise the row turns red with
                        // white text asking the user to tag it.
                        boolean hasText = false;
                        if (face.getContactId() != null) {
                            hasText = true;
                            textView.setText(face.getContactName());
                        }
                        if (!hasText) {
                            textView.setText(context.getResources().getString(R.string.tag_list_tap_to_tag));
                            textView.setTextColor(context.getResources().getColor(R.color.white));
                            view.setBackgroundResource(R.color.fiftypercentred);
                        }

                        // Only face rows get the delete icon, which TagsFragment's click hit test
                        // depends on.
                        deleteIcon = context.getResources().getDrawable(R.drawable.ic_delete_black_24dp);
                        deleteIcon.setBounds(0, 0, 64, 64);

                    }

                } else if (idIndex > -1 && cursor.getLong(idIndex) == -1) {
                    faceDrawable = context.getResources().getDrawable(R.drawable.ic_add_black_24dp);
                    textView.setText(context.getResources().getString(R.string.tag_list_new_tag));
                } else {
                    faceDrawable = null;
                    textView.setText(context.getResources().getString(R.string.tag_list_looking_for_faces));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Bounds are set here because setCompoundDrawables uses them as given.
            if (faceDrawable != null) {
                faceDrawable.setBounds(0, 0, 64, 64);
            }
            textView.setCompoundDrawables(faceDrawable, null, deleteIcon, null);
            textView.setCompoundDrawablePadding(8);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The built-in one-line layout provides the text1 view that bindView and the click
            // handler look up.
            View view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
            return view;
        }
    }

}
