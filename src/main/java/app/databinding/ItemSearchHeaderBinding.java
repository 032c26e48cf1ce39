/*
 * Binds the item_search_header layout, a LinearLayout root with seven required children, to final
 * fields. The children are two ConstraintLayouts, two ImageViews and three text views. Its ids are
 * the header ids of ItemSearchBinding plus cl_poi_detail, poi_address and poi_name, the ids
 * ItemSearchResultBinding uses. Both inflate overloads inflate the layout and pass its root to
 * bind. bind checks each child in field order and constructs the object only when all are found.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galvetro.moko.R;
import com.galvetro.sdk.views.ResizeableTextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ItemSearchHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A ConstraintLayout found under cl_poi_detail, separate from layoutHeader; bind needs both to
   * be present in the same row.
   */
  @NonNull
  public final ConstraintLayout clPoiDetail;

  @NonNull
  public final ImageView imgHeaderExpander;

  @NonNull
  public final ImageView imgHeaderIcon;

  @NonNull
  public final ConstraintLayout layoutHeader;

  @NonNull
  public final ResizeableTextView poiAddress;

  @NonNull
  public final ResizeableTextView poiName;

  @NonNull
  public final ResizeableTextView txtHeaderTitle;

  /**
   * Private; bind calls it only after all seven lookups have returned non-null views.
   */
  private ItemSearchHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull ConstraintLayout clPoiDetail, @NonNull ImageView imgHeaderExpander,
      @NonNull ImageView imgHeaderIcon, @NonNull ConstraintLayout layoutHeader,
      @NonNull ResizeableTextView poiAddress, @NonNull ResizeableTextView poiName,
      @NonNull ResizeableTextView txtHeaderTitle) {
    this.rootView = rootView;
    this.clPoiDetail = clPoiDetail;
    this.imgHeaderExpander = imgHeaderExpander;
    this.imgHeaderIcon = imgHeaderIcon;
    this.layoutHeader = layoutHeader;
    this.poiAddress = poiAddress;
    this.poiName = poiName;
    this.txtHeaderTitle = txtHeaderTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSearchHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent and no attaching, so the root gets no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSearchHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is forced false so the returned View is the layout root that bind casts;
    // attaching, if requested, is done manually afterwards.
    View root = inflater.inflate(R.layout.item_search_header, parent, false);
    if (attachToParent) {
      // parent must be non-null here, since addView is called on it without a check.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSearchHeaderBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Worked case: if poi_address and txtHeaderTitle are both missing, the first four lookups
    // pass, the break happens at poi_address, and only poi_address is named.
    missingId: {
      id = R.id.cl_poi_detail;
      ConstraintLayout clPoiDetail = ViewBindings.findChildViewById(rootView, id);
      if (clPoiDetail == null) {
        break missingId;
      }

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
      ConstraintLayout layoutHeader = ViewBindings.findChildViewById(rootView, id);
      if (layoutHeader == null) {
        break missingId;
      }

      id = R.id.poi_address;
      // Cast to ResizeableTextView at this assignment; a plain TextView under poi_address throws
      // ClassCastException here, not the missing-view error.
      ResizeableTextView poiAddress = ViewBindings.findChildViewById(rootView, id);
      if (poiAddress == null) {
        break missingId;
      }

      id = R.id.poi_name;
      ResizeableTextView poiName = ViewBindings.findChildViewById(rootView, id);
      if (poiName == null) {
        break missingId;
      }

      id = R.id.txtHeaderTitle;
      ResizeableTextView txtHeaderTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtHeaderTitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new ItemSearchHeaderBinding((LinearLayout) rootView, clPoiDetail, imgHeaderExpander,
          imgHeaderIcon, layoutHeader, poiAddress, poiName, txtHeaderTitle);
    }
    // Turns the id left by the failed step into a readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
