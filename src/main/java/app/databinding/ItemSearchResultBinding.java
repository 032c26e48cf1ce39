/*
 * Binds the item_search_result layout, a LinearLayout root with a ConstraintLayout and two text
 * views, to final fields. inflate produces the row and passes its root to bind. bind checks
 * cl_poi_detail, poi_address and poi_name in that order and builds the object only if all three
 * exist.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galvetro.moko.R;
import com.galvetro.sdk.views.ResizeableTextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ItemSearchResultBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ConstraintLayout clPoiDetail;

  @NonNull
  public final ResizeableTextView poiAddress;

  @NonNull
  public final ResizeableTextView poiName;

  /**
   * Private; only bind creates instances, passing views it has null-checked.
   */
  private ItemSearchResultBinding(@NonNull LinearLayout rootView,
      @NonNull ConstraintLayout clPoiDetail, @NonNull ResizeableTextView poiAddress,
      @NonNull ResizeableTextView poiName) {
    this.rootView = rootView;
    this.clPoiDetail = clPoiDetail;
    this.poiAddress = poiAddress;
    this.poiName = poiName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSearchResultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSearchResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false gives the row layout params from its container while
    // leaving attachment to the caller or to the block below.
    View root = inflater.inflate(R.layout.item_search_result, parent, false);
    if (attachToParent) {
      // Throws if parent is null while attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSearchResultBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // If cl_poi_detail exists but poi_address does not, the break leaves id at poi_address;
    // poi_name is then never checked, so the message names poi_address even if poi_name is also
    // missing.
    missingId: {
      id = R.id.cl_poi_detail;
      ConstraintLayout clPoiDetail = ViewBindings.findChildViewById(rootView, id);
      if (clPoiDetail == null) {
        break missingId;
      }

      id = R.id.poi_address;
      ResizeableTextView poiAddress = ViewBindings.findChildViewById(rootView, id);
      if (poiAddress == null) {
        break missingId;
      }

      id = R.id.poi_name;
      ResizeableTextView poiName = ViewBindings.findChildViewById(rootView, id);
      if (poiName == null) {
        break missingId;
      }

      // The cast to LinearLayout happens after all lookups, so a wrongly typed root throws
      // ClassCastException.
      return new ItemSearchResultBinding((LinearLayout) rootView, clPoiDetail, poiAddress, poiName);
    }
    // getResourceName gives a name of the form package:id/entry for the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
