package com.selnebex.alonsotags.api.events;

import javax.annotation.Nonnull;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Event called when a player tries to purchase a tag.
 * Cancel this event to ignore player's purchase.
 */
public class TagPurchaseEvent extends PlayerEvent implements Cancellable {

    /**
     * Bukkit needs one static HandlerList per event class, returned by both getHandlers() and
     * getHandlerList().
     */
    private static final HandlerList HANDLERS_LIST = new HandlerList();
    private String tagIdentifier;
    private int price;
    /**
     * Starts uncancelled. The GUI fires this event before any money is withdrawn, so a cancel
     * costs the player nothing.
     */
    private boolean cancelled = false;

    /**
     * Called when a player tries to purchase a chat tag.
     * Use {@link #setCancelled(boolean)} to cancel purchase.
     * @param player owner of tag
     * @param tagIdentifier tag identifier
     * @param price tag price
     */
    public TagPurchaseEvent(Player player, String tagIdentifier, int price) {
        super(player);
        this.tagIdentifier = tagIdentifier;
        // The price is the same int amount that is passed to the economy withdrawal afterwards.
        this.price = price;
    }

    /**
     * Get tag identifier
     * @return tag identifier
     */
    @Nonnull
    public String getTagIdentifier() {
        return tagIdentifier;
    }

    /**
     * Get tag price
     * @return tag price
     */
    public int getPrice() {
        return price;
    }

    /**
     * Check if event is cancelled
     * @return event cancelled
     */
    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Cancel or enable event's effect
     * @param state cancel or enable effect
     */
    @Override
    public void setCancelled(boolean state) {
        cancelled = state;
    }

    /**
     * Get event handlers
     * @return handlers
     */
    @Override
    public HandlerList getHandlers() {
        return HANDLERS_LIST;
    }

    /**
     * Get event handlers
     * @return handlers
     */
    public static HandlerList getHandlerList() {
        return HANDLERS_LIST;
    }
}
