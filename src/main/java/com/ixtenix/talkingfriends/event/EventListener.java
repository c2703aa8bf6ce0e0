/*
 * Implemented by anything that registers through EventBus.addListener.
 */
package com.ixtenix.talkingfriends.event;

/**
 * Receives the events it was registered for on the EventBus, on the UI thread.
 */
public interface EventListener {

    void onEvent(int id, Object data);
}
