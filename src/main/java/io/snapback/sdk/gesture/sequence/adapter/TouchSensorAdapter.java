/*
 * Turns touch events passed to dispatchTouchEvent into sequences: a down inside the target starts
 * one, and the following up or cancel stops it. The target is the view's hit rectangle when no
 * area is given; otherwise it is a rectangle of fractions of the view's width and height.
 * previousAction only ever holds ACTION_DOWN or ACTION_UP and pairs each stop with an earlier
 * start; start() resets it. stop() is empty because the adapter registers no listener of its own.
 */
package io.snapback.sdk.gesture.sequence.adapter;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import io.snapback.sdk.gesture.common.TouchEventCallback;
import io.snapback.sdk.gesture.sequence.SequenceGestureHandler;
import io.snapback.sdk.gesture.sequence.SequenceSensorAdapter;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * SensorAdapter which detects sequence gestures that monitor touch events.
 * When minimum one touch detected over target view or inside target zone the sequence is started.
 * Sequence stops when all touches are completed.
 */
public class TouchSensorAdapter extends SequenceSensorAdapter implements TouchEventCallback {

    private View targetView;
    /**
     * Fractions from 0 to 1 of the target view's size; null selects full-view mode.
     */
    private RectF touchAreaRect;
    private boolean fullScreen;
    /**
     * Refilled from the view on each event, so one instance serves every call.
     */
    private Rect hitRect;
    private int previousAction;

    /**
     * Set when a second ACTION_DOWN arrives while a down is already recorded, and cleared when the
     * sequence stops.
     */
    private AtomicBoolean touchHeld;

    public TouchSensorAdapter(SequenceGestureHandler<?, ?> sequenceGestureHandler, View targetView) {
        this(sequenceGestureHandler, targetView, null);
    }

    public TouchSensorAdapter(SequenceGestureHandler<?, ?> sequenceGestureHandler, View targetView, RectF touchAreaRect) {
        super(sequenceGestureHandler);
        this.targetView = targetView;
        this.touchAreaRect = touchAreaRect;
        if (this.touchAreaRect != null) {
            // Each edge must lie in the closed range [0, 1]; otherwise IllegalStateException is
            // thrown.
            if (!isNormalized(this.touchAreaRect.left) || !isNormalized(this.touchAreaRect.top) || !isNormalized(this.touchAreaRect.right) || !isNormalized(this.touchAreaRect.bottom)) {
                throw new IllegalStateException("rectangle to be handled must to be normalized between 0 and 1");
            }
            // Equal edges pass this check, but RectF.contains rejects an empty rectangle, so such
            // an area never starts a sequence.
            if (this.touchAreaRect.left > this.touchAreaRect.right || this.touchAreaRect.top > this.touchAreaRect.bottom) {
                throw new IllegalStateException("rectangle has wrong shape: ensure that left < right and top < bottom");
            }
            this.fullScreen = false;
        } else {
            this.fullScreen = true;
        }

        this.hitRect = new Rect();
        this.previousAction = MotionEvent.ACTION_UP;
        this.touchHeld = new AtomicBoolean(false);
    }

    @Override
    public boolean sensorIsAvailable() {
        // True only when the device configuration reports a finger touchscreen; reaching the
        // configuration through the view requires a non-null targetView.
        return this.targetView.getContext().getResources().getConfiguration().touchscreen == Configuration.TOUCHSCREEN_FINGER;
    }

    @Override
    public void start() {
        previousAction = MotionEvent.ACTION_UP;
        // A fresh flag replaces the old one rather than the old one being reset.
        this.touchHeld = new AtomicBoolean(false);
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // Raw getAction() value rather than the masked action, so pointer down and up codes never
        // equal ACTION_DOWN or ACTION_UP.
        int action = motionEvent.getAction();
        // getHitRect gives the view's bounds in its parent's coordinates, and the event's x and y
        // are compared with them directly, rounded to whole pixels.
        this.targetView.getHitRect(hitRect);
        if (previousAction != action) {
            if (action == MotionEvent.ACTION_DOWN) {
                if (!this.touchHeld.get()) {
                    if (fullScreen) {
                        if (hitRect.contains(Math.round(motionEvent.getX()), Math.round(motionEvent.getY()))) {
                            sequenceStartDetected();
                            // DOWN is recorded only on a hit, which is what lets the later up or
                            // cancel stop this sequence.
                            previousAction = action;
                            return true;
                        }
                    } else {
                        // Scales the fractions by the view's current size with the origin at (0,
                        // 0). For example, an area of (0.5, 0, 1, 1) on a 400 by 800 view gives
                        // (200, 0, 400, 800), the right half.
                        RectF viewRect = new RectF(touchAreaRect.left * targetView.getWidth(), touchAreaRect.top * targetView.getHeight(),
                                touchAreaRect.right * targetView.getWidth(), touchAreaRect.bottom * targetView.getHeight());
                        if (viewRect.contains(motionEvent.getX(), motionEvent.getY())) {
                            sequenceStartDetected();
                            previousAction = action;
                            return true;
                        }
                    }
                }
            }
            // A down outside the target leaves previousAction at ACTION_UP, so this stop only
            // follows a down that started a sequence. A cancelled touch ends like a lifted one.
            if (action == MotionEvent.ACTION_UP || (action == MotionEvent.ACTION_CANCEL && previousAction == MotionEvent.ACTION_DOWN)) {
                sequenceStopDetected();
                previousAction = MotionEvent.ACTION_UP;
                this.touchHeld.getAndSet(false);
                return true;
            }
        } else {
            // Another ACTION_DOWN with no up in between is consumed and marks the touch as held,
            // without starting a second sequence.
            if (action == MotionEvent.ACTION_DOWN) {
                this.touchHeld.getAndSet(true);
                return true;
            }
        }
        // Moves, other actions and downs outside the target are reported as not consumed.
        return false;
    }

    @Override
    public boolean isHoldEventSupported() {
        // Start and stop are separate events a touch's length apart, so the sequence can be held.
        return true;
    }

    private static boolean isNormalized(double value) {
        // Inclusive at both ends, so 0 and 1 are valid edges.
        return (value >= 0) && (value <= 1);
    }

}
