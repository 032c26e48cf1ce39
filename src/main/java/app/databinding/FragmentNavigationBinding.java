/*
 * Ties the fragment_navigation layout to typed fields under a CoordinatorLayout root. The fields
 * are two EditText inputs, two RecyclerView lists, an ImageButton, a button, three ImageViews, a
 * toolbar and two LinearLayout containers. Both inflate overloads end in bind, which resolves all
 * twelve children by id in field order and constructs the object only when none is missing.
 * Callers read the public fields and install getRoot into their hierarchy.
 */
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galvetro.moko.R;
import com.galvetro.sdk.views.ResizeableButton;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FragmentNavigationBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ResizeableButton btnStartNavigation;

  @NonNull
  public final EditText editNavDestination;

  @NonNull
  public final EditText editNavOrigin;

  @NonNull
  public final LinearLayout iconLayout;

  @NonNull
  public final ImageView imageViewNav3;

  @NonNull
  public final ImageView imgNav1;

  @NonNull
  public final ImageView imgNav2;

  @NonNull
  public final ImageButton imgSwapOriginDestination;

  @NonNull
  public final LinearLayout navigationOptions;

  /**
   * Typed as the AndroidX Toolbar, so the view under toolbarHeader must be that class or a
   * subclass; a platform android.widget.Toolbar there fails the cast in bind with
   * ClassCastException.
   */
  @NonNull
  public final Toolbar toolbarHeader;

  @NonNull
  public final RecyclerView viewSearchResultForDestination;

  @NonNull
  public final RecyclerView viewSearchResultForOrigin;

  /**
   * Only bind calls this, after every lookup has succeeded, so each field is set exactly once to a
   * non-null view.
   */
  private FragmentNavigationBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ResizeableButton btnStartNavigation, @NonNull EditText editNavDestination,
      @NonNull EditText editNavOrigin, @NonNull LinearLayout iconLayout,
      @NonNull ImageView imageViewNav3, @NonNull ImageView imgNav1, @NonNull ImageView imgNav2,
      @NonNull ImageButton imgSwapOriginDestination, @NonNull LinearLayout navigationOptions,
      @NonNull Toolbar toolbarHeader, @NonNull RecyclerView viewSearchResultForDestination,
      @NonNull RecyclerView viewSearchResultForOrigin) {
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
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNavigationBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflation: no parent supplies layout params and the root is not added anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNavigationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false, so the returned View is the layout's own root and not the
    // parent; bind below needs that root to cast it to CoordinatorLayout.
    View root = inflater.inflate(R.layout.fragment_navigation, parent, false);
    // Requires a non-null parent when true, because addView is called on it without a check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNavigationBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Worked case: if image_view_nav_3 and imgNav1 are both absent, the break happens at
    // image_view_nav_3, so the exception names only that id and imgNav1 is never searched.
    missingId: {
      id = R.id.btnStartNavigation;
      ResizeableButton btnStartNavigation = ViewBindings.findChildViewById(rootView, id);
      if (btnStartNavigation == null) {
        break missingId;
      }

      id = R.id.editNavDestination;
      EditText editNavDestination = ViewBindings.findChildViewById(rootView, id);
      if (editNavDestination == null) {
        break missingId;
      }

      id = R.id.editNavOrigin;
      EditText editNavOrigin = ViewBindings.findChildViewById(rootView, id);
      if (editNavOrigin == null) {
        break missingId;
      }

      // Resource ids mix snake_case and camelCase; each R.id constant follows the id written in
      // the layout, while the field name is its camelCase form, so renaming an id in the layout
      // changes the constant used here.
      id = R.id.icon_layout;
      LinearLayout iconLayout = ViewBindings.findChildViewById(rootView, id);
      if (iconLayout == null) {
        break missingId;
      }

      id = R.id.image_view_nav_3;
      ImageView imageViewNav3 = ViewBindings.findChildViewById(rootView, id);
      if (imageViewNav3 == null) {
        break missingId;
      }

      id = R.id.imgNav1;
      ImageView imgNav1 = ViewBindings.findChildViewById(rootView, id);
      if (imgNav1 == null) {
        break missingId;
      }

      id = R.id.imgNav2;
      ImageView imgNav2 = ViewBindings.findChildViewById(rootView, id);
      if (imgNav2 == null) {
        break missingId;
      }

      id = R.id.imgSwapOriginDestination;
      ImageButton imgSwapOriginDestination = ViewBindings.findChildViewById(rootView, id);
      if (imgSwapOriginDestination == null) {
        break missingId;
      }

      id = R.id.navigation_options;
      LinearLayout navigationOptions = ViewBindings.findChildViewById(rootView, id);
      if (navigationOptions == null) {
        break missingId;
      }

      id = R.id.toolbarHeader;
      Toolbar toolbarHeader = ViewBindings.findChildViewById(rootView, id);
      if (toolbarHeader == null) {
        break missingId;
      }

      id = R.id.viewSearchResultForDestination;
      // The destination list is looked up before the origin list; both must exist even if a screen
      // shows only one.
      RecyclerView viewSearchResultForDestination = ViewBindings.findChildViewById(rootView, id);
      if (viewSearchResultForDestination == null) {
        break missingId;
      }

      id = R.id.viewSearchResultForOrigin;
      RecyclerView viewSearchResultForOrigin = ViewBindings.findChildViewById(rootView, id);
      if (viewSearchResultForOrigin == null) {
        break missingId;
      }

      // The root cast happens only here, after all lookups succeed, so a root of the wrong type
      // surfaces as ClassCastException and never as a missing-id error.
      return new FragmentNavigationBinding((CoordinatorLayout) rootView, btnStartNavigation,
          editNavDestination, editNavOrigin, iconLayout, imageViewNav3, imgNav1, imgNav2,
          imgSwapOriginDestination, navigationOptions, toolbarHeader, viewSearchResultForDestination,
          viewSearchResultForOrigin);
    }
    // id is the value left by the failed step; its resource name makes the message readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
