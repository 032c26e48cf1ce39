package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import c.m0_2;
import c.o0_2;

import com.galvetro.moko.R;

import o0.b_2;
import o0.c_2;

/**
 * Row binding for R.layout.item_nearby_amenity. bind needs a LinearLayout root and all three
 * children.
 */
public final class ItemNearbyAmenityBinding implements b_2 {
  @m0_2
  private final LinearLayout rootView;

  @m0_2
  public final Button btnShowPoiOnMap;

  @m0_2
  public final TextView txtPoiAddress;

  @m0_2
  public final TextView txtPoiName;

  private ItemNearbyAmenityBinding(@m0_2 LinearLayout rootView,
      @m0_2 Button btnShowPoiOnMap, @m0_2 TextView txtPoiAddress,
      @m0_2 TextView txtPoiName) {
    this.rootView = rootView;
    this.btnShowPoiOnMap = btnShowPoiOnMap;
    this.txtPoiAddress = txtPoiAddress;
    this.txtPoiName = txtPoiName;
  }

  @Override
  @m0_2
  public LinearLayout a() {
    return rootView;
  }

  @m0_2
  public static ItemNearbyAmenityBinding inflate(@m0_2 LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent gives layout params during inflation, and addView attaches afterwards.
   * attachToParent true with a null parent throws.
   */
  @m0_2
  public static ItemNearbyAmenityBinding inflate(@m0_2 LayoutInflater inflater,
      @o0_2 ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_nearby_amenity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @m0_2
  public static ItemNearbyAmenityBinding bind(@m0_2 View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // The check order is btnShowPoiOnMap, txtPoiAddress, txtPoiName. If the first two are both
    // missing, the error names btnShowPoiOnMap only.
    missingId: {
      id = R.id.btnShowPoiOnMap;
      Button btnShowPoiOnMap = c_2.a(rootView, id);
      if (btnShowPoiOnMap == null) {
        break missingId;
      }

      id = R.id.txtPoiAddress;
      TextView txtPoiAddress = c_2.a(rootView, id);
      if (txtPoiAddress == null) {
        break missingId;
      }

      id = R.id.txtPoiName;
      TextView txtPoiName = c_2.a(rootView, id);
      if (txtPoiName == null) {
        break missingId;
      }

      return new ItemNearbyAmenityBinding((LinearLayout) rootView, btnShowPoiOnMap, txtPoiAddress,
          txtPoiName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
