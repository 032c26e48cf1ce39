// Stands in for the Mapbox Maps SDK for Android (map renderer, v9 API): the map view.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.mapbox.android.gestures.AndroidGesturesManager;
import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.android.gestures.StandardGestureDetector;

/**
 * A FrameLayout that owns one MapboxMap and draws nothing of the map itself. A tap (there is no
 * double-tap zoom) is a map click; a drag pans the map while scroll gestures are enabled.
 */
public class MapView extends FrameLayout {

    private final MapboxMap mapboxMap;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AndroidGesturesManager gesturesManager;
    private boolean destroyed;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mapboxMap = new MapboxMap(this);
    }

    /**
     * Hands the map over on the next main-loop turn, unless the view is destroyed by then.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        handler.post(() -> {
            if (!destroyed) {
                callback.onMapReady(mapboxMap);
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
        mapboxMap.onStart();
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
        mapboxMap.onStop();
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (destroyed) {
            return false;
        }
        if (gesturesManager == null) {
            gesturesManager = new AndroidGesturesManager(getContext());
            gesturesManager.setStandardGestureListener(new StandardGestureDetector.SimpleStandardOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return mapboxMap.onTap(new PointF(e.getX(), e.getY()));
                }
            });
            gesturesManager.setMoveGestureListener(new MoveGestureDetector.SimpleOnMoveGestureListener() {
                @Override
                public boolean onMoveBegin(MoveGestureDetector detector) {
                    if (!mapboxMap.getUiSettings().isScrollGesturesEnabled()) {
                        return false;
                    }
                    mapboxMap.onMoveBegin(detector);
                    return true;
                }

                @Override
                public boolean onMove(MoveGestureDetector detector, float distanceX, float distanceY) {
                    mapboxMap.onMove(detector, distanceX, distanceY);
                    return true;
                }

                @Override
                public void onMoveEnd(MoveGestureDetector detector, float velocityX, float velocityY) {
                    mapboxMap.onMoveEnd(detector);
                }
            });
        }
        gesturesManager.onTouchEvent(event);
        return true;
    }
}
