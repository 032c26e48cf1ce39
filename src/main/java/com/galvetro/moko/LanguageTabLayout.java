/*
 * A TabLayout that shows each tab through a custom text view, with one color for the selected tab
 * and another for the rest. After inflation it gives every tab that view and adds a selection
 * listener that recolors tabs as selection moves. Every constructor also registers it for shared
 * preference changes through LocaleHelper, and a change to the text size key rebuilds the tab
 * views. Detaching from the window removes the selection listener and the preference registration.
 */
package com.galvetro.moko;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galvetro.sdk.LocaleHelper;
import com.google.android.material.tabs.TabLayout;

public class LanguageTabLayout extends TabLayout implements SharedPreferences.OnSharedPreferenceChangeListener {
    int normalTextColor;
    int selectedTextColor;
    /**
     * Recolors only the tab whose state changed. Both callbacks expect the tab to already hold a
     * custom view with tab_text_view, which refreshTabViews creates.
     */
    final TabLayout.OnTabSelectedListener tabSelectionListener = new TabLayout.OnTabSelectedListener() {
        TextView tabTextView;

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            this.tabTextView = tab.getCustomView().findViewById(R.id.tab_text_view);
            this.tabTextView.setTextColor(LanguageTabLayout.this.normalTextColor);
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            this.tabTextView = tab.getCustomView().findViewById(R.id.tab_text_view);
            this.tabTextView.setTextColor(LanguageTabLayout.this.selectedTextColor);
        }
    };

    /**
     * Rebuilds the tab views. Any tab without a custom view gets the language_tab_text layout, its
     * label is copied from the tab's own text, and it is reset to the normal color. Then the
     * selected tab is painted with the selected color.
     */
    private void refreshTabViews() {
        int tabCount = getTabCount();
        for (int i = 0; i < tabCount; i++) {
            TabLayout.Tab tab = getTabAt(i);
            if (tab.getCustomView() == null) {
                tab.setCustomView(R.layout.language_tab_text);
            }
            TextView tv = tab.getCustomView().findViewById(R.id.tab_text_view);
            // The label is read from the tab on every refresh, so a rebuild after a preference
            // change shows the tab's current text.
            tv.setText(tab.getText());
            tv.setTextColor(this.normalTextColor);
        }
        ((TextView) getTabAt(getSelectedTabPosition()).getCustomView().findViewById(R.id.tab_text_view)).setTextColor(this.selectedTextColor);
    }

    public LanguageTabLayout(Context context) {
        super(context);
        initColors();
    }

    public LanguageTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initColors();
    }

    public LanguageTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initColors();
    }

    /**
     * The colors are read once per view, when it is constructed. Every refresh and every selection
     * change reuses these values.
     */
    private void initColors() {
        // Registered from every constructor. It is unregistered only in onDetachedFromWindow.
        LocaleHelper.registerPreferenceChangeListener(getContext(), this);
        this.selectedTextColor = getResources().getColor(R.color.language_tab_text_selected);
        this.normalTextColor = getResources().getColor(R.color.language_tab_text_normal);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeOnTabSelectedListener(this.tabSelectionListener);
        LocaleHelper.unregisterPreferenceChangeListener(getContext(), this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        refreshTabViews();
        // The listener is added after refreshTabViews, so every tab it recolors already has the
        // custom view it looks up.
        addOnTabSelectedListener(this.tabSelectionListener);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the displayed text size key rebuilds the tabs, matched ignoring case. Other
        // preference changes, and the null key of cleared preferences, are ignored.
        if (LocaleHelper.KEY_TEXT_SIZE.equalsIgnoreCase(key)) {
            refreshTabViews();
        }
    }
}
