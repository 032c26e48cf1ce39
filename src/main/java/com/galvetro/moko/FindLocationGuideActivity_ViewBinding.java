/*
 * Fills three view fields of a FindLocationGuideActivity from a source view, and clears them
 * again. The constructor looks up each view by resource id and by type. After the first unbind
 * there is no target, so a second unbind throws.
 */
package com.galvetro.moko;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class FindLocationGuideActivity_ViewBinding implements Unbinder {
    private FindLocationGuideActivity target;

    public FindLocationGuideActivity_ViewBinding(FindLocationGuideActivity target, View source) {
        this.target = target;
        // Each lookup is required and typed: the quoted field name is the text the lookup uses to
        // describe this binding.
        target.btnUnderstandAndNotShowAgain = Utils.findRequiredViewAsType(source, R.id.btnUnderstandAndDoNotShowAgain, "field 'btnUnderstandAndNotShowAgain'", Button.class);
        target.btnCloseGuideActivity = Utils.findRequiredViewAsType(source, R.id.btnCloseGuideActivity, "field 'btnCloseGuideActivity'", ImageView.class);
        target.imgOverlay = Utils.findRequiredViewAsType(source, R.id.imgOverlay, "field 'imgOverlay'", ImageView.class);
    }

    @Override
    public void unbind() {
        FindLocationGuideActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // The target is dropped before the fields are nulled, so any later unbind call takes the
        // throwing branch above.
        this.target = null;
        target.btnUnderstandAndNotShowAgain = null;
        target.btnCloseGuideActivity = null;
        target.imgOverlay = null;
    }
}
