package com.pririnor.slangger.activities.base;

import android.app.ActivityManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.RelativeLayout;

import com.pririnor.slangger.R;
import com.pririnor.slangger.SlanggerApplication;

/**
 * Full-screen base whose root view is pinned to its laid-out size. The layout must contain a
 * RelativeLayout with id mainContainer, or the cast or lookup fails.
 */
public abstract class SlanggerKeyboardVisibleActivity extends SlanggerFullScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set again after super.onCreate has already set it and run the hooks. This
        // replaces the view tree, so the hooks run once more below against the new views.
        setContentView(getLayoutResourceId());

        // Setup layout
        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.mainContainer);

        // Setup layout device listener
        final ViewTreeObserver viewTreeObserver = layout.getViewTreeObserver();
        // A global layout pass that finds the container at another size than its params sets them to
        // its current pixel size. Example: a 1080×1920 container gets fixed 1080×1920 params.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Setting params asks for another layout pass, so unchanged params are not set again:
                // that pass would come back here on every frame.
                if (layout.getLayoutParams().width != layout.getWidth()
                        || layout.getLayoutParams().height != layout.getHeight()) {
                    layout.setLayoutParams(new RelativeLayout.LayoutParams(layout.getWidth(),
                            layout.getHeight()));
                }
            }

        });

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

        // These hooks run a second time here, after the second setContentView.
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
        SlanggerApplication.appResumed();
        // The action bar is hidden after appResumed here, the reverse of the order in the parent.
        getSupportActionBar().hide();
    }

    protected abstract void loadUIElements();

    protected abstract void setEvents();

    protected abstract void setFonts();

    protected abstract int getLayoutResourceId();

}
