// A small stand-in for RecordView 2.0.1 (com.devlomi.record_view), which no registry serves:
// only what this app calls, written from its callers.
package com.devlomi.record_view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The strip shown while recording: the elapsed time and the slide-to-cancel hint. Its
 * RecordButton's gestures arrive here and go on to the listeners.
 */
public class RecordView extends LinearLayout {

    // Recordings held for less than this end in onLessThanSecond.
    private static final long MIN_RECORD_MS = 1000;

    private final Chronometer mCounter;
    private final TextView mSlideToCancel;
    private OnRecordListener mRecordListener;
    private OnBasketAnimationEnd mBasketAnimationEnd;

    private float mStartX;
    private long mStartTime;
    private boolean mRecording = false;

    public RecordView(Context context) {
        this(context, null);
    }

    public RecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mCounter = new Chronometer(context);
        mSlideToCancel = new TextView(context);
        mSlideToCancel.setGravity(Gravity.CENTER);
        addView(mCounter, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(mSlideToCancel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setOnRecordListener(OnRecordListener recordListener) {
        mRecordListener = recordListener;
    }

    public void setOnBasketAnimationEndListener(OnBasketAnimationEnd basketAnimationEnd) {
        mBasketAnimationEnd = basketAnimationEnd;
    }

    public void setSlideToCancelText(String text) {
        mSlideToCancel.setText(text);
    }

    /**
     * The press: x is the raw screen position, time the event time in ms.
     */
    void onActionDown(float x, long time) {
        mStartX = x;
        mStartTime = time;
        mRecording = true;
        mCounter.setBase(SystemClock.elapsedRealtime());
        mCounter.start();
        if (mRecordListener != null) {
            mRecordListener.onStart();
        }
    }

    /**
     * A slide to the left by more than a third of this view's width (of the screen while the view
     * is not laid out yet) cancels the recording.
     */
    void onActionMove(float x) {
        if (!mRecording) {
            return;
        }
        int width = getWidth() > 0 ? getWidth() : getRootView().getWidth();
        if (mStartX - x > width / 3f) {
            onActionCancel();
        }
    }

    /**
     * Ends the recording without sending it: onCancel, then the basket end callback.
     */
    void onActionCancel() {
        if (!mRecording) {
            return;
        }
        mRecording = false;
        mCounter.stop();
        if (mRecordListener != null) {
            mRecordListener.onCancel();
        }
        if (mBasketAnimationEnd != null) {
            mBasketAnimationEnd.onAnimationEnd();
        }
    }

    /**
     * The release: finishes with the held time, or reports a hold under a second.
     */
    void onActionUp(long time) {
        if (!mRecording) {
            return;
        }
        mRecording = false;
        mCounter.stop();
        long recordTime = time - mStartTime;
        if (mRecordListener == null) {
            return;
        }
        if (recordTime < MIN_RECORD_MS) {
            mRecordListener.onLessThanSecond();
        } else {
            mRecordListener.onFinish(recordTime);
        }
    }
}
