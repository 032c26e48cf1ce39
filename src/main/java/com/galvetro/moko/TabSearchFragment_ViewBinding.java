/*
 * Connects a TabSearchFragment to its inflated layout. The constructor looks up the list and
 * not-found text views by id and fails if either is missing or of the wrong type; unbind sets both
 * fields back to null.
 */
package com.galvetro.moko;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class TabSearchFragment_ViewBinding implements Unbinder {
    private TabSearchFragment target;

    public TabSearchFragment_ViewBinding(TabSearchFragment target, View source) {
        this.target = target;

        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
        target.notFoundTextview = Utils.findRequiredViewAsType(source, R.id.not_found_text, "field 'notFoundTextview'", TextView.class);
    }

    @Override
    public void unbind() {
        TabSearchFragment target = this.target;
        // A null target marks the bindings as already cleared, so a second unbind throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.recyclerView = null;
        target.notFoundTextview = null;
    }
}
