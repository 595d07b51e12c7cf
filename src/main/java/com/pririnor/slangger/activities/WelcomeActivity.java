/*
 * Shows the welcome screen and sends the user on: Continue or a tap on the welcome image opens the
 * contacts screen flagged as a first run, and Skip goes straight to the main screen. Both routes
 * start the next screen in a fresh task, so back does not return here. The image tap records its
 * own analytics event before taking the same route as Continue.
 */
package com.pririnor.slangger.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pririnor.slangger.R;
import com.pririnor.slangger.activities.base.SlanggerFullScreenActivity;
import com.pririnor.slangger.constants.IntentConstants;
import com.pririnor.slangger.fonts.Lato;
import com.pririnor.slangger.helpers.SlanggerParseAnalytics;

public class WelcomeActivity extends SlanggerFullScreenActivity {

    private Button mButtonContinue;
    private TextView mTextViewSkip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_welcome, menu);
        return true;
    }

    @Override
    protected void setFonts() {
        ((TextView) findViewById(R.id.textViewExplanation)).setTypeface(Lato.getLight(this));
        mTextViewSkip.setTypeface(Lato.getRegular(this));
        mButtonContinue.setTypeface(Lato.getBold(this));
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_welcome;
    }

    @Override
    protected void loadUIElements() {
        mButtonContinue = (Button) findViewById(R.id.buttonContinue);
        mTextViewSkip = (TextView) findViewById(R.id.textViewSkip);
    }

    @Override
    protected void setEvents() {
        mButtonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchContactsActivity();
            }
        });
        mTextViewSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchMainActivity();
            }
        });
        // A tap on the image counts as Continue, with one extra analytics event logged before the
        // contacts screen opens.
        findViewById(R.id.imageViewWelcome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SlanggerParseAnalytics.trackClickImageViewInWelcome(WelcomeActivity.this);
                launchContactsActivity();
            }
        });
    }

    private void launchMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK clears the existing task before the main screen starts, so it
        // becomes the only screen in it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void launchContactsActivity() {
        // The initial-sync event is tracked on each launch, whether it comes from Continue or the
        // image, and the first-time extra is always true from here.
        SlanggerParseAnalytics.trackInitialContactsSynchronization(this);
        Intent intent = new Intent(this, ContactsActivity.class);
        intent.putExtra(IntentConstants.FIRST_TIME_PARAM_NAME, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
