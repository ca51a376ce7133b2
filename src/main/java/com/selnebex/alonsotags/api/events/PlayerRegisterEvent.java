package com.selnebex.alonsotags.api.events;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Event called on the main thread once a player who joined for the first time has been stored in
 * the database.
 */
public class PlayerRegisterEvent extends PlayerEvent {

    private static final HandlerList HANDLERS_LIST = new HandlerList();

    public PlayerRegisterEvent(Player player) {
        super(player);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS_LIST;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS_LIST;
    }
}
