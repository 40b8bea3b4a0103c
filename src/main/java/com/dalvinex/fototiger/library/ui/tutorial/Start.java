/*
 * Shows the tutorial's hub between tagging steps: a list of every person tagged so far, read from
 * TutorialPreferences, plus take-photo and pick-photo buttons. The list is built by checking four
 * face drawable ids as preference keys in a fixed order and mapping each stored name string id to
 * that person's thumbnail. With more than one tagged person the screen counts as the last page and
 * shows its two tooltips; otherwise it shows the first tooltip. Until the dad or mom has been
 * tagged, both buttons lead to Review with a follow-up photo instead of the real camera or picker.
 */
package com.dalvinex.fototiger.library.ui.tutorial;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvinex.fototiger.library.R;
import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.app.IntentAction;
import com.dalvinex.fototiger.library.app.TutorialPreferences;

public class Start extends ActionBarActivity {

    /**
     * Set in onCreate when more than one person is tagged; onStart reads it to pick the analytics
     * label.
     */
    private boolean isLastPage = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FotobounceApplication.getApplication().setCustomActionBar(this,R.string.activity_introduction);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_tutorial3);
        // The tutorial layout is switched to this screen's variant by hiding the intro text and
        // showing the title and the list.
        findViewById(R.id.textView1).setVisibility(View.GONE);
        findViewById(R.id.title).setVisibility(View.VISIBLE);
        ListView listView = (ListView) findViewById(R.id.listView1);
        listView.setVisibility(View.VISIBLE);
        TagAdapter tagAdapter = new TagAdapter(this);
        listView.setAdapter(tagAdapter);
        SharedPreferences prefs = TutorialPreferences.getPreferences();
        // Face ids used as preference keys, in the order people appear in the list.
        int[] drawables = new int[]{R.drawable.tutorial2a_face_dad,R.drawable.tutorial1_face_daughter,R.drawable.tutorial2b_face_mom,R.drawable.tutorial1_face_son};
        // Maps each name string id to the thumbnail shown beside it; a name missing from the map
        // gives 0 from SparseIntArray.get.
        SparseIntArray faces = new SparseIntArray();
        faces.put(R.string.dad, R.drawable.tutorial2a_thumbnail_dad);
        faces.put(R.string.daughter, R.drawable.tutorial1_thumbnail_daughter);
        faces.put(R.string.mom, R.drawable.tutorial2b_thumbnail_mom);
        faces.put(R.string.son, R.drawable.tutorial1_thumbnail_son);
        for (int drawableId : drawables) {
            String key = String.valueOf(drawableId);
            // Only faces with a stored name are listed, so after tagging one child the list has
            // one row.
            if (prefs.contains(key)) {
                int nameId = prefs.getInt(key, 0);
                int faceId = faces.get(nameId);
                tagAdapter.add(new Person(nameId, faceId));
            }
        }
        // Two or more rows mean a follow-up photo has also been tagged, so the closing tooltips
        // are shown.
        if (tagAdapter.getCount() > 1) {
            findViewById(R.id.tooltip2).setVisibility(View.VISIBLE);
            findViewById(R.id.tooltip3).setVisibility(View.VISIBLE);
            isLastPage = true;
        } else {
            findViewById(R.id.tooltip1).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (isLastPage) {
            FotobounceApplication.getApplication().trackEvent(FotobounceApplication.AnalyticsCategories.ONBOARDING, "Tutorial page 6");
        } else {
            FotobounceApplication.getApplication().trackEvent(FotobounceApplication.AnalyticsCategories.ONBOARDING, "Tutorial page 3");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tutorial, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any menu item restarts the parent activity as a new task with the back stack cleared.
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        upIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(upIntent);

        return true;
    }

    public void takePhoto(View view) {
        SharedPreferences prefs = TutorialPreferences.getPreferences();
        // Once the dad or mom is tagged, the button starts the app's real take-photo action in a
        // fresh task.
        if (prefs.contains(String.valueOf(R.drawable.tutorial2a_face_dad)) || prefs.contains(String.valueOf(R.drawable.tutorial2b_face_mom))) {
            Intent intent = new Intent(IntentAction.getAction(IntentAction.Action.START_TAKE_PHOTO));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            // Before that, the camera button only explains itself in a dialog, and OK moves on to
            // Review.
            new AlertDialog.Builder(this).setMessage(R.string.tutorial_camera_clicked).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(Start.this, Review.class);
                    // The photo follows which child was tagged: with the daughter tagged it is
                    // tutorial2a, where the dad is next; otherwise it is tutorial2b, with the mom.
                    if (TutorialPreferences.getPreferences().contains(String.valueOf(R.drawable.tutorial1_face_daughter))) {
                        intent.putExtra("photoId", R.drawable.tutorial2a);
                    } else {
                        intent.putExtra("photoId", R.drawable.tutorial2b);
                    }
                    startActivity(intent);
                }
            }).show();
        }
    }

    public void pickPhoto(View view) {
        Intent intent = new Intent();
        SharedPreferences prefs = TutorialPreferences.getPreferences();
        // Same check as takePhoto, but without a dialog: it goes either to the real pick-photo
        // action in a cleared task or straight to Review.
        if (prefs.contains(String.valueOf(R.drawable.tutorial2a_face_dad)) || prefs.contains(String.valueOf(R.drawable.tutorial2b_face_mom))) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setAction(IntentAction.getAction(IntentAction.Action.START_PICK_PHOTO));
        } else {
            intent.setClass(this, Review.class);
            if (prefs.contains(String.valueOf(R.drawable.tutorial1_face_daughter))) {
                intent.putExtra("photoId", R.drawable.tutorial2a);
            } else {
                intent.putExtra("photoId", R.drawable.tutorial2b);
            }
        }
        startActivity(intent);
    }

    /**
     * A tagged person, held as a name string id and a thumbnail drawable id.
     */
    public static class Person {
        public Person(int nameResourceId, int faceResourceId) {
            this.nameResourceId = nameResourceId;
            this.faceResourceId = faceResourceId;
        }
        public int nameResourceId;
        public int faceResourceId;
    }

    /**
     * Renders each Person as a label with their 64x64 thumbnail on the left, reusing recycled
     * rows.
     */
    public static class TagAdapter extends ArrayAdapter<Person> {
        public TagAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            Person person = getItem(position);
            TextView label = (TextView) convertView.findViewById(android.R.id.text1);
            label.setText(person.nameResourceId);
            Drawable face = getContext().getResources().getDrawable(person.faceResourceId);
            // Bounds must be set because setCompoundDrawables uses them as given.
            face.setBounds(0, 0, 64, 64);
            label.setCompoundDrawables(face, null, null, null);
            label.setCompoundDrawablePadding(8);
            return convertView;
        }
    }
}
