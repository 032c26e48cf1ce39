/*
 * Binds the item_nearby_amenity layout, a LinearLayout root with one Button and two TextViews, to
 * final fields. inflate produces the tree, and bind checks the three children by id before
 * building the object. A missing child ends binding with a NullPointerException naming it.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galvetro.moko.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ItemNearbyAmenityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnShowPoiOnMap;

  @NonNull
  public final TextView txtPoiAddress;

  @NonNull
  public final TextView txtPoiName;

  /**
   * Private constructor; instances come only from bind, which null-checks each argument first.
   */
  private ItemNearbyAmenityBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnShowPoiOnMap, @NonNull TextView txtPoiAddress,
      @NonNull TextView txtPoiName) {
    this.rootView = rootView;
    this.btnShowPoiOnMap = btnShowPoiOnMap;
    this.txtPoiAddress = txtPoiAddress;
    this.txtPoiName = txtPoiName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNearbyAmenityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNearbyAmenityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the row take layout params from its container
    // without being added to it, which matters for list rows that the list itself attaches later.
    View root = inflater.inflate(R.layout.item_nearby_amenity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind receives the layout root, not the parent, because inflate was told not to attach.
    return bind(root);
  }

  @NonNull
  public static ItemNearbyAmenityBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Checks run in field order: with btnShowPoiOnMap present and txtPoiAddress missing, the break
    // happens at txtPoiAddress and txtPoiName is never searched.
    missingId: {
      id = R.id.btnShowPoiOnMap;
      // The view under this id must be a Button or subclass; otherwise the assignment throws
      // ClassCastException rather than breaking out.
      Button btnShowPoiOnMap = ViewBindings.findChildViewById(rootView, id);
      if (btnShowPoiOnMap == null) {
        break missingId;
      }

      id = R.id.txtPoiAddress;
      TextView txtPoiAddress = ViewBindings.findChildViewById(rootView, id);
      if (txtPoiAddress == null) {
        break missingId;
      }

      id = R.id.txtPoiName;
      TextView txtPoiName = ViewBindings.findChildViewById(rootView, id);
      if (txtPoiName == null) {
        break missingId;
      }

      // Fails with ClassCastException if the root is not a LinearLayout.
      return new ItemNearbyAmenityBinding((LinearLayout) rootView, btnShowPoiOnMap, txtPoiAddress,
          txtPoiName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
