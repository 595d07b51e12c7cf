/*
 * Builds one sound grid for the pack whose name matches its argument. When the view is created it
 * loads every pack from SoundInteractor and clears the container. For the matching key it adds a
 * CustomGridView whose adapter reports to the listener set in newInstance or onAttach.
 */
package com.pririnor.slangger.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pririnor.slangger.R;
import com.pririnor.slangger.adapters.SoundsGridConversationItemAdapter;
import com.pririnor.slangger.customViews.CustomGridView;
import com.pririnor.slangger.entities.Sound;
import com.pririnor.slangger.interactors.SoundInteractor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Shows the sound grid for one pack, chosen by name. The listener can't be kept in the arguments,
 * so a fragment recreated by the system takes its activity as the listener.
 */
public class SoundPackFragment extends Fragment {

    /**
     * These are the row height in dp and the column count. The height is only computed by hand on
     * older SDKs, in buildPackGridView.
     */
    private static final int GRID_ITEM_HEIGHT = 80;
    private static final int NUM_COLUMNS = 4;

    private LinearLayout mPacksContainer;
    private String mName;
    private SoundsGridConversationItemAdapter.ConversationInterface mListener;

    /**
     * The name goes into the arguments so it survives recreation.
     */
    public static SoundPackFragment newInstance(String pName, SoundsGridConversationItemAdapter.ConversationInterface pListener){
        SoundPackFragment fragment = new SoundPackFragment();
        fragment.mListener = pListener;
        Bundle args = new Bundle();
        args.putString("name", pName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context pContext) {
        super.onAttach(pContext);
        // The cast throws ClassCastException if the activity does not implement
        // ConversationInterface.
        if (mListener == null) {
            mListener = (SoundsGridConversationItemAdapter.ConversationInterface) pContext;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_soundpack, container, false);
        // getArguments is only set by newInstance, so a fragment created any other way fails here
        // with a NullPointerException.
        mName = getArguments().getString("name");
        loadUIElements(view);
        setEvents();
        setFonts();
        getSounds(getActivity());
        return view;
    }

    private void setFonts() {

    }

    private void loadUIElements(View pView) {
        if (pView != null) {
            mPacksContainer = (LinearLayout) pView.findViewById(R.id.soundPacksContainer);
        }
    }

    private void setEvents() {

    }

    private void getSounds(Context pContext) {

        // Removes grids from any earlier view creation without asking for a new layout.
        mPacksContainer.removeAllViewsInLayout();

        HashMap<String, ArrayList<Sound>> soundPacks = SoundInteractor.getSoundPacks(pContext);
        Set<String> packs = soundPacks.keySet();

        for (String pack:packs) {

            // HashMap keys are unique, so at most one grid is added. When no key matches, or mName
            // is null, the container stays empty.
            if (pack.equals(mName)) {

                ArrayList<Sound> sounds = soundPacks.get(pack);
                SoundsGridConversationItemAdapter soundsAdapter = new SoundsGridConversationItemAdapter(pContext, sounds, mListener);

                CustomGridView customGridView = buildPackGridView(pContext, sounds);
                customGridView.setAdapter(soundsAdapter);

                mPacksContainer.addView(customGridView);
            }
        }
    }

    private static CustomGridView buildPackGridView(Context pContext, ArrayList<Sound> pSounds) {
        CustomGridView customGridView = new CustomGridView(pContext);
        // On newer SDKs this WRAP_CONTENT height is left as it is.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        customGridView.setLayoutParams(layoutParams);
        customGridView.setNumColumns(NUM_COLUMNS);
        // Checks the version of the SDK
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            float scale = pContext.getResources().getDisplayMetrics().density;
            int pixels = (int) (GRID_ITEM_HEIGHT * scale);
            int childCount = pSounds.size();
            int height = (int) Math.ceil(childCount / (double) NUM_COLUMNS) * pixels;
            ViewGroup.LayoutParams params = customGridView.getLayoutParams();
            params.height = height;
            customGridView.setLayoutParams(params);
        }
        return customGridView;
    }

}
