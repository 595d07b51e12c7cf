package com.pririnor.slangger.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that measures itself tall enough for all its rows, so it can sit inside a
 * ScrollView without scrolling on its own.
 */
public class CustomGridView extends GridView {

    public CustomGridView(Context pContext) {
        super(pContext);
    }

    public CustomGridView(Context pContext, AttributeSet pAttrs) {
        super(pContext, pAttrs);
    }

    @Override
    protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec) {
        // The height offered by the parent is ignored: an AT_MOST spec with a very large size
        // makes GridView add up the height of every row.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(pWidthMeasureSpec, expandSpec);
    }
}
