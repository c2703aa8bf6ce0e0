/*
 * A process-wide bus keyed by integer ids. Listeners register per id, and fireEvent looks up that
 * id's list and posts a single runnable to the main looper, which calls each listener in turn.
 * Registration is synchronized on the bus, and the lists are copy-on-write so delivery can iterate
 * while listeners are added or removed.
 */
package com.ixtenix.talkingfriends.event;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers events by id to their listeners. fireEvent may be called from any thread; delivery is
 * always posted to the main looper.
 */
public class EventBus {

    private static EventBus instance;

    private final Map<Integer, List<EventListener>> listeners = new HashMap<>();

    public static synchronized EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    public synchronized void addListener(int eventId, EventListener listener) {
        List<EventListener> list = listeners.get(eventId);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            listeners.put(eventId, list);
        }
        // A listener added twice for the same id is kept once, so it is called once per event.
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public synchronized void removeListener(int eventId, EventListener listener) {
        List<EventListener> list = listeners.get(eventId);
        if (list != null) {
            list.remove(listener);
        }
    }

    public void fireEvent(final int id, final Object data) {
        final List<EventListener> list;
        synchronized (this) {
            list = listeners.get(id);
        }
        // Nothing is posted for an id that never had a listener.
        if (list == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The list is read when the runnable runs, not when the event was fired, so a
                // listener removed in between is skipped.
                for (EventListener listener : list) {
                    listener.onEvent(id, data);
                }
            }
        });
    }
}
