/*
 * Stand-in for at.markushi.ui.CircleButton, which no registry serves: a plain ImageView that the
 * app's layouts inflate and its adapters fill with setImageURI and click listeners.
 */
package at.markushi.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircleButton extends ImageView {

    public CircleButton(Context pContext, AttributeSet pAttrs) {
        super(pContext, pAttrs);
    }
}
