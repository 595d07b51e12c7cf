package com.pririnor.slangger.customViews;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The ViewPager of the sound packs in the conversation layout.
 */
public class ViewPagerSlangger extends ViewPager {

    public ViewPagerSlangger(Context pContext) {
        super(pContext);
    }

    public ViewPagerSlangger(Context pContext, AttributeSet pAttrs) {
        super(pContext, pAttrs);
    }
}
