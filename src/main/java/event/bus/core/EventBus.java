package event.bus.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Synchronous events by name: dispatch calls each listener of that name in turn, the highest
 * priority first and, at equal priority, in the order they were added.
 */
public class EventBus {
    private static final EventBus instance = new EventBus();
    private final Map<String, List<Entry>> listeners = new HashMap<>();

    private static class Entry {
        final int priority;
        final Event.Listener listener;

        Entry(int priority, Event.Listener listener) {
            this.priority = priority;
            this.listener = listener;
        }
    }

    public static EventBus getInstance() {
        return instance;
    }

    public synchronized void addListener(String name, int priority, Event.Listener listener) {
        List<Entry> entries = listeners.computeIfAbsent(name, key -> new ArrayList<>());
        int index = 0;
        while (index < entries.size() && entries.get(index).priority >= priority) {
            index++;
        }
        entries.add(index, new Entry(priority, listener));
    }

    /** Drops every listener: a new start of the SDK registers its own. */
    public synchronized void clear() {
        listeners.clear();
    }

    public synchronized boolean hasListener(String name) {
        List<Entry> entries = listeners.get(name);
        return entries != null && !entries.isEmpty();
    }

    public void dispatch(String name, Object data) {
        List<Entry> entries;
        synchronized (this) {
            entries = new ArrayList<>(listeners.getOrDefault(name, new ArrayList<>()));
        }
        Event event = new Event(name, data);
        for (Entry entry : entries) {
            entry.listener.onEvent(event);
        }
    }
}
