package com.galvetro.sdk.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatButton;

import com.galvetro.sdk.LocaleHelper;

/**
 * A button whose text size is its XML size times the font size stored by LocaleHelper, and
 * follows that setting while attached.
 */
public class ResizeableButton extends AppCompatButton implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final float baseTextSize;

    public ResizeableButton(Context context) {
        this(context, null);
    }

    public ResizeableButton(Context context, AttributeSet attrs) {
        this(context, attrs, androidx.appcompat.R.attr.buttonStyle);
    }

    public ResizeableButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        baseTextSize = getTextSize();
        applyFontSize();
    }

    private void applyFontSize() {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * LocaleHelper.getFontSize(getContext()));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The view itself is the listener, so the preferences' weak reference stays valid.
        LocaleHelper.registerPreferenceChangeListener(getContext(), this);
        applyFontSize();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LocaleHelper.unregisterPreferenceChangeListener(getContext(), this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (LocaleHelper.KEY_TEXT_SIZE.equals(key)) {
            applyFontSize();
        }
    }
}
