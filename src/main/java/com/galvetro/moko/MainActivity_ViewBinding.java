/*
 * Fills the main screen's view fields of a MainActivity from a source view, and clears them again.
 * The constructor looks up each view by resource id and assigns it to the matching field. These
 * views are the drawer, toolbar, search view, POI bottom sheet, language and search tabs, text
 * size seek bar, search result pager and support controls. unbind nulls the same fields and throws
 * if the bindings were already cleared.
 */
package com.galvetro.moko;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.galvetro.sdk.views.ResizeableTextView;
import com.google.android.material.tabs.TabLayout;

public class MainActivity_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until the first unbind. It is null after that.
     */
    private MainActivity target;

    public MainActivity_ViewBinding(MainActivity target, View source) {
        this.target = target;
        target.drawerLayout = Utils.findRequiredViewAsType(source, R.id.drawerLayout, "field 'drawerLayout'", DrawerLayout.class);
        target.toolbarHeader = Utils.findRequiredViewAsType(source, R.id.toolbarHeader, "field 'toolbarHeader'", Toolbar.class);
        // The field name and the id differ in case (searchViewMain against searchviewMain), so
        // renaming either one needs this line changed.
        target.searchViewMain = Utils.findRequiredViewAsType(source, R.id.searchviewMain, "field 'searchViewMain'", SearchView.class);
        target.bottomSheet = Utils.findRequiredViewAsType(source, R.id.bottomsheetPoi, "field 'bottomSheet'", ConstraintLayout.class);
        target.txtSheetPoiName = Utils.findRequiredViewAsType(source, R.id.txtSheetPoiName, "field 'txtSheetPoiName'", TextView.class);
        target.txtSheetPoiCategory = Utils.findRequiredViewAsType(source, R.id.txtSheetPoiCategory, "field 'txtSheetPoiCategory'", TextView.class);
        // The field name txtPoiSheetPoiAddress does not match the id txtSheetPoiAddress. The
        // binding follows the id given here.
        target.txtPoiSheetPoiAddress = Utils.findRequiredViewAsType(source, R.id.txtSheetPoiAddress, "field 'txtPoiSheetPoiAddress'", TextView.class);
        target.txtVersionName = Utils.findRequiredViewAsType(source, R.id.txtVersionName, "field 'txtVersionName'", TextView.class);
        target.imgSheetPoiImg = Utils.findRequiredViewAsType(source, R.id.imgSheetPoiImg, "field 'imgSheetPoiImg'", ImageView.class);
        target.btnSheetNavigate = Utils.findRequiredViewAsType(source, R.id.btnSheetNavigate, "field 'btnSheetNavigate'", Button.class);
        // Bound as a plain TabLayout, so a layout may supply any TabLayout subclass for this id.
        target.tabLayoutDrawerLanguage = Utils.findRequiredViewAsType(source, R.id.tablayoutDrawerLanguage, "field 'tabLayoutDrawerLanguage'", TabLayout.class);
        target.tabLayoutSearch = Utils.findRequiredViewAsType(source, R.id.tablayoutSearch, "field 'tabLayoutSearch'", TabLayout.class);
        target.seekBarTextSize = Utils.findRequiredViewAsType(source, R.id.seekbarTextSize, "field 'seekBarTextSize'", SeekBar.class);
        // The id viewpagerSearchResult is singular, while the field name is plural.
        target.viewPagerSearchResults = Utils.findRequiredViewAsType(source, R.id.viewpagerSearchResult, "field 'viewPagerSearchResults'", ViewPager.class);
        target.btnCallSupport = Utils.findRequiredViewAsType(source, R.id.btnCallSupport, "field 'btnCallSupport'", ImageView.class);
        target.btnGotoShkpApp = Utils.findRequiredViewAsType(source, R.id.btnGotoShkpApp, "field 'btnGotoShkpApp'", ImageView.class);
        // The field keeps its spelling txtDrrawerCallSupport and is bound to the id
        // txtDrawerCallSupport.
        target.txtDrrawerCallSupport = Utils.findRequiredViewAsType(source, R.id.txtDrawerCallSupport, "field 'txtDrrawerCallSupport'", TextView.class);
        target.txtDrawerShkpMall = Utils.findRequiredViewAsType(source, R.id.txtDrawerShkpMall, "field 'txtDrawerShkpMall'", TextView.class);
        // Bound as a ResizeableTextView, not as a Button, so the field's declared type must accept
        // that view.
        target.btnCloseBottomSheet = Utils.findRequiredViewAsType(source, R.id.btnCloseBottomSheet, "field 'btnCloseBottomSheet'", ResizeableTextView.class);
    }

    @Override
    public void unbind() {
        MainActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Clearing target first makes any repeated unbind take the throwing branch above.
        this.target = null;
        target.drawerLayout = null;
        target.toolbarHeader = null;
        target.searchViewMain = null;
        target.bottomSheet = null;
        target.txtSheetPoiName = null;
        target.txtSheetPoiCategory = null;
        target.txtPoiSheetPoiAddress = null;
        target.txtVersionName = null;
        target.imgSheetPoiImg = null;
        target.btnSheetNavigate = null;
        target.tabLayoutDrawerLanguage = null;
        target.tabLayoutSearch = null;
        target.seekBarTextSize = null;
        target.viewPagerSearchResults = null;
        target.btnCallSupport = null;
        target.btnGotoShkpApp = null;
        target.txtDrrawerCallSupport = null;
        target.txtDrawerShkpMall = null;
        target.btnCloseBottomSheet = null;
    }
}
