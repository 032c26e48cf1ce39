/*
 * Binds the item_search layout, a LinearLayout root holding a header ConstraintLayout, two
 * ImageViews, a title view and a nested RecyclerView, to final fields. Both inflate overloads
 * inflate item_search and pass the root to bind. bind resolves the five children in field order
 * and constructs the binding only if every one is found. It shares the header ids
 * imgHeaderExpander, imgHeaderIcon, layoutHeader and txtHeaderTitle with ItemSearchHeaderBinding.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galvetro.moko.R;
import com.galvetro.sdk.views.ResizeableTextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ItemSearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imgHeaderExpander;

  @NonNull
  public final ImageView imgHeaderIcon;

  @NonNull
  public final ConstraintLayout layoutHeader;

  /**
   * A RecyclerView inside this row; it is only a reference here, and nothing in this class sets
   * its adapter or layout manager.
   */
  @NonNull
  public final RecyclerView rvPois;

  @NonNull
  public final ResizeableTextView txtHeaderTitle;

  /**
   * Only bind constructs this, so every field refers to a view already confirmed non-null.
   */
  private ItemSearchBinding(@NonNull LinearLayout rootView, @NonNull ImageView imgHeaderExpander,
      @NonNull ImageView imgHeaderIcon, @NonNull ConstraintLayout layoutHeader,
      @NonNull RecyclerView rvPois, @NonNull ResizeableTextView txtHeaderTitle) {
    this.rootView = rootView;
    this.imgHeaderExpander = imgHeaderExpander;
    this.imgHeaderIcon = imgHeaderIcon;
    this.layoutHeader = layoutHeader;
    this.rvPois = rvPois;
    this.txtHeaderTitle = txtHeaderTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view as the row root for bind; the parent only shapes
    // its layout params.
    View root = inflater.inflate(R.layout.item_search, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws when addView is called.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSearchBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Worked case: if layoutHeader and rvPois are both absent, imgHeaderExpander and imgHeaderIcon
    // pass, the break happens at layoutHeader, and only that id is reported.
    missingId: {
      id = R.id.imgHeaderExpander;
      ImageView imgHeaderExpander = ViewBindings.findChildViewById(rootView, id);
      if (imgHeaderExpander == null) {
        break missingId;
      }

      id = R.id.imgHeaderIcon;
      ImageView imgHeaderIcon = ViewBindings.findChildViewById(rootView, id);
      if (imgHeaderIcon == null) {
        break missingId;
      }

      id = R.id.layoutHeader;
      // The view under layoutHeader must be a ConstraintLayout or a subclass, or the assignment
      // throws ClassCastException.
      ConstraintLayout layoutHeader = ViewBindings.findChildViewById(rootView, id);
      if (layoutHeader == null) {
        break missingId;
      }

      id = R.id.rvPois;
      RecyclerView rvPois = ViewBindings.findChildViewById(rootView, id);
      if (rvPois == null) {
        break missingId;
      }

      id = R.id.txtHeaderTitle;
      ResizeableTextView txtHeaderTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtHeaderTitle == null) {
        break missingId;
      }

      // Casting the root to LinearLayout happens last, so a wrongly typed root throws
      // ClassCastException after all lookups succeed.
      return new ItemSearchBinding((LinearLayout) rootView, imgHeaderExpander, imgHeaderIcon,
          layoutHeader, rvPois, txtHeaderTitle);
    }
    // The resource name of the failed id, such as package:id/rvPois, is put into the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
