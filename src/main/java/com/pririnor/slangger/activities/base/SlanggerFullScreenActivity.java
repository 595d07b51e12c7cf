/*
 * Base screen for activities shown without an action bar. onCreate sets the subclass layout, tints
 * the status bar and task entry on Lollipop and later, then runs loadUIElements, setEvents and
 * setFonts in that order. onResume hides the action bar, and pause and resume are both reported to
 * SlanggerApplication.
 */
package com.pririnor.slangger.activities.base;

import android.app.ActivityManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import com.pririnor.slangger.R;
import com.pririnor.slangger.SlanggerApplication;

public abstract class SlanggerFullScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before the hooks so their findViewById calls see the subclass layout.
        setContentView(getLayoutResourceId());

        //Statusbar
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.dark_red_soundchats));

            ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(
                    getString(R.string.app_name),
                    ((BitmapDrawable) getDrawable(R.mipmap.ic_launcher)).getBitmap(),
                    getResources().getColor(R.color.red_soundchats));
            setTaskDescription(taskDescription);
        }

        loadUIElements();
        setEvents();
        setFonts();
    }

	@Override
	protected void onPause() {
		super.onPause();
		SlanggerApplication.appPaused();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The theme must provide an action bar, because a null result from getSupportActionBar
		// would throw here.
		getSupportActionBar().hide();
		SlanggerApplication.appResumed();
	}
	
	protected abstract void loadUIElements();
	
	protected abstract void setEvents();
	
	protected abstract void setFonts();
	
	protected abstract int getLayoutResourceId();
}
