/* Stand-in for ItemsAdder (dev.lone.itemsadder.api.Events.ItemsAdderLoadDataEvent): fired when its data is (re)loaded. */
package dev.lone.itemsadder.api.Events;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ItemsAdderLoadDataEvent extends Event {
    private static final HandlerList handlers = new HandlerList();

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }
}
