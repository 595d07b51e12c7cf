package com.pririnor.slangger.helpers;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Sets a ListView's height from its item count so it can be laid out at full height.
 */
public class DynamicSize {

    /**
     * The list must already have an adapter and layout params, since both are used without null
     * checks.
     */
    public static void setListViewContactsHeightBasedOnChildren(Context pContext, ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();

        // Height in dp estimated from fixed sizes: 50 for the first item, 60 for each other item, plus 1 per item
        int totalHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                50+(listAdapter.getCount()-1)*60+listAdapter.getCount(), pContext.getResources().getDisplayMetrics());

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight;
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
