/*
 * Shows a one- or two-step overlay guide, a location hint and then an AR-support hint, and keeps
 * per-step state in default shared preferences. onCreate loads both states and picks the first
 * step still at 0 or 1. The two button handlers advance or finish the guide and save the state
 * after each click. Once both states reach 2, finishGuide also saves the hide flag.
 */
package com.galvetro.moko;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.databinding.FindLocationGuideBinding;

import com.galvetro.sdk.ArAvailability;
import com.galvetro.sdk.LocaleHelper;

public class FindLocationGuideActivity extends AppCompatActivity {

  /**
   * Int keys holding locationState and arSupportState (0, 1 or 2), written by saveGuideState;
   * SHOULD_BE_HIDDEN_KEY is a boolean set only by finishGuide.
   */
  public static final String LOCATION_BUTTON_TIME_KEY = "guideActivity.locationButton.appearanceTime";
  public static final String AR_SUPPORT_TIME_KEY = "guideActivity.arSupportMessage.appearanceTime";
  public static final String SHOULD_BE_HIDDEN_KEY = "guideActivity.shouldBeHidden";

  private FindLocationGuideBinding binding;
  // guideStep: 1 = location hint, 2 = AR support hint; states: 0/1 = show again, 2 = never show again
  private int guideStep, locationState, arSupportState;

  /**
   * The hide flag is written only when both steps were dismissed permanently; commit writes
   * synchronously, so it is saved before MainActivity starts.
   */
  private void finishGuide() {
    if (arSupportState == 2 && locationState == 2) {
      PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(SHOULD_BE_HIDDEN_KEY, true).commit();
    }
    startActivity(new Intent(this, MainActivity.class));
    finish();
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
  }

  /**
   * Marks the current step 2, then moves from step 1 to the AR step if that step is still due,
   * otherwise ends the guide.
   */
  private void onDoNotShowAgainClicked(Resources resources, View view) {
    if (guideStep == 1) locationState = 2;
    else arSupportState = 2;
    saveGuideState();
    if (guideStep == 1 && arSupportState <= 1) {
      guideStep = 2;
      binding.imgOverlay.setImageDrawable(resources.getDrawable(R.drawable.no_ar_support_overlay, null));
      binding.btnUnderstandAndDoNotShowAgain.setVisibility(
          arSupportState == 1
              ? View.VISIBLE
              : View.GONE);
    } else {
      finishGuide();
    }
  }

  private void onCloseClicked(Resources resources, View view) {
    if (guideStep == 1) locationState = 1;
    else arSupportState = 1;
    saveGuideState();
    if (guideStep == 1 && arSupportState <= 1) {
      guideStep = 2;
      binding.imgOverlay.setImageDrawable(resources.getDrawable(R.drawable.no_ar_support_overlay, null));
      binding.btnUnderstandAndDoNotShowAgain.setVisibility(
          arSupportState == 1
              ? View.VISIBLE
              : View.GONE);
    } else {
      finishGuide();
    }
  }

  private void saveGuideState() {
    PreferenceManager.getDefaultSharedPreferences(this)
        .edit()
        .putInt(LOCATION_BUTTON_TIME_KEY, locationState)
        .putInt(AR_SUPPORT_TIME_KEY, arSupportState)
        .commit();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView((binding = FindLocationGuideBinding.inflate(getLayoutInflater())).getRoot());

    final Resources resources = LocaleHelper.getResources(this);
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

    binding.btnUnderstandAndDoNotShowAgain.setText(resources.getString(R.string.msg_I_understand));


    locationState = preferences.getInt(LOCATION_BUTTON_TIME_KEY, 0);
    // With no saved value, AR-capable devices default to 2, so the AR step never shows for them.
    arSupportState = preferences.getInt(
        AR_SUPPORT_TIME_KEY,
        ArAvailability.isAvailable(this)
            ? 2
            : 0);

    guideStep = 1;

    // Step 1 wins whenever it is still due; the button is hidden on a step's first showing (state
    // 0).
    if (locationState <= 1) {
      binding.imgOverlay.setImageDrawable(resources.getDrawable(R.drawable.press_location_overlay, null));
      binding.btnUnderstandAndDoNotShowAgain.setVisibility(
          locationState == 1
              ? View.VISIBLE
              : View.GONE);

    } else if (arSupportState <= 1) {
      guideStep = 2;
      binding.imgOverlay.setImageDrawable(resources.getDrawable(R.drawable.no_ar_support_overlay, null));
      binding.btnUnderstandAndDoNotShowAgain.setVisibility(
          arSupportState == 1
              ? View.VISIBLE
              : View.GONE);
    }

    binding.btnUnderstandAndDoNotShowAgain.setOnClickListener(view -> onDoNotShowAgainClicked(resources, view));

    binding.btnCloseGuideActivity.setOnClickListener(view -> onCloseClicked(resources, view));

  }
}
