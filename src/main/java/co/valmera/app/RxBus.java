package co.valmera.app;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** The app's event bus: every event sent reaches each subscriber. */
public class RxBus {
    /**
     * Copy-on-write: a subscribe during a send does not disturb the running loop, and the new
     * subscriber misses that event.
     */
    private final List<Consumer<Object>> subscribers = new CopyOnWriteArrayList<>();

    public void subscribe(Consumer<Object> subscriber) {
        subscribers.add(subscriber);
    }

    public void send(Object event) {
        // Runs on the sender's thread, in subscription order. A subscriber that throws stops the
        // rest from receiving the event.
        for (Consumer<Object> subscriber : subscribers) subscriber.accept(event);
    }
}
