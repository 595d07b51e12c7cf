package com.pririnor.slangger.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Country names for the phone entry spinner. The list is shared with the caller, which fills it
 * and then calls notifyDataSetChanged.
 */
public class CountryListItemAdapter extends ArrayAdapter<String> {

    public CountryListItemAdapter(Context pContext, ArrayList<String> pCountryNames) {
        super(pContext, android.R.layout.simple_spinner_item, pCountryNames);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
