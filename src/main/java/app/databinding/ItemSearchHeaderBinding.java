package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import c.m0_2;
import c.o0_2;

import com.galvetro.moko.R;
import com.galvetro.sdk.views.ResizeableTextView;

import o0.b_2;
import o0.c_2;

/**
 * Binding for R.layout.item_search_header. Its header ids match those in ItemSearchBinding, and
 * cl_poi_detail, poi_address and poi_name match those in ItemSearchResultBinding. All seven
 * children are required.
 */
public final class ItemSearchHeaderBinding implements b_2 {
  @m0_2
  private final LinearLayout rootView;

  @m0_2
  public final ConstraintLayout clPoiDetail;

  @m0_2
  public final ImageView imgHeaderExpander;

  @m0_2
  public final ImageView imgHeaderIcon;

  @m0_2
  public final ConstraintLayout layoutHeader;

  @m0_2
  public final ResizeableTextView poiAddress;

  @m0_2
  public final ResizeableTextView poiName;

  @m0_2
  public final ResizeableTextView txtHeaderTitle;

  private ItemSearchHeaderBinding(@m0_2 LinearLayout rootView,
      @m0_2 ConstraintLayout clPoiDetail, @m0_2 ImageView imgHeaderExpander,
      @m0_2 ImageView imgHeaderIcon, @m0_2 ConstraintLayout layoutHeader,
      @m0_2 ResizeableTextView poiAddress, @m0_2 ResizeableTextView poiName,
      @m0_2 ResizeableTextView txtHeaderTitle) {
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
  @m0_2
  public LinearLayout a() {
    return rootView;
  }

  @m0_2
  public static ItemSearchHeaderBinding inflate(@m0_2 LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only gives layout params during inflation. Attaching with a null parent throws at
   * addView.
   */
  @m0_2
  public static ItemSearchHeaderBinding inflate(@m0_2 LayoutInflater inflater,
      @o0_2 ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_search_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @m0_2
  public static ItemSearchHeaderBinding bind(@m0_2 View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Checks run in field order starting with cl_poi_detail. Only the first missing id reaches the
    // message.
    missingId: {
      id = R.id.cl_poi_detail;
      ConstraintLayout clPoiDetail = c_2.a(rootView, id);
      if (clPoiDetail == null) {
        break missingId;
      }

      id = R.id.imgHeaderExpander;
      ImageView imgHeaderExpander = c_2.a(rootView, id);
      if (imgHeaderExpander == null) {
        break missingId;
      }

      id = R.id.imgHeaderIcon;
      ImageView imgHeaderIcon = c_2.a(rootView, id);
      if (imgHeaderIcon == null) {
        break missingId;
      }

      id = R.id.layoutHeader;
      ConstraintLayout layoutHeader = c_2.a(rootView, id);
      if (layoutHeader == null) {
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

      id = R.id.txtHeaderTitle;
      ResizeableTextView txtHeaderTitle = c_2.a(rootView, id);
      if (txtHeaderTitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout. That is checked by this cast only after every child was
      // found.
      return new ItemSearchHeaderBinding((LinearLayout) rootView, clPoiDetail, imgHeaderExpander,
          imgHeaderIcon, layoutHeader, poiAddress, poiName, txtHeaderTitle);
    }
    // The message names the first missing view in package:id/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
