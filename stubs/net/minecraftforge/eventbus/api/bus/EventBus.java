/*
 * Stand-in for Forge's event bus: every listener gets each event posted.
 */
package net.minecraftforge.eventbus.api.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EventBus<T> {
    private final List<Consumer<T>> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Consumer<T> listener) {
        this.listeners.add(listener);
    }

    public void post(T event) {
        for (Consumer<T> listener : this.listeners) {
            listener.accept(event);
        }
    }
}
