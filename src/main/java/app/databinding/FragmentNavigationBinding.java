package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import c.m0_2;
import c.o0_2;

import com.galvetro.moko.R;
import com.galvetro.sdk.views.ResizeableButton;

import o0.b_2;
import o0.c_2;

/**
 * Holds the views of R.layout.fragment_navigation. bind requires a CoordinatorLayout root and all
 * twelve children.
 */
public final class FragmentNavigationBinding implements b_2 {
  @m0_2
  private final CoordinatorLayout rootView;

  @m0_2
  public final ResizeableButton btnStartNavigation;

  @m0_2
  public final EditText editNavDestination;

  @m0_2
  public final EditText editNavOrigin;

  @m0_2
  public final LinearLayout iconLayout;

  @m0_2
  public final ImageView imageViewNav3;

  @m0_2
  public final ImageView imgNav1;

  @m0_2
  public final ImageView imgNav2;

  @m0_2
  public final ImageButton imgSwapOriginDestination;

  @m0_2
  public final LinearLayout navigationOptions;

  @m0_2
  public final Toolbar toolbarHeader;

  @m0_2
  public final RecyclerView viewSearchResultForDestination;

  @m0_2
  public final RecyclerView viewSearchResultForOrigin;

  private FragmentNavigationBinding(@m0_2 CoordinatorLayout rootView,
      @m0_2 ResizeableButton btnStartNavigation, @m0_2 EditText editNavDestination,
      @m0_2 EditText editNavOrigin, @m0_2 LinearLayout iconLayout,
      @m0_2 ImageView imageViewNav3, @m0_2 ImageView imgNav1, @m0_2 ImageView imgNav2,
      @m0_2 ImageButton imgSwapOriginDestination, @m0_2 LinearLayout navigationOptions,
      @m0_2 Toolbar toolbarHeader, @m0_2 RecyclerView viewSearchResultForDestination,
      @m0_2 RecyclerView viewSearchResultForOrigin) {
    this.rootView = rootView;
    this.btnStartNavigation = btnStartNavigation;
    this.editNavDestination = editNavDestination;
    this.editNavOrigin = editNavOrigin;
    this.iconLayout = iconLayout;
    this.imageViewNav3 = imageViewNav3;
    this.imgNav1 = imgNav1;
    this.imgNav2 = imgNav2;
    this.imgSwapOriginDestination = imgSwapOriginDestination;
    this.navigationOptions = navigationOptions;
    this.toolbarHeader = toolbarHeader;
    this.viewSearchResultForDestination = viewSearchResultForDestination;
    this.viewSearchResultForOrigin = viewSearchResultForOrigin;
  }

  @Override
  @m0_2
  public CoordinatorLayout a() {
    return rootView;
  }

  @m0_2
  public static FragmentNavigationBinding inflate(@m0_2 LayoutInflater inflater) {
    // With no parent, the layout_ attributes of the root element give no layout params, so the
    // caller must supply them when attaching.
    return inflate(inflater, null, false);
  }

  /**
   * The parent only supplies layout params during inflation, and addView attaches afterwards.
   * attachToParent true with a null parent throws at addView.
   */
  @m0_2
  public static FragmentNavigationBinding inflate(@m0_2 LayoutInflater inflater,
      @o0_2 ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_navigation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @m0_2
  public static FragmentNavigationBinding bind(@m0_2 View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Views are checked in field order. When several are missing, only the first is reported, so
    // reordering changes which id the error names.
    missingId: {
      id = R.id.btnStartNavigation;
      ResizeableButton btnStartNavigation = c_2.a(rootView, id);
      if (btnStartNavigation == null) {
        break missingId;
      }

      id = R.id.editNavDestination;
      EditText editNavDestination = c_2.a(rootView, id);
      if (editNavDestination == null) {
        break missingId;
      }

      id = R.id.editNavOrigin;
      EditText editNavOrigin = c_2.a(rootView, id);
      if (editNavOrigin == null) {
        break missingId;
      }

      // icon_layout, image_view_nav_3 and navigation_options are snake_case ids behind camelCase
      // fields, so search the layout by the id, not the field name.
      id = R.id.icon_layout;
      LinearLayout iconLayout = c_2.a(rootView, id);
      if (iconLayout == null) {
        break missingId;
      }

      id = R.id.image_view_nav_3;
      ImageView imageViewNav3 = c_2.a(rootView, id);
      if (imageViewNav3 == null) {
        break missingId;
      }

      id = R.id.imgNav1;
      ImageView imgNav1 = c_2.a(rootView, id);
      if (imgNav1 == null) {
        break missingId;
      }

      id = R.id.imgNav2;
      ImageView imgNav2 = c_2.a(rootView, id);
      if (imgNav2 == null) {
        break missingId;
      }

      id = R.id.imgSwapOriginDestination;
      ImageButton imgSwapOriginDestination = c_2.a(rootView, id);
      if (imgSwapOriginDestination == null) {
        break missingId;
      }

      id = R.id.navigation_options;
      LinearLayout navigationOptions = c_2.a(rootView, id);
      if (navigationOptions == null) {
        break missingId;
      }

      id = R.id.toolbarHeader;
      Toolbar toolbarHeader = c_2.a(rootView, id);
      if (toolbarHeader == null) {
        break missingId;
      }

      id = R.id.viewSearchResultForDestination;
      RecyclerView viewSearchResultForDestination = c_2.a(rootView, id);
      if (viewSearchResultForDestination == null) {
        break missingId;
      }

      id = R.id.viewSearchResultForOrigin;
      RecyclerView viewSearchResultForOrigin = c_2.a(rootView, id);
      if (viewSearchResultForOrigin == null) {
        break missingId;
      }

      // The cast runs only after all twelve views were found, so a wrong root type shows up as
      // ClassCastException, not as the missing-view error.
      return new FragmentNavigationBinding((CoordinatorLayout) rootView, btnStartNavigation,
          editNavDestination, editNavOrigin, iconLayout, imageViewNav3, imgNav1, imgNav2,
          imgSwapOriginDestination, navigationOptions, toolbarHeader, viewSearchResultForDestination,
          viewSearchResultForOrigin);
    }
    // The message carries only the first missing id, in package:id/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
