/*
 * Builds the sound-pack screen. onCreateView inflates the layout, stores the pack container, then
 * calls getSounds with the activity as context. getSounds asks SoundInteractor for sounds grouped
 * by pack name and, for each pack, appends a header view showing the name followed by a
 * three-column grid fed by its own SoundsGridItemAdapter. The container field is set in
 * loadUIElements and read in getSounds, so that call order in onCreateView must be kept. onResume
 * and onPause report the screen's visibility to SlanggerApplication.
 */
package com.pririnor.slangger.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pririnor.slangger.R;
import com.pririnor.slangger.SlanggerApplication;
import com.pririnor.slangger.adapters.SoundsGridItemAdapter;
import com.pririnor.slangger.customViews.CustomGridView;
import com.pririnor.slangger.entities.Sound;
import com.pririnor.slangger.fonts.Lato;
import com.pririnor.slangger.interactors.SoundInteractor;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;

public class SoundsFragment extends Fragment {

    /**
     * Height of one grid row in dp. It is converted to pixels only on the pre-API-18 path: 80 dp
     * at density 1.5 gives 120 px.
     */
    private static final int GRID_ITEM_HEIGHT = 80;

    private static final int NUM_COLUMNS = 3;
    /**
     * Used only in the ceiling division that counts grid rows.
     */
    private static final int ONE = 1;
    /**
     * Assigned in loadUIElements only when the inflated view is non-null. getSounds appends every
     * header and grid to it.
     */
    private LinearLayout mPacksContainer;

    public static SoundsFragment newInstance() {
        return new SoundsFragment();
    }

    public SoundsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Timestamp logged when view creation starts. Together with the "get-sounds" log at the
        // end of getSounds, it brackets the synchronous pack loading.
        Log.d("time-sounds", new Date().toString());
        View rootView = inflater.inflate(R.layout.fragment_sounds, container, false);

        loadUIElements(rootView);
        setEvents();
        setFonts();

        // Packs are read and their views built on the calling thread before the root view is
        // returned, so the container is already filled when the fragment first appears.
        getSounds(getActivity());
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // homeResumed here and homePaused in onPause are called as a pair, each after the
        // superclass call.
        SlanggerApplication.homeResumed();
    }

    @Override
    public void onPause() {
        super.onPause();
        SlanggerApplication.homePaused();
    }

    private void setFonts() {
    }

    private void loadUIElements(View pView) {
        if(pView != null) {
            mPacksContainer = (LinearLayout) pView.findViewById(R.id.soundPacksContainer);
        }
    }

    private void setEvents() {
    }

    private void getSounds(Context pContext) {

        // A LinkedHashMap iterates in insertion order, so packs appear on screen in the order the
        // interactor put them in. An empty map adds nothing to the container.
        LinkedHashMap<String, ArrayList<Sound>> soundPacks = SoundInteractor.getSoundPacks(pContext);
        Set<String> packs = soundPacks.keySet();
        ArrayList<Sound> sounds;
        SoundsGridItemAdapter soundsAdapter;

        for(String pack : packs){
            sounds = soundPacks.get(pack);
            // Each pack gets a separate adapter and grid. The header is added before its grid so
            // every name sits directly above its own sounds.
            soundsAdapter = new SoundsGridItemAdapter(pContext, sounds);
            LinearLayout divider = buildPackHeader(pContext, pack);
            CustomGridView gridView = buildPackGridView(pContext, sounds);
            gridView.setAdapter(soundsAdapter);
            mPacksContainer.addView(divider);
            mPacksContainer.addView(gridView);
        }
        Log.d("get-sounds", new Date().toString());
    }

    private CustomGridView buildPackGridView(Context pContext, ArrayList<Sound> sounds) {

        CustomGridView gridView = new CustomGridView(pContext);
        // Width fills the parent. Height stays wrap-content unless the branch below replaces it
        // with a computed pixel value.
        gridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        gridView.setNumColumns(NUM_COLUMNS);

        // Below API 18 the grid height is set explicitly from the number of rows
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            final float scale = pContext.getResources().getDisplayMetrics().density;
            int pixels = (int) (GRID_ITEM_HEIGHT * scale);

            // Rows rounded up. For example, 10 sounds in 3 columns give 4 rows, or 640 px at
            // density 2.0, and 12 sounds give 4 rows.
            int numberOfRows = ((sounds.size() + NUM_COLUMNS - ONE) / NUM_COLUMNS);
            int sumRowsHeight = pixels * numberOfRows;

            // Reads back the params set above and overwrites only their height, keeping the
            // match-parent width.
            ViewGroup.LayoutParams gridParameters = gridView.getLayoutParams();
            gridParameters.height = sumRowsHeight;
            gridView.setLayoutParams(gridParameters);
        }

        return gridView;
    }

    private LinearLayout buildPackHeader(Context pContext, String pack) {

        // Inflated without a parent, so layout attributes on the root of sound_pack_divider are
        // not applied. The container supplies default params when the view is added.
        LinearLayout divider = (LinearLayout) View.inflate(pContext, R.layout.sound_pack_divider, null);
        TextView textView = (TextView) divider.findViewById(R.id.textView);
        textView.setText(pack);
        // Pack names use the bold Lato typeface, the same one StepFragment uses for its
        // explanation text.
        textView.setTypeface(Lato.getBold(pContext));

        return divider;
    }
}
