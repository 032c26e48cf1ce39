package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import c.m0_2;
import c.o0_2;

import com.galvetro.moko.R;
import com.galvetro.sdk.views.ResizeableTextView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import o0.b_2;
import o0.c_2;

/**
 * Holds the views of R.layout.drawer, whose root is itself a NavigationView, so rootView and
 * navigationView always refer to the same object.
 */
public final class DrawerBinding implements b_2 {
  @m0_2
  private final NavigationView rootView;

  @m0_2
  public final ImageView btnCallSupport;

  @m0_2
  public final ImageView btnGotoShkpApp;

  @m0_2
  public final NavigationView navigationView;

  @m0_2
  public final SeekBar seekbarTextSize;

  @m0_2
  public final TabLayout tablayoutDrawerLanguage;

  @m0_2
  public final TextView txtAppVersion;

  @m0_2
  public final ResizeableTextView txtDrawerCallSupport;

  @m0_2
  public final TextView txtDrawerLargeText;

  @m0_2
  public final ResizeableTextView txtDrawerShkpMall;

  @m0_2
  public final TextView txtDrawerSmallText;

  private DrawerBinding(@m0_2 NavigationView rootView, @m0_2 ImageView btnCallSupport,
      @m0_2 ImageView btnGotoShkpApp, @m0_2 NavigationView navigationView,
      @m0_2 SeekBar seekbarTextSize, @m0_2 TabLayout tablayoutDrawerLanguage,
      @m0_2 TextView txtAppVersion, @m0_2 ResizeableTextView txtDrawerCallSupport,
      @m0_2 TextView txtDrawerLargeText, @m0_2 ResizeableTextView txtDrawerShkpMall,
      @m0_2 TextView txtDrawerSmallText) {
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

  /**
   * Returns the root given to the constructor, typed as the layout's root class.
   */
  @Override
  @m0_2
  public NavigationView a() {
    return rootView;
  }

  @m0_2
  public static DrawerBinding inflate(@m0_2 LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is passed to the inflater only so the root can take layout params from it.
   * Attaching is done afterwards by addView, so attachToParent true with a null parent throws
   * there.
   */
  @m0_2
  public static DrawerBinding inflate(@m0_2 LayoutInflater inflater, @o0_2 ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.drawer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Every listed view is required, so no partly bound instance is ever returned.
   */
  @m0_2
  public static DrawerBinding bind(@m0_2 View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnCallSupport;
      ImageView btnCallSupport = c_2.a(rootView, id);
      if (btnCallSupport == null) {
        break missingId;
      }

      id = R.id.btnGotoShkpApp;
      ImageView btnGotoShkpApp = c_2.a(rootView, id);
      if (btnGotoShkpApp == null) {
        break missingId;
      }

      // The root is reused as navigationView rather than looked up by id. If the root is not a
      // NavigationView, this cast throws ClassCastException, but only once both buttons above were
      // found.
      NavigationView navigationView = (NavigationView) rootView;

      id = R.id.seekbarTextSize;
      SeekBar seekbarTextSize = c_2.a(rootView, id);
      if (seekbarTextSize == null) {
        break missingId;
      }

      id = R.id.tablayoutDrawerLanguage;
      TabLayout tablayoutDrawerLanguage = c_2.a(rootView, id);
      if (tablayoutDrawerLanguage == null) {
        break missingId;
      }

      id = R.id.txtAppVersion;
      TextView txtAppVersion = c_2.a(rootView, id);
      if (txtAppVersion == null) {
        break missingId;
      }

      id = R.id.txtDrawerCallSupport;
      ResizeableTextView txtDrawerCallSupport = c_2.a(rootView, id);
      if (txtDrawerCallSupport == null) {
        break missingId;
      }

      id = R.id.txtDrawerLargeText;
      TextView txtDrawerLargeText = c_2.a(rootView, id);
      if (txtDrawerLargeText == null) {
        break missingId;
      }

      id = R.id.txtDrawerShkpMall;
      ResizeableTextView txtDrawerShkpMall = c_2.a(rootView, id);
      if (txtDrawerShkpMall == null) {
        break missingId;
      }

      id = R.id.txtDrawerSmallText;
      TextView txtDrawerSmallText = c_2.a(rootView, id);
      if (txtDrawerSmallText == null) {
        break missingId;
      }

      return new DrawerBinding((NavigationView) rootView, btnCallSupport, btnGotoShkpApp,
          navigationView, seekbarTextSize, tablayoutDrawerLanguage, txtAppVersion,
          txtDrawerCallSupport, txtDrawerLargeText, txtDrawerShkpMall, txtDrawerSmallText);
    }
    // getResourceName gives the qualified package:id/entry form, so the message names the first
    // missing view in check order.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
