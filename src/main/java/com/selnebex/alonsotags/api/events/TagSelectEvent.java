/*
 * Bukkit player event for a tag selection, carrying the previous and new tag identifiers, the
 * reason and a derived kind of change. Listeners can cancel it through the Cancellable flag, which
 * starts false.
 */
package com.selnebex.alonsotags.api.events;

import javax.annotation.Nullable;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class TagSelectEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS_LIST = new HandlerList();
	private String previousTagIdentifier, newTagIdentifier;
    private Change change;
    private Reason reason;
    private boolean cancelled = false;

	public TagSelectEvent(Player who, String previousTagIdentifier, String newTagIdentifier,Reason reason,boolean dyeable,String color) {
		super(who);
		this.previousTagIdentifier = previousTagIdentifier;
		this.newTagIdentifier = newTagIdentifier;
		this.reason = reason;
		// Change is worked out once here. A null previous identifier gives SELECT whatever the new
		// one is; otherwise a null new identifier gives CLEAR and a non-null one gives CHANGE. For
		// example, "vip" to null is CLEAR, and null to "vip" is SELECT.
		if(previousTagIdentifier == null) {
			change = Change.SELECT;
		} else {
			change = newTagIdentifier==null?Change.CLEAR:Change.CHANGE;
		}
	}

	public boolean isDyeable() {
		return false;
	}

	public String getColor() {
		return null;
	}

	public @Nullable String getPreviousTagIdentifier() {
		return previousTagIdentifier;
	}

	public boolean hasPreviousTag() {
		return previousTagIdentifier != null;
	}

	public @Nullable String getNewTagIdentifier() {
		return newTagIdentifier;
	}

	public boolean hasNewTag() {
		return newTagIdentifier != null;
	}

    public boolean isCancelled() {
        return cancelled;
    }
    
    public void setCancelled(boolean b) {
        cancelled = b;
    }
 
    public HandlerList getHandlers() {
        return HANDLERS_LIST;
    }
 
    /**
     * Bukkit calls this static method to register listeners, so it must return the same shared
     * list as getHandlers.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS_LIST;
    }
    
    public Reason getReason() {
    	return reason;
    }
    
    public Change getChange() {
    	return change;
    }
    
    public enum Change {
    	SELECT,
    	CHANGE,
    	CLEAR
    	;
    }
    
    public enum Reason {
    	COMMAND,
    	PLAYER,
    	API
    	;
    }
}
