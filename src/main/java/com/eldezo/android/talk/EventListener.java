/*
 * Keeps observers in a list ordered by descending priority, next to a priority map; both are
 * changed together under the object's lock.
 */
package com.eldezo.android.talk;

import android.os.Bundle;

import com.eldezo.android.Chats.ChatsDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-app event bus. Every observer gets every event, on the sender's thread, higher priority first.
 * Adding an observer again only updates its priority.
 */
public class EventListener {
    private final List<EventObserver> observers = new ArrayList<>();
    private final Map<EventObserver, Integer> priorities = new HashMap<>();

    public synchronized void addObserver(EventObserver observer, int priority) {
        observers.remove(observer);
        priorities.put(observer, priority);
        int i = 0;
        // The new observer goes after every observer of equal or higher priority, so equal
        // priorities keep insertion order: adding 5 to priorities [10, 5, 1] puts it at index 2.
        while (i < observers.size() && priorities.get(observers.get(i)) >= priority) {
            i++;
        }
        observers.add(i, observer);
    }

    public synchronized void removeObserver(EventObserver observer) {
        observers.remove(observer);
        priorities.remove(observer);
    }

    public void sendEvent(int event, String jid, Bundle extras, ChatsDetails message) {
        EventObserver[] list;
        synchronized (this) {
            // Delivers from a snapshot, so observers may add or remove observers during onEvent,
            // and onEvent runs without holding the lock.
            list = observers.toArray(new EventObserver[0]);
        }
        for (EventObserver observer : list) {
            synchronized (this) {
                // Skips an observer removed after the snapshot was taken.
                if (!priorities.containsKey(observer)) {
                    continue;
                }
            }
            observer.onEvent(event, jid, extras, message);
        }
    }
}
