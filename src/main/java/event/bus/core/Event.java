/*
 * A named event with an optional payload, and the listener type that EventBus calls with it.
 */
package event.bus.core;

public class Event {
    public final String name;
    public final Object data;

    public Event(String name, Object data) {
        this.name = name;
        this.data = data;
    }

    public interface Listener {
        void onEvent(Event event);
    }
}
