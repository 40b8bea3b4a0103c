/*
 * Runs one tagging step of an onboarding tutorial. The launching intent carries a face image
 * resource id, which is shown on a one-page pager above a fixed list of four people. Picking a
 * name shows a toast saying whether the choice matched. It then stores the correct name resource
 * id in tutorial preferences, keyed by the image id as a string, and starts the Start activity.
 * The pager's page title reads that same key, and the activity listens for changes to it so the
 * title moves from the untagged placeholder to the stored name.
 */
package com.dalvinex.fototiger.library.ui.tutorial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvinex.fototiger.library.R;
import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.app.TutorialPreferences;

/**
 * Registered as a preference listener only when the launching intent carries an image id; see
 * onCreate.
 */
public class Tagging extends ActionBarActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Pairs a string resource for a name with a drawable resource for that person's face; both
     * fields hold resource ids, not text or images.
     */
    public static class Person {
        public int nameResourceId;
        public int faceResourceId;
        public Person(int nameResourceId, int faceResourceId) {
            this.nameResourceId = nameResourceId;
            this.faceResourceId = faceResourceId;
        }
    }

    /**
     * Lists people with their face drawn to the left of the name in the platform's single-text
     * list row.
     */
    public static class PersonAdapter extends ArrayAdapter<Person> {

        public PersonAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a row is inflated only when the list passes no old view,
            // otherwise the old row's text and drawable are overwritten.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            Person person = getItem(position);
            textView.setText(person.nameResourceId);
            // The drawable needs explicit bounds because setCompoundDrawables, unlike the
            // intrinsic-bounds variant, uses the bounds as given; here it is sized to 64 by 64
            // pixels with an 8 pixel gap before the text.
            Drawable faceDrawable = getContext().getResources().getDrawable(person.faceResourceId);
            faceDrawable.setBounds(0, 0, 64, 64);
            textView.setCompoundDrawables(faceDrawable, null, null, null);
            textView.setCompoundDrawablePadding(8);
            return convertView;
        }
    }

    /**
     * Shows the face to tag above the list of people; its image and click handling depend on the
     * "imageResourceId" argument set by FaceAdapter.
     */
    public static class FaceFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_tutorial_tagging, container, false);
            ListView listView = (ListView) view.findViewById(R.id.listView1);
            final PersonAdapter personAdapter = new PersonAdapter(getActivity());
            // The order here fixes list positions, so position 0 is the dad entry; onItemClick
            // maps a position back through the adapter rather than this array.
            Person[] people = new Person[]{
                    new Person(R.string.dad, R.drawable.tutorial_dad),
                    new Person(R.string.daughter, R.drawable.tutorial_daughter),
                    new Person(R.string.mom, R.drawable.tutorial_mom),
                    new Person(R.string.son, R.drawable.tutorial_son)
            };
            personAdapter.addAll(people);
            listView.setAdapter(personAdapter);
            Bundle args = getArguments();
            // Without the argument the list is still shown, but no image is set and clicks do
            // nothing.
            if (args != null && args.containsKey("imageResourceId")) {
                ImageView imageView = (ImageView) view.findViewById(R.id.imageView1);
                final int imageResourceId = args.getInt("imageResourceId");
                final Activity activity = getActivity();
                imageView.setImageResource(imageResourceId);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Answer key from face image to expected name; only these four images have
                        // an entry, and SparseIntArray.get returns 0 for any other key.
                        SparseIntArray correctTags = new SparseIntArray();
                        correctTags.put(R.drawable.tutorial1_face_daughter, R.string.daughter);
                        correctTags.put(R.drawable.tutorial1_face_son, R.string.son);
                        correctTags.put(R.drawable.tutorial2a_face_dad, R.string.dad);
                        correctTags.put(R.drawable.tutorial2b_face_mom, R.string.mom);
                        // For example, if the shown image is tutorial1_face_son, correctTag is
                        // R.string.son, and tapping the dad row produces the long mistag toast
                        // naming the son.
                        int correctTag = correctTags.get(imageResourceId);
                        Toast toast;
                        if (personAdapter.getItem(position).nameResourceId != correctTags.get(imageResourceId)) {
                            toast = Toast.makeText(FotobounceApplication.getAppContext(), getString(R.string.mistag, getString(correctTag)), Toast.LENGTH_LONG);
                        } else {
                            toast = Toast.makeText(FotobounceApplication.getAppContext(), R.string.good_job, Toast.LENGTH_SHORT);
                        }
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        // Record that the photo is tagged
                        String key = String.valueOf(imageResourceId);
                        // The correct name is stored whether or not the user picked it; the key is
                        // the image id in decimal, the same form getPageTitle and
                        // onSharedPreferenceChanged use.
                        SharedPreferences.Editor editor = TutorialPreferences.getPreferences().edit();
                        editor.putInt(key, correctTag);
                        // commit writes synchronously, before the next activity is launched.
                        editor.commit();
                        // Transition to the next page
                        Intent intent = new Intent(activity, Start.class);
                        FaceFragment.this.startActivity(intent);
                    }
                });
            }
            return view;
        }
    }

    /**
     * Feeds the ViewPager exactly one FaceFragment for the image passed in; the page title comes
     * from stored preferences, not from the fragment.
     */
    public static class FaceAdapter extends FragmentStatePagerAdapter {

        private int mImageResourceId;

        public FaceAdapter(FragmentManager fm, int imageResourceId) {
            super(fm);
            mImageResourceId = imageResourceId;
        }

        @Override
        public int getCount() {
            return 1;
        }

        /**
         * A fresh fragment is built with the image id in its arguments, so the pager can recreate
         * it from those arguments after state is restored.
         */
        @Override
        public Fragment getItem(int position) {
            FaceFragment faceFragment = new FaceFragment();
            Bundle args = new Bundle();
            args.putInt("imageResourceId", mImageResourceId);
            faceFragment.setArguments(args);
            return faceFragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String key = String.valueOf(mImageResourceId);
            // Falls back to the untagged placeholder string until a name has been stored for this
            // image; the stored value is itself a string resource id that getString resolves.
            int nameResourceId = TutorialPreferences.getPreferences().getInt(key, R.string.tag_list_untagged);
            return FotobounceApplication.getAppContext().getString(nameResourceId);
        }
    }

    private FaceAdapter mFaceAdapter;
    /**
     * Stays 0 when the intent has no image id, in which case no adapter or listener is set up.
     */
    private int mImageResourceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FotobounceApplication.getApplication().setCustomActionBar(Tagging.this, R.string.activity_introduction);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_tutorial2);
        Intent intent = getIntent();

        // The title strip may be absent from the layout, so it is styled only if found.
        PagerTabStrip pagerTitleStrip = (PagerTabStrip) findViewById(R.id.pager_title_strip);
        if (pagerTitleStrip != null) {
            pagerTitleStrip.setDrawFullUnderline(false);
            pagerTitleStrip.setBackgroundResource(R.color.accent);
            pagerTitleStrip.setTabIndicatorColorResource(R.color.tab_indicator);
            pagerTitleStrip.setTextColor(getResources().getColor(R.color.tab_text));
            pagerTitleStrip.setNonPrimaryAlpha(0.6f);
        }

        if (intent != null && intent.hasExtra("imageResourceId")) {
            mImageResourceId = intent.getIntExtra("imageResourceId", 0);
            mFaceAdapter = new FaceAdapter(getSupportFragmentManager(), mImageResourceId);
            ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
            viewPager.setAdapter(mFaceAdapter);
            // Listening starts only once the adapter exists, so change callbacks always have an
            // adapter to refresh while this activity is alive.
            TutorialPreferences.getPreferences().registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mFaceAdapter = null;
        // With the adapter already cleared, any change callback arriving before unregistration
        // finds null and does nothing.
        TutorialPreferences.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each of the four known images maps to a fixed event label; any other id sends no event.
        if (mImageResourceId == R.drawable.tutorial1_face_daughter) {
            FotobounceApplication.getApplication().trackEvent(FotobounceApplication.AnalyticsCategories.ONBOARDING, "Tutorial page 2 (daughter)");
        } else if (mImageResourceId == R.drawable.tutorial1_face_son) {
            FotobounceApplication.getApplication().trackEvent(FotobounceApplication.AnalyticsCategories.ONBOARDING, "Tutorial page 2 (son)");
        } else if (mImageResourceId == R.drawable.tutorial2a_face_dad) {
            FotobounceApplication.getApplication().trackEvent(FotobounceApplication.AnalyticsCategories.ONBOARDING, "Tutorial page 5 (dad)");
        } else if (mImageResourceId == R.drawable.tutorial2b_face_mom) {
            FotobounceApplication.getApplication().trackEvent(FotobounceApplication.AnalyticsCategories.ONBOARDING, "Tutorial page 5 (mom)");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tutorial, menu);
        return true;
    }

    /**
     * Every selected item, including the Up button, takes the same path and is reported as
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Navigate to the parent activity
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        // Remove tutorial features from the back stack
        upIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(upIntent);
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the key for this activity's image matters; notifyDataSetChanged makes the pager and
        // its title strip ask getPageTitle again, which then reads the newly stored name.
        if (mFaceAdapter != null && key.equals(String.valueOf(mImageResourceId))) {
            mFaceAdapter.notifyDataSetChanged();
        }
    }
}
