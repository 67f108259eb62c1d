// A small stand-in for RecordView 2.0.1 (com.devlomi.record_view), which no registry serves:
// only what this app calls, written from its callers.
package com.devlomi.record_view;

/**
 * Called once a cancelled recording has been cleared away, after OnRecordListener.onCancel.
 */
public interface OnBasketAnimationEnd {
    void onAnimationEnd();
}
