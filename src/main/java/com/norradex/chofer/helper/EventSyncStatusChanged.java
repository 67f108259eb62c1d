package com.norradex.chofer.helper;

/**
 * EventBus event: the "sync_error" preference changed.
 */
public class EventSyncStatusChanged {

    public EventSyncStatusChanged() {
    }
}
