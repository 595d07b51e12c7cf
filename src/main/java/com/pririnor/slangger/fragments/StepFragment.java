/*
 * Shows one numbered step page. newInstance stores the section number in the argument bundle, and
 * onCreateView reads it back to choose a matching drawable and explanation string, with the text
 * set in bold Lato. Numbers 0 to 3 each map to one pair of resources. Any other number matches no
 * case, so the image and text keep whatever the layout defines.
 */
package com.pririnor.slangger.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririnor.slangger.R;
import com.pririnor.slangger.fonts.Lato;

public class StepFragment extends Fragment {

    /**
     * Key for the section number in the arguments bundle. Arguments are restored by the framework
     * when the fragment is recreated, so the chosen step survives that.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    public static StepFragment newInstance(int sectionNumber) {
        StepFragment fragment = new StepFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public StepFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // getArguments() returns null for an instance made through the empty constructor, so the
        // page must be created with newInstance.
        int sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER);

        View rootView = inflater.inflate(R.layout.fragment_step, container, false);

        final ImageView imageView = (ImageView) rootView.findViewById(R.id.imageViewStep);
        final TextView explanationTextView = (TextView) rootView.findViewById(R.id.textViewExplanation);

        explanationTextView.setTypeface(Lato.getBold(getActivity()));

        switch(sectionNumber){
            case 0:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.step0));
                explanationTextView.setText(R.string.step0);
                break;
            case 1:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.step1));
                explanationTextView.setText(R.string.step1);
                break;
            case 2:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.step2));
                explanationTextView.setText(R.string.step2);
                break;
            case 3:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.step3));
                explanationTextView.setText(R.string.step3);
                break;
        }

        return rootView;
    }
}
