package com.galvetro.sdk.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.galvetro.sdk.LocaleHelper;

/**
 * A text view whose text size is its XML size times the font size stored by LocaleHelper, and
 * follows that setting while attached.
 */
public class ResizeableTextView extends AppCompatTextView implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final float baseTextSize;

    public ResizeableTextView(Context context) {
        this(context, null);
    }

    public ResizeableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public ResizeableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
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
