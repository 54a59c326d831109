// Stand-in for Fabric API's Event: listeners in registration order and an invoker that calls each.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * There are no listener phases here; listeners run only in registration order.
 */
public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** The invoker is built over the live listener list. */
    public Event(Function<List<T>, T> invoker) {
        this.invoker = invoker.apply(listeners);
    }

    public T invoker() { return invoker; }
    public void register(T listener) { listeners.add(listener); }
}
