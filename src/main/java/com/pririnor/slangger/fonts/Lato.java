/*
 * Lazily built singleton that loads ten Lato typefaces from the app's assets. The first call to
 * any getter builds the single instance, which loads all ten faces at once using the caller's
 * context. Every later call returns the cached Typeface objects, and the context passed in is then
 * ignored.
 */
package com.pririnor.slangger.fonts;

import android.content.Context;
import android.graphics.Typeface;

import com.pririnor.slangger.R;

public class Lato {

    /**
     * This is shared by the whole process. It is created by whichever getter runs first, and it
     * keeps the typefaces for as long as the class stays loaded.
     */
    private static Lato instance;

    private final Typeface mRegular;
    private final Typeface mItalic;
    private final Typeface mBlack;
    private final Typeface mBlackItalic;
    private final Typeface mBold;
    private final Typeface mBoldItalic;
    private final Typeface mHairline;
    private final Typeface mHairlineItalic;
    private final Typeface mLight;
    private final Typeface mLightItalic;

    /**
     * Each asset path is read from a string resource, not written in the code. All ten faces load
     * together, so the first getter call pays the cost for all of them.
     */
    private Lato(Context pContext) {

        mRegular = Typeface.createFromAsset(pContext.getAssets(), pContext.getResources().getString(R.string.lato_regular));
        mItalic = Typeface.createFromAsset(pContext.getAssets(), pContext.getResources().getString(R.string.lato_italic));
        mBlack = Typeface.createFromAsset(pContext.getAssets(), pContext.getResources().getString(R.string.lato_black));
        mBlackItalic = Typeface.createFromAsset(pContext.getAssets(), pContext.getResources().getString(R.string.lato_black_italic));
        mBold = Typeface.createFromAsset(pContext.getAssets(), pContext.getResources().getString(R.string.lato_bold));
        mBoldItalic = Typeface.createFromAsset(pContext.getAssets(), pContext.getResources().getString(R.string.lato_bold_italic));
        mHairline = Typeface.createFromAsset(pContext.getAssets(), pContext.getResources().getString(R.string.lato_hairline));
        mHairlineItalic = Typeface.createFromAsset(pContext.getAssets(), pContext.getResources().getString(R.string.lato_hairline_italic));
        mLight = Typeface.createFromAsset(pContext.getAssets(), pContext.getResources().getString(R.string.lato_light));
        mLightItalic = Typeface.createFromAsset(pContext.getAssets(), pContext.getResources().getString(R.string.lato_light_italic));

    }

    /**
     * Each getter repeats the same null check, so any one of them may be the one that builds the
     * instance. The returned Typeface is shared by all callers.
     */
    public static Typeface getRegular(Context pContext) {
        if (instance == null) {
            instance = new Lato(pContext);
        }
        return instance.mRegular;
    }

    /**
     * Same lazy pattern; only the field returned differs.
     */
    public static Typeface getBlack(Context pContext) {
        if (instance == null) {
            instance = new Lato(pContext);
        }
        return instance.mBlack;
    }

    public static Typeface getBlackItalic(Context pContext) {
        if (instance == null) {
            instance = new Lato(pContext);
        }
        return instance.mBlackItalic;
    }

    public static Typeface getBold(Context pContext) {
        if (instance == null) {
            instance = new Lato(pContext);
        }
        return instance.mBold;
    }

    public static Typeface getBoldItalic(Context pContext) {
        if (instance == null) {
            instance = new Lato(pContext);
        }
        return instance.mBoldItalic;
    }

    public static Typeface getHairline(Context pContext) {
        if (instance == null) {
            instance = new Lato(pContext);
        }
        return instance.mHairline;
    }

    public static Typeface getHairlineItalic(Context pContext) {
        if (instance == null) {
            instance = new Lato(pContext);
        }
        return instance.mHairlineItalic;
    }

    public static Typeface getItalic(Context pContext) {
        if (instance == null) {
            instance = new Lato(pContext);
        }
        return instance.mItalic;
    }

    public static Typeface getLight(Context pContext) {
        if (instance == null) {
            instance = new Lato(pContext);
        }
        return instance.mLight;
    }

    /**
     * Same lazy pattern as the other getters, returning the light italic face.
     */
    public static Typeface getLightItalic(Context pContext) {
        if (instance == null) {
            instance = new Lato(pContext);
        }
        return instance.mLightItalic;
    }

}
