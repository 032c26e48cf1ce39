/*
 * Binds the views of the drawer layout to typed final fields, so callers reach them without
 * repeated id lookups. Either inflate overload builds the layout and hands its root to bind. bind
 * can also be given a root that was inflated elsewhere. It checks each required child by id and
 * builds an instance only when all are present. The root must itself be a NavigationView, and it
 * is exposed both through getRoot and through the navigationView field.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galvetro.moko.R;
import com.galvetro.sdk.views.ResizeableTextView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class DrawerBinding implements ViewBinding {
  @NonNull
  private final NavigationView rootView;

  @NonNull
  public final ImageView btnCallSupport;

  @NonNull
  public final ImageView btnGotoShkpApp;

  /**
   * Holds the same object as rootView, because bind casts the root itself rather than searching
   * below it, so no separate child view is needed for this field.
   */
  @NonNull
  public final NavigationView navigationView;

  @NonNull
  public final SeekBar seekbarTextSize;

  @NonNull
  public final TabLayout tablayoutDrawerLanguage;

  @NonNull
  public final TextView txtAppVersion;

  @NonNull
  public final ResizeableTextView txtDrawerCallSupport;

  @NonNull
  public final TextView txtDrawerLargeText;

  @NonNull
  public final ResizeableTextView txtDrawerShkpMall;

  @NonNull
  public final TextView txtDrawerSmallText;

  private DrawerBinding(@NonNull NavigationView rootView, @NonNull ImageView btnCallSupport,
      @NonNull ImageView btnGotoShkpApp, @NonNull NavigationView navigationView,
      @NonNull SeekBar seekbarTextSize, @NonNull TabLayout tablayoutDrawerLanguage,
      @NonNull TextView txtAppVersion, @NonNull ResizeableTextView txtDrawerCallSupport,
      @NonNull TextView txtDrawerLargeText, @NonNull ResizeableTextView txtDrawerShkpMall,
      @NonNull TextView txtDrawerSmallText) {
    this.rootView = rootView;
    this.btnCallSupport = btnCallSupport;
    this.btnGotoShkpApp = btnGotoShkpApp;
    this.navigationView = navigationView;
    this.seekbarTextSize = seekbarTextSize;
    this.tablayoutDrawerLanguage = tablayoutDrawerLanguage;
    this.txtAppVersion = txtAppVersion;
    this.txtDrawerCallSupport = txtDrawerCallSupport;
    this.txtDrawerLargeText = txtDrawerLargeText;
    this.txtDrawerShkpMall = txtDrawerShkpMall;
    this.txtDrawerSmallText = txtDrawerSmallText;
  }

  @Override
  @NonNull
  public NavigationView getRoot() {
    return rootView;
  }

  @NonNull
  public static DrawerBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout params from a container and is attached to
    // nothing.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DrawerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is always false here, even when the caller asks to attach. parent is still
    // passed so LayoutInflater can build layout params for the root from it, and the attach is
    // then done by hand below.
    View root = inflater.inflate(R.layout.drawer, parent, false);
    // parent must be non-null whenever attachToParent is true, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DrawerBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Each step sets id before searching, so on a break id still holds the id that failed. Checks
    // run in field order: if both seekbarTextSize and txtAppVersion are absent, only
    // seekbarTextSize is reported.
    missingId: {
      id = R.id.btnCallSupport;
      // The lookup is generic, so the result is cast to ImageView at this assignment; a view of
      // another class under this id throws ClassCastException instead of breaking out.
      ImageView btnCallSupport = ViewBindings.findChildViewById(rootView, id);
      if (btnCallSupport == null) {
        break missingId;
      }

      id = R.id.btnGotoShkpApp;
      ImageView btnGotoShkpApp = ViewBindings.findChildViewById(rootView, id);
      if (btnGotoShkpApp == null) {
        break missingId;
      }

      // Throws ClassCastException here if the root is not a NavigationView, before the remaining
      // lookups run.
      NavigationView navigationView = (NavigationView) rootView;

      id = R.id.seekbarTextSize;
      SeekBar seekbarTextSize = ViewBindings.findChildViewById(rootView, id);
      if (seekbarTextSize == null) {
        break missingId;
      }

      id = R.id.tablayoutDrawerLanguage;
      TabLayout tablayoutDrawerLanguage = ViewBindings.findChildViewById(rootView, id);
      if (tablayoutDrawerLanguage == null) {
        break missingId;
      }

      id = R.id.txtAppVersion;
      TextView txtAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (txtAppVersion == null) {
        break missingId;
      }

      id = R.id.txtDrawerCallSupport;
      ResizeableTextView txtDrawerCallSupport = ViewBindings.findChildViewById(rootView, id);
      if (txtDrawerCallSupport == null) {
        break missingId;
      }

      id = R.id.txtDrawerLargeText;
      TextView txtDrawerLargeText = ViewBindings.findChildViewById(rootView, id);
      if (txtDrawerLargeText == null) {
        break missingId;
      }

      id = R.id.txtDrawerShkpMall;
      ResizeableTextView txtDrawerShkpMall = ViewBindings.findChildViewById(rootView, id);
      if (txtDrawerShkpMall == null) {
        break missingId;
      }

      id = R.id.txtDrawerSmallText;
      TextView txtDrawerSmallText = ViewBindings.findChildViewById(rootView, id);
      if (txtDrawerSmallText == null) {
        break missingId;
      }

      return new DrawerBinding((NavigationView) rootView, btnCallSupport, btnGotoShkpApp,
          navigationView, seekbarTextSize, tablayoutDrawerLanguage, txtAppVersion,
          txtDrawerCallSupport, txtDrawerLargeText, txtDrawerShkpMall, txtDrawerSmallText);
    }
    // Reached only through a break; getResourceName turns the numeric id into a readable name of
    // the form package:id/entry for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
