/*
 * Holds a two-page ViewPager with a clickable text tab for each page. A tab tap moves the pager,
 * and every page change, by tap or by swipe, goes through onPageSelected, which re-dims the tabs,
 * so the highlighted tab follows the page. The pager adapter builds the conversations fragment for
 * page 0 and the sounds fragment for any other position. Before any of this, onCreate sends a
 * device with no stored "me" user to the tutorial.
 */
package com.pririnor.slangger.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.pririnor.slangger.R;
import com.pririnor.slangger.activities.base.SlanggerActivity;
import com.pririnor.slangger.fonts.Lato;
import com.pririnor.slangger.fragments.ConversationsFragment;
import com.pririnor.slangger.fragments.SoundsFragment;
import com.pririnor.slangger.interactors.UserInteractor;

/**
 * Home screen, the launcher: pages between the conversations and the sounds, with a tab for
 * each. A user who has not signed up is sent to the tutorial instead.
 */
public class MainActivity extends SlanggerActivity {

    /**
     * Page indexes shared by the adapter, the tab listeners and selectTab. PAGES_NUMBER has to
     * match the two pages getItem can build.
     */
    private static final int CONVERSATIONS_PAGE = 0;
    private static final int SOUNDS_PAGE = 1;
    private static final int PAGES_NUMBER = 2;
    /**
     * The current tab is fully opaque and the other is at half. For example, on the sounds page
     * the conversations tab shows at 0.5 and the sounds tab at 1.
     */
    private static final float SELECTED_TAB_ALPHA = 1f;
    private static final float UNSELECTED_TAB_ALPHA = 0.5f;

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager pFragmentManager) {
            super(pFragmentManager);
        }

        @Override
        public Fragment getItem(int pPosition) {
            // FragmentPagerAdapter calls getItem only when its manager holds no fragment for that
            // position yet. A fresh instance is therefore not built on every swipe.
            if (pPosition == CONVERSATIONS_PAGE) {
                return ConversationsFragment.newInstance();
            }
            return SoundsFragment.newInstance();
        }

        @Override
        public int getCount() {
            return PAGES_NUMBER;
        }
    }

    private ViewPager mViewPager;
    private TextView mTextViewTabConversations;
    private TextView mTextViewTabSounds;

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        // Without a stored "me" user nobody has signed up yet: the tutorial opens and this screen
        // closes.
        if (UserInteractor.getMyUser(this) == null) {
            Intent intent = new Intent(this, TutorialActivity.class);
            startActivity(intent);
            finish();
        }

        // No return follows finish, so super.onCreate runs in both cases.
        super.onCreate(pSavedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu pMenu) {
        getMenuInflater().inflate(R.menu.menu_main, pMenu);
        // Returning true shows the inflated menu. Below, the profile item is consumed by returning
        // true.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem pItem) {
        if (pItem.getItemId() == R.id.action_profile) {
            Intent intent = new Intent(this, ProfileInformationActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(pItem);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_main;
    }

    @Override
    protected String getTitleString() {
        return getString(R.string.app_name);
    }

    @Override
    protected void loadUIElements() {
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
        mTextViewTabConversations = (TextView) findViewById(R.id.textViewTabConversations);
        mTextViewTabSounds = (TextView) findViewById(R.id.textViewTabSounds);
        // The pager does not report its initial page through onPageSelected, so the first tab is
        // highlighted here.
        selectTab(CONVERSATIONS_PAGE);
    }

    /**
     * setOnPageChangeListener is deprecated in the support library, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void setEvents() {
        mTextViewTabConversations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(CONVERSATIONS_PAGE);
            }
        });

        mTextViewTabSounds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(SOUNDS_PAGE);
            }
        });

        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int pPosition) {
                selectTab(pPosition);
                // Coming back to the conversations restores their saved scroll offset.
                if (pPosition == CONVERSATIONS_PAGE) {
                    ConversationsFragment.goToTop();
                }
            }
        });
    }

    @Override
    protected void setFonts() {
        mTextViewTabConversations.setTypeface(Lato.getBold(this));
        mTextViewTabSounds.setTypeface(Lato.getBold(this));
    }

    private void selectTab(int pPosition) {
        mTextViewTabConversations.setAlpha(pPosition == CONVERSATIONS_PAGE ? SELECTED_TAB_ALPHA : UNSELECTED_TAB_ALPHA);
        mTextViewTabSounds.setAlpha(pPosition == SOUNDS_PAGE ? SELECTED_TAB_ALPHA : UNSELECTED_TAB_ALPHA);
    }
}
