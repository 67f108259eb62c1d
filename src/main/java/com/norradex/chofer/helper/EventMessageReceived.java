package com.norradex.chofer.helper;

/**
 * EventBus event: a chat message arrived.
 */
public class EventMessageReceived {

    public static final int SOUND_TEXT = 1;
    public static final int SOUND_AUDIO = 2;

    /**
     * True when the open chat must not react to it.
     */
    public final boolean ignoreInChat;

    /**
     * SOUND_TEXT for a text message, SOUND_AUDIO for an audio message.
     */
    public final int soundType;

    /**
     * Local id (MessageDbHelper) of the audio message to play at once, 0 when none.
     */
    public final long audioToPlayMsgId;

    public EventMessageReceived(boolean ignoreInChat, int soundType, long audioToPlayMsgId) {
        this.ignoreInChat = ignoreInChat;
        this.soundType = soundType;
        this.audioToPlayMsgId = audioToPlayMsgId;
    }
}
