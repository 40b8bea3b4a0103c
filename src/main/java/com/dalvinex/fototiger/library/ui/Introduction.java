/*
 * Shows the introduction screen with a custom font on three text views and logs an onboarding
 * analytics event each time it starts. The action bar's next item opens the tutorial's Review
 * screen; any other item restarts the parent activity as the root of a cleared task.
 */
package com.dalvinex.fototiger.library.ui;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dalvinex.fototiger.library.R;
import com.dalvinex.fototiger.library.app.FotobounceApplication;
import com.dalvinex.fototiger.library.ui.tutorial.Review;

public class Introduction extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FotobounceApplication.getApplication().setCustomActionBar(this, R.string.activity_introduction);
		setContentView(R.layout.activity_introduction);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Set a custom Typeface for each text view
		int[] textViewIds = new int[] { R.id.text1, R.id.text2, R.id.text3 };
		// The font is loaded from the app's assets once and shared by all three views.
		Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/ProfileOT-Regular.otf");
		for (int textViewId : textViewIds) {
			TextView textView = (TextView)findViewById(textViewId);
			textView.setTypeface(typeface);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FotobounceApplication.getApplication().trackEvent(FotobounceApplication.AnalyticsCategories.ONBOARDING, "Introduction");
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.introduction, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (item.getItemId() == R.id.next) {
    		startTutorial(null);
    	} else {
    		        // Every other item, including home, lands here; NEW_TASK with CLEAR_TASK
    		        // discards the current task so the parent becomes its only activity.
    		        Intent upIntent = NavUtils.getParentActivityIntent(this);
            upIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(upIntent);
    	}
    	// Returns true for every item, marking it handled.
    	return true;
    }
    
    /**
     * The View argument is not read; the menu path passes null.
     */
    public void startTutorial(View v) {
    	startActivity(new Intent(this, Review.class));
    }
}
