/*
 * Fills seven view fields of a NavigationFragment from its inflated layout, and clears them again.
 * The constructor looks up each view by resource id and type. These are the toolbar, start button,
 * origin and destination fields, swap button and the two result lists. onCreateView binds them
 * before it uses any of them. unbind nulls them and throws if the bindings were already cleared.
 */
package com.galvetro.moko;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class NavigationFragment_ViewBinding implements Unbinder {
    private NavigationFragment target;

    /**
     * These fields must all be filled before onCreateView sets listeners and adapters on them.
     */
    public NavigationFragment_ViewBinding(NavigationFragment target, View source) {
        this.target = target;
        target.toolbarHeader = Utils.findRequiredViewAsType(source, R.id.toolbarHeader, "field 'toolbarHeader'", Toolbar.class);
        target.btnStartNavigation = Utils.findRequiredViewAsType(source, R.id.btnStartNavigation, "field 'btnStartNavigation'", Button.class);
        target.editNavOrigin = Utils.findRequiredViewAsType(source, R.id.editNavOrigin, "field 'editNavOrigin'", EditText.class);
        target.editNavDestination = Utils.findRequiredViewAsType(source, R.id.editNavDestination, "field 'editNavDestination'", EditText.class);
        target.imgSwapOriginDestination = Utils.findRequiredViewAsType(source, R.id.imgSwapOriginDestination, "field 'imgSwapOriginDestination'", ImageButton.class);
        target.viewSearchResultForOrigin = Utils.findRequiredViewAsType(source, R.id.viewSearchResultForOrigin, "field 'viewSearchResultForOrigin'", RecyclerView.class);
        target.viewSearchResultForDestination = Utils.findRequiredViewAsType(source, R.id.viewSearchResultForDestination, "field 'viewSearchResultForDestination'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        NavigationFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Dropping the target first makes a second unbind call throw instead of nulling the fields
        // again.
        this.target = null;
        target.toolbarHeader = null;
        target.btnStartNavigation = null;
        target.editNavOrigin = null;
        target.editNavDestination = null;
        target.imgSwapOriginDestination = null;
        target.viewSearchResultForOrigin = null;
        target.viewSearchResultForDestination = null;
    }
}
