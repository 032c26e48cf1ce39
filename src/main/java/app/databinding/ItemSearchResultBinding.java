package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import c.m0_2;
import c.o0_2;

import com.galvetro.moko.R;
import com.galvetro.sdk.views.ResizeableTextView;

import o0.b_2;
import o0.c_2;

/**
 * Binding for R.layout.item_search_result. cl_poi_detail, poi_address and poi_name are also
 * required ids in ItemSearchHeaderBinding.
 */
public final class ItemSearchResultBinding implements b_2 {
  @m0_2
  private final LinearLayout rootView;

  @m0_2
  public final ConstraintLayout clPoiDetail;

  @m0_2
  public final ResizeableTextView poiAddress;

  @m0_2
  public final ResizeableTextView poiName;

  private ItemSearchResultBinding(@m0_2 LinearLayout rootView,
      @m0_2 ConstraintLayout clPoiDetail, @m0_2 ResizeableTextView poiAddress,
      @m0_2 ResizeableTextView poiName) {
    this.rootView = rootView;
    this.clPoiDetail = clPoiDetail;
    this.poiAddress = poiAddress;
    this.poiName = poiName;
  }

  @Override
  @m0_2
  public LinearLayout a() {
    return rootView;
  }

  @m0_2
  public static ItemSearchResultBinding inflate(@m0_2 LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only gives layout params, and addView attaches afterwards. attachToParent true with
   * a null parent throws.
   */
  @m0_2
  public static ItemSearchResultBinding inflate(@m0_2 LayoutInflater inflater,
      @o0_2 ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_search_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @m0_2
  public static ItemSearchResultBinding bind(@m0_2 View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // If several ids are missing, only the first in this order is reported.
    missingId: {
      id = R.id.cl_poi_detail;
      ConstraintLayout clPoiDetail = c_2.a(rootView, id);
      if (clPoiDetail == null) {
        break missingId;
      }

      id = R.id.poi_address;
      ResizeableTextView poiAddress = c_2.a(rootView, id);
      if (poiAddress == null) {
        break missingId;
      }

      id = R.id.poi_name;
      ResizeableTextView poiName = c_2.a(rootView, id);
      if (poiName == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here, after all three children
      // were found.
      return new ItemSearchResultBinding((LinearLayout) rootView, clPoiDetail, poiAddress, poiName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
