/*
 * Drives route animation from text-to-speech progress: when an utterance finishes it counts a step
 * on the fragment and, from the third step on, animates the route segment from fromIndex to two
 * past toIndex.
 */
package com.galvetro.sdk;

import android.app.Activity;
import android.speech.tts.UtteranceProgressListener;

class TtsProgressListener extends UtteranceProgressListener {
    final CustomMapFragment fragment;
    final int fromIndex;
    final int toIndex;

    private void advance(int from, int to) {
        // Advance animation
        fragment.animationStepCount++;
        // The counter lives on the fragment and is shared by all listeners; once it reaches 3 with
        // from 4 and to 6, each step animates 4 through 8.
        if (fragment.animationStepCount >= 3) {
            fragment.animateRouteSegment(from, to + 2);
        }
    }

    TtsProgressListener(CustomMapFragment fragment, int fromIndex, int toIndex) {
        super();
        this.fragment = fragment;
        this.fromIndex = fromIndex;
        this.toIndex = toIndex;
    }

    @Override
    public void onStart(String utteranceId) {
    }

    @Override
    public void onDone(String utteranceId) {
        // Resume animation, unless the fragment has left its activity meanwhile.
        Activity activity = fragment.getActivity();
        if (activity != null) {
            // onDone is called off the UI thread, so the fragment update is posted to it.
            activity.runOnUiThread(() -> advance(fromIndex, toIndex));
        }
    }

    @Override
    public void onError(String utteranceId) {
    }
}
