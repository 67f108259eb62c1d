// A small stand-in for RecordView 2.0.1 (com.devlomi.record_view), which no registry serves:
// only what this app calls, written from its callers.
package com.devlomi.record_view;

/**
 * What a hold-to-record gesture reports: the press starts, a slide cancels, a release finishes
 * with the held time, or ends under a second.
 */
public interface OnRecordListener {
    void onStart();

    void onCancel();

    void onFinish(long recordTime);

    void onLessThanSecond();
}
