package com.norradex.chofer.helper;

/**
 * EventBus event: the chat on screen must switch to (or reload) this conversation.
 */
public class EventConversationChanged {

    public final String conversationCode;

    public EventConversationChanged(String conversationCode) {
        this.conversationCode = conversationCode;
    }
}
