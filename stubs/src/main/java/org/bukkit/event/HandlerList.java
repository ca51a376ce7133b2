/* Stand-in for the Bukkit API (org.bukkit.event.HandlerList): an event's handlers, kept in priority order. */
package org.bukkit.event;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;

public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private final List<Registered> handlers = new CopyOnWriteArrayList<>();

    public HandlerList() {
        ALL.add(this);
    }

    /** One registered handler method. */
    public record Registered(Listener listener, Method method, EventPriority priority, boolean ignoreCancelled, Plugin plugin) {
        public void call(Event event) throws Exception {
            if (ignoreCancelled && event instanceof Cancellable && ((Cancellable) event).isCancelled()) return;
            method.invoke(listener, event);
        }
    }

    public void register(Registered registered) {
        // Accepts the same handler twice, while Bukkit throws IllegalStateException for a
        // duplicate registration.
        List<Registered> sorted = new ArrayList<>(handlers);
        sorted.add(registered);
        sorted.sort(Comparator.comparing(Registered::priority));
        handlers.clear();
        handlers.addAll(sorted);
    }

    public List<Registered> getRegistered() { return handlers; }

    public void unregister(Listener listener) {
        handlers.removeIf(registered -> registered.listener() == listener);
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : ALL) list.handlers.removeIf(registered -> registered.plugin() == plugin);
    }
}
