package com.galvetro.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Level picker of the map fragment. onDetachedFromWindow closes an open drop-down, and it is
 * public so that the fragment can close the drop-down once a level has been picked.
 */
public class CustomSpinner extends Spinner {

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
