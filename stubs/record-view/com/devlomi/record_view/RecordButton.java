// A small stand-in for RecordView 2.0.1 (com.devlomi.record_view), which no registry serves:
// only what this app calls, written from its callers.
package com.devlomi.record_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

/**
 * The hold-to-record button: press, slide and release drive its RecordView.
 */
public class RecordButton extends ImageButton {

    private RecordView mRecordView;

    public RecordButton(Context context) {
        super(context);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRecordView(RecordView recordView) {
        mRecordView = recordView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mRecordView == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mRecordView.onActionDown(event.getRawX(), event.getEventTime());
                break;
            case MotionEvent.ACTION_MOVE:
                mRecordView.onActionMove(event.getRawX());
                break;
            case MotionEvent.ACTION_UP:
                mRecordView.onActionUp(event.getEventTime());
                break;
            case MotionEvent.ACTION_CANCEL:
                mRecordView.onActionCancel();
                break;
        }
        return true;
    }
}
