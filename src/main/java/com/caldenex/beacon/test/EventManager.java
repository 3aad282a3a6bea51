/*
 * Process-wide hub that passes each added event to the registered listeners. getInstance creates
 * the single instance on first use. attachListener ignores a listener that is already present by
 * equals, and addEvent calls the listeners synchronously, in attach order, on the caller's thread.
 */
package com.caldenex.beacon.test;

import java.util.ArrayList;
import java.util.List;

public class EventManager {
    public interface EventListener {
        public void onEvent(Event event);
    }

    private List<EventListener> mListeners = new ArrayList<>();
    //Singleton
    private EventManager() {
    }

    private static EventManager _EventManager = null;

    public static EventManager getInstance() {
        if (_EventManager == null) {
            _EventManager = new EventManager();
        }
        return _EventManager;
    }


    public void attachListener(EventListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }

    }

    public void detachListener(EventListener listener) {
        if (mListeners.contains(listener)) {
            mListeners.remove(listener);
        }

    }

    public void addEvent(Event event) {
        for (EventListener l : mListeners) {
            l.onEvent(event);
        }
    }


}
