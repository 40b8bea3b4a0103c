/*
 * Runs one tagging step of the tutorial. It shows a sample photo chosen by the "photoId" extra and
 * lists two people in it. Tapping an untagged person, either in the list or on the photo, opens
 * the Tagging screen with the matching face image. Names already given to faces are read from
 * TutorialPreferences, keyed by a face drawable id as a string, with a name string id as the
 * value. The default first photo lists two untagged children, and tagging from it clears the
 * stored names; each follow-up photo lists one person already named on the first photo and one
 * still to tag.
 */
package com.dalvinex.fototiger.library.ui.tutorial;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvinex.fototiger.library.R;
import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.app.TutorialPreferences;

public class Review extends ActionBarActivity {

    /**
     * Drawable id of the photo shown; it selects the tag list in onCreate, the analytics label in
     * onStart and the face that onTagClick opens.
     */
    private int mImageResourceId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FotobounceApplication.getApplication().setCustomActionBar(this,R.string.activity_introduction);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_tutorial1);
        final ImageView imageView = (ImageView) findViewById(R.id.image);

        final TagsAdapter adapter = new TagsAdapter(this);

        ListView tagsView = (ListView) findViewById(R.id.tags);
        tagsView.setAdapter(adapter);
        tagsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                // List taps reach onTagClick even for tagged rows, which on a follow-up photo
                // leads to the already-tagged dialog.
                Tag tag = adapter.getItem(i);
                onTagClick(tag);
            }
        });

        Intent intent = getIntent();
        // Defaults to the first tutorial photo when the extra is absent.
        mImageResourceId = intent.getIntExtra("photoId", R.drawable.tutorial1);
        int taggedPersonNameId;
        TextView tooltip;
        if (mImageResourceId == R.drawable.tutorial2a) {
            // Looks up the name the user gave the daughter on the first photo, so her row and the
            // tooltip can show it.
            taggedPersonNameId = TutorialPreferences.getPreferences().getInt(String.valueOf(R.drawable.tutorial1_face_daughter), 0);
            // The dad is still untagged and carries his face region as fractions of the image
            // view's width and height; the daughter row is marked tagged and has no bounds.
            adapter.addAll(new Tag(R.drawable.tutorial2a_thumbnail_dad, R.string.tag_list_tap_to_tag, new RectF(0.092f, 0.127f, 0.498f, 0.471f)),
                    new Tag(R.drawable.tutorial2a_thumbnail_daughter, taggedPersonNameId, true));
            tooltip = (TextView) findViewById(R.id.tooltip2);
            tooltip.setText(getResources().getString(R.string.tutorial6, getResources().getString(taggedPersonNameId)));
        } else if (mImageResourceId == R.drawable.tutorial2b) {
            taggedPersonNameId = TutorialPreferences.getPreferences().getInt(String.valueOf(R.drawable.tutorial1_face_son), 0);
            // Here the son is the tagged row and the mom carries the touchable face region.
            adapter.addAll(new Tag(R.drawable.tutorial2b_thumbnail_son, taggedPersonNameId, true),
                    new Tag(R.drawable.tutorial2b_thumbnail_mom, R.string.tag_list_tap_to_tag, new RectF(0.267f, 0.071f, 0.706f, 0.443f)));
            tooltip = (TextView) findViewById(R.id.tooltip2);
            tooltip.setText(getResources().getString(R.string.tutorial6, getResources().getString(taggedPersonNameId)));
        } else {
            // The first photo uses the other tooltip and offers both children as untagged rows
            // with regions.
            tooltip = (TextView) findViewById(R.id.tooltip1);
            adapter.addAll(new Tag(R.drawable.tutorial1_thumbnail_son, R.string.tag_list_tap_to_tag, new RectF(0.047f, 0.24f, 0.414f, 0.55f)),
                    new Tag(R.drawable.tutorial1_thumbnail_daughter, R.string.tag_list_tap_to_tag, new RectF(0.483f, 0.162f, 0.85f, 0.472f)));
        }
        // Each branch above picks the tooltip, so exactly one of the two is shown.
        tooltip.setVisibility(View.VISIBLE);
        imageView.setImageResource(mImageResourceId);
        // Lets a tap directly on a face in the photo act like tapping its list row.
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // Raw screen coordinates minus the view's screen position give view-relative
                    // coordinates, which are then divided by the view size to get fractions from 0
                    // to 1. For a view at screen x 100 that is 500 wide, a raw x of 300 becomes
                    // 0.4.
                    float x = motionEvent.getRawX();
                    float y = motionEvent.getRawY();
                    int[] viewWindowLocation = new int[2];
                    imageView.getLocationOnScreen(viewWindowLocation);
                    x -= viewWindowLocation[0];
                    y -= viewWindowLocation[1];
                    float w = imageView.getWidth();
                    float h = imageView.getHeight();
                    x /= w;
                    y /= h;
                    for (int i=0; i<adapter.getCount(); i++) {
                        Tag tag = adapter.getItem(i);
                        // The tagged check comes first because tagged rows were built without
                        // bounds; the first untagged region containing the point wins.
                        if (!tag.tagged && tag.bounds.contains(x, y)) {
                            onTagClick(tag);
                            break;
                        }
                    }
                }
                // Never consumes the event, so the image view's own touch handling still runs.
                return false;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tutorial, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any menu item, including the Up arrow, leads here. It restarts the parent activity in a
        // new task that clears the back stack, or just finishes when no parent is declared.
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        if(upIntent != null){
            upIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(upIntent);
        }else{
            this.finish();
        }

        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart follows onCreate, so the photo id is already set when the analytics label is
        // picked.
        if (mImageResourceId == R.drawable.tutorial2a) {
            FotobounceApplication.getApplication().trackEvent(FotobounceApplication.AnalyticsCategories.ONBOARDING, "Tutorial page 4 (dad)");
        } else if (mImageResourceId == R.drawable.tutorial2b) {
            FotobounceApplication.getApplication().trackEvent(FotobounceApplication.AnalyticsCategories.ONBOARDING, "Tutorial page 4 (mom)");
        } else {
            FotobounceApplication.getApplication().trackEvent(FotobounceApplication.AnalyticsCategories.ONBOARDING, "Tutorial page 1");
        }
    }

    private void onTagClick(Tag tag) {
        int faceImageResourceId;
        // On a follow-up photo only the untagged person opens Tagging, with the dad or mom face
        // image.
        if (mImageResourceId == R.drawable.tutorial2a && !tag.tagged) {
            faceImageResourceId = R.drawable.tutorial2a_face_dad;
        } else if (mImageResourceId == R.drawable.tutorial2b && !tag.tagged) {
            faceImageResourceId = R.drawable.tutorial2b_face_mom;
        } else if (mImageResourceId == R.drawable.tutorial1) {
            if (tag.drawableResourceId == R.drawable.tutorial1_thumbnail_son) {
                faceImageResourceId = R.drawable.tutorial1_face_son;
            } else {
                faceImageResourceId = R.drawable.tutorial1_face_daughter;
            }
            TutorialPreferences.getPreferences().edit().clear().apply();
        } else {
            // Reached for the already-tagged person on a follow-up photo: it shows a dialog naming
            // them and opens nothing.
            new AlertDialog.Builder(this).setMessage(getString(R.string.already_tagged, getString(tag.textResourceId))).setNegativeButton(android.R.string.ok, null).show();
            return;
        }
        Intent intent = new Intent(this, Tagging.class);
        // Tagging receives only the face drawable id, under "imageResourceId".
        intent.putExtra("imageResourceId", faceImageResourceId);
        startActivity(intent);
    }

    /**
     * One row of the tag list: a thumbnail drawable, a label string id and a tagged flag. Untagged
     * rows also hold their face region as fractions of the image view.
     */
    public static class Tag {
        public Tag(int drawableResourceId, int textResourceId, boolean tagged) {
            this.drawableResourceId = drawableResourceId;
            this.textResourceId = textResourceId;
            this.tagged = tagged;
        }
        public Tag(int drawableResourceId, int textResourceId, RectF bounds) {
            this(drawableResourceId, textResourceId, false);
            this.bounds = bounds;
        }
        public int drawableResourceId;
        public int textResourceId;
        public boolean tagged;
        public RectF bounds;
    }

    /**
     * Renders each Tag row with its thumbnail as a 64x64 left compound drawable.
     */
    public static class TagsAdapter extends ArrayAdapter<Tag> {
        public TagsAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1);
        }
        @Override
        public int getCount() {
            // Reports two rows regardless of how many were added; each onCreate branch adds
            // exactly two, and the touch loop uses this count.
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Reuses a recycled row when the list supplies one.
                convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            Tag tag = getItem(position);
            TextView label = (TextView) convertView.findViewById(android.R.id.text1);
            // Tagged rows get a half-white background with black text, and untagged ones a
            // half-red background with white text.
            if (tag.tagged) {
                convertView.setBackgroundResource(R.color.fiftypercentwhite);
                label.setTextColor(getContext().getResources().getColor(R.color.black));
            } else {
                convertView.setBackgroundResource(R.color.fiftypercentred);
                label.setTextColor(getContext().getResources().getColor(R.color.white));
            }
            label.setText(tag.textResourceId);
            Drawable faceDrawable = getContext().getResources().getDrawable(tag.drawableResourceId);
            // setCompoundDrawables draws with the drawable's own bounds, so they must be set here.
            faceDrawable.setBounds(0, 0, 64, 64);
            label.setCompoundDrawables(faceDrawable, null, null, null);
            label.setCompoundDrawablePadding(8);
            return convertView;
        }
    }

}
