package com.pririnor.slangger.helpers;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririnor.slangger.R;
import com.pririnor.slangger.fonts.Lato;
import com.squareup.picasso.Picasso;

/**
 * Small view helpers shared by the screens and adapters.
 */
public class UIHelpers {

    /**
     * Shows the placeholder, then the image at pURL once it is loaded. A null or empty URL keeps
     * the placeholder.
     */
    public static void setImageURL(Context pContext, ImageView pImageView, String pURL, int pPlaceholder) {
        // A null path makes Picasso cancel any earlier request for this view (recycled rows) and
        // show only the placeholder.
        String url = TextUtils.isEmpty(pURL) ? null : pURL;
        Picasso.with(pContext).load(url).placeholder(pPlaceholder).into(pImageView);
    }

    /**
     * Inflates pLayout, which must hold a TextView with id textView, and shows pString in it.
     */
    public static View getHeaderListView(Context pContext, int pString, int pLayout) {
        View header = View.inflate(pContext, pLayout, null);
        TextView textView = (TextView) header.findViewById(R.id.textView);
        textView.setText(pString);
        textView.setTypeface(Lato.getBold(pContext));
        return header;
    }
}
