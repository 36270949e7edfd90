/*
 * Stand-in for Forge's bus of cancellable events: a listener that returns true cancels the event,
 * and later listeners don't get it.
 */
package net.minecraftforge.eventbus.api.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

public class CancellableEventBus<T> {
    private final List<Predicate<T>> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Predicate<T> listener) {
        this.listeners.add(listener);
    }

    /** Returns true when a listener cancelled the event. */
    public boolean post(T event) {
        for (Predicate<T> listener : this.listeners) {
            if (listener.test(event)) {
                return true;
            }
        }
        return false;
    }
}
