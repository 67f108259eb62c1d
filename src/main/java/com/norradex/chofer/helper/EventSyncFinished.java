package com.norradex.chofer.helper;

/**
 * EventBus event: a pass over the post queue ended; success is false when too many posts are
 * still pending.
 */
public class EventSyncFinished {

    public final boolean success;

    public EventSyncFinished(boolean success) {
        this.success = success;
    }
}
