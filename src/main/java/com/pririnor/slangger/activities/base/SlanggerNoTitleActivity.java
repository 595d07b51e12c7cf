/*
 * Base screen that tints the status bar and task entry on Lollipop and later, then sets the
 * subclass layout. It then runs loadUIElements, setEvents, setFonts and setTitle in that order.
 * Unlike SlanggerActivity, it installs no custom action bar view and has no getTitleString hook,
 * and its setTitle has an empty body. Pause and resume are reported to SlanggerApplication.
 */
package com.pririnor.slangger.activities.base;

import android.app.ActivityManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import com.pririnor.slangger.R;
import com.pririnor.slangger.SlanggerApplication;

public abstract class SlanggerNoTitleActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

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

        // Set before the hooks so their findViewById calls see the subclass layout.
        setContentView(getLayoutResourceId());
        loadUIElements();
        setEvents();
        setFonts();
        setTitle();
    }

	@Override
	protected void onPause() {
		super.onPause();
		SlanggerApplication.appPaused();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		SlanggerApplication.appResumed();
	}

    private void setTitle() {
    }
	
	protected abstract void loadUIElements();
	
	protected abstract void setEvents();
	
	protected abstract void setFonts();
	
	protected abstract int getLayoutResourceId();

}
