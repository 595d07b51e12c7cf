/*
 * Base screen for activities with a custom action bar. onCreate tints the status bar and the
 * recent-apps task entry on Lollipop and later, then sets the subclass layout. It then runs the
 * subclass hooks loadUIElements, setEvents and setFonts in that order, and builds the title bar
 * last. Each pause and resume is reported to SlanggerApplication through its static appPaused and
 * appResumed.
 */
package com.pririnor.slangger.activities.base;

import android.app.ActivityManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pririnor.slangger.R;
import com.pririnor.slangger.SlanggerApplication;
import com.pririnor.slangger.fonts.Lato;

public abstract class SlanggerActivity extends AppCompatActivity {        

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

        // The layout is set before the hooks run, so findViewById calls in loadUIElements can find
        // the subclass views.
        setContentView(getLayoutResourceId());
        loadUIElements();
        setEvents();
        setFonts();
        // Runs last, so getTitleString can rely on fields or views that the hooks above prepared.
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
        // getSupportActionBar returns null when the theme has no action bar, so subclasses need a
        // theme that provides one or the calls below throw.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        View v = View.inflate(this,R.layout.main_action_bar,null);
        actionBar.setCustomView(v);
        // AppCompat places the custom view inside its Toolbar. Zeroing the Toolbar's content
        // insets lets the custom bar span the full width instead of starting after the default
        // start inset.
        Toolbar parent = (Toolbar) v.getParent();
        parent.setContentInsetsAbsolute(0,0);
        TextView title = (TextView) v.findViewById(android.R.id.title);
        title.setTypeface(Lato.getBold(this));
        title.setText(getTitleString());

        ImageButton imageButtonBack = (ImageButton) v.findViewById(R.id.imageButtonBack);
        // The back button is optional: a main_action_bar layout without R.id.imageButtonBack
        // simply gets no handler.
        if (imageButtonBack != null) {
            imageButtonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    protected abstract String getTitleString();

    protected abstract void loadUIElements();
	
	protected abstract void setEvents();
	
	protected abstract void setFonts();
	
	protected abstract int getLayoutResourceId();
}
