package com.galvetro.moko;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import app.databinding.SplashBinding;

import com.galvetro.sdk.DataApi;
import com.galvetro.sdk.SDK;
import com.galvetro.sdk.SDKConfig;

/**
 * Launcher: initializes the SDK, shows the first sync's progress, then opens the find-location
 * guide (until it is hidden for good) or the main screen.
 */
public class SplashActivity extends AppCompatActivity {

    private SplashBinding binding;

    private DataApi dataApi;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean done = false;

    /**
     * Sync callbacks arrive on background threads, or at once while being added, so the work is
     * posted to the main thread.
     */
    private final DataApi.DataUpdateCallback dataUpdateCallback = new DataApi.DataUpdateCallback() {
        @Override
        public void onProgress(int progressInPercent) {
            handler.post(() -> binding.progressBar.setProgress(progressInPercent));
        }

        @Override
        public void onFinished() {
            handler.post(SplashActivity.this::openNextScreen);
        }

        @Override
        public void onFailed() {
            // A failed sync keeps the data loaded before, so the app goes on with it.
            handler.post(SplashActivity.this::openNextScreen);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = SplashBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Only an intent with data is cached: a data-less one would clear a link cached earlier.
        if (getIntent().getData() != null) {
            DeepLinkCache.cacheDeepLink(this, getIntent());
        }

        SDKConfig config = new SDKConfig.Builder()
                .withBaseHostUrl(getString(R.string.venue_server_url))
                .withVenueCode(getString(R.string.venue_code))
                .withOptionalApis(SDKConfig.OptionalApi.Notification)
                .withMockLocationMode(SDKConfig.MockLocationMode.Manual)
                .build();
        SDK.initialize(getApplicationContext(), config);

        dataApi = SDK.getInstance().getDataApi();
        dataApi.addDataUpdateCallback(dataUpdateCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dataApi.removeDataUpdateCallback(dataUpdateCallback);
    }

    private void openNextScreen() {
        if (done) {
            return;
        }
        done = true;
        dataApi.removeDataUpdateCallback(dataUpdateCallback);

        boolean guideHidden = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(FindLocationGuideActivity.SHOULD_BE_HIDDEN_KEY, false);
        if (guideHidden) {
            startActivity(new Intent(this, MainActivity.class));
        } else {
            startActivity(new Intent(this, FindLocationGuideActivity.class));
        }
        finish();
    }
}
