package com.galvetro.sdk.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A button, in the button style, whose text size follows the font size stored by LocaleHelper
 * like ResizeableTextView's.
 */
public class ResizeableButton extends ResizeableTextView {

    public ResizeableButton(Context context) {
        this(context, null);
    }

    public ResizeableButton(Context context, AttributeSet attrs) {
        super(context, attrs, androidx.appcompat.R.attr.buttonStyle);
    }
}
