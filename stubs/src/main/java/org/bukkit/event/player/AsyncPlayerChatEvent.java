/* Stand-in for the Bukkit API (org.bukkit.event.player.AsyncPlayerChatEvent). */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class AsyncPlayerChatEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private String format = "<%1$s> %2$s", message;
    private boolean cancel;

    public AsyncPlayerChatEvent(boolean async, Player who, String message) {
        super(who, async);
        this.message = message;
    }

    public String getMessage() { return message; }

    public void setMessage(String message) { this.message = message; }

    public String getFormat() { return format; }

    /**
     * Stores any string, while Bukkit first applies the format to the player and message and
     * throws if it is invalid.
     */
    public void setFormat(String format) { this.format = format; }

    @Override
    public boolean isCancelled() { return cancel; }

    @Override
    public void setCancelled(boolean cancel) { this.cancel = cancel; }

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }
}
