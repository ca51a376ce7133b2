package com.selnebex.alonsotags.api;

import com.selnebex.alonsotags.AlonsoTags;
import com.selnebex.alonsotags.api.events.TagSelectEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.bukkit.entity.Player;

public class AlonsoTagsAPI {

	/**
	 * Gets a list of available tags
	 * @return List<String> 
	 */
	public static List<String> getAvailableTags() {
		// Copies the key set, so callers can change the list without touching the tags map. Order
		// follows the map's own iteration order.
		return new ArrayList<>(AlonsoTags.getInstance().getTagsMap().keySet());
	}
	
	/**
	 * Gets a list of available colors
	 * @return List<String> 
	 */
	public static List<String> getAvailableColors() {
		// A new mutable list that only ever holds "default". Callers may add to it without
		// affecting anything else.
		return new ArrayList<>(Arrays.asList("default"));
	}

	/**
	 * Checks if player is loaded
	 * @param uniqueId Player's UUID
	 * @return boolean
	 */
	public static boolean isLoaded(@Nonnull UUID uniqueId) {
		return AlonsoTags.getInstance().getDataMap().containsKey(uniqueId);
	}
	
	/**
	 * Get the tag title from a tag identifier string
	 * @param tagIdentifier Tag identifier
	 * @return String
	 */
	public static String getTag(String tagIdentifier) {
		return AlonsoTags.getInstance().getTag(tagIdentifier);
	}
	
	/**
	 * Get a parsed color code
	 * @param colorIdentifier Color identifier
	 * @return String (always empty)
	 */
	public static String getColor(String colorIdentifier) {
		return "";
	}
	
	/**
	 * Check if player has a tag selected or not
	 * @return boolean
	 */
	public static boolean hasTag(Player player) {
		return AlonsoTags.getInstance().hasTag(player);
	}

	/**
	 * Check if player has a tag selected or not
	 * @param tagIdentifier Tag identifier
	 * @return boolean
	 */
	public static boolean hasTag(Player player, String tagIdentifier) {
		return AlonsoTags.getInstance().hasTag(player,tagIdentifier);
	}
	
	/**
	 * Get player's recognition title or null if player has no tag
	 * @param player Bukkit player
	 * @return String
	 */
	public static String getRecognitionTitle(Player player) {
		// Returns the same fixed text for every player who has a tag, so only its null or non-null
		// state tells anything.
		return AlonsoTags.getInstance().hasTag(player)?"Default recognition title <3":null;
	}

	/**
	 * Get player's selected tag
	 * @param player Bukkit player
	 * @return String
	 */
	public static String getTag(Player player) {
		return AlonsoTags.getInstance().getTag(player);
	}

	/**
	 * Get player's selected tag identifier
	 * @param player Bukkit player
	 * @return String
	 */
	public static String getTagIdentifier(Player player) {
		return AlonsoTags.getInstance().getTagIdentifier(player);
	}

	/**
	 * Get player's selected color
	 * @param player Bukkit player
	 * @return String (always "default")
	 */
	public static String getColorIdentifier(Player player) {
		return "default";
	}

	/**
	 * Clears current tag if any
	 * @param player Bukkit player
	 * @return boolean
	 */
	public static boolean clearTag(Player player) {
		// Marks the change as coming from the API so TagSelectEvent listeners can tell it apart
		// from commands or the menu.
		return AlonsoTags.getInstance().clearTag(player,TagSelectEvent.Reason.API);
	}

	/**
	 * Sets player's tag
	 * @param player Bukkit player
	 * @param tag Tag's identifier
	 * @return boolean
	 */
	public static boolean setTag(Player player,String tag) {
		return AlonsoTags.getInstance().setTag(player,tag,TagSelectEvent.Reason.API);
	}

	/**
	 * Sets player's tag; the color is ignored
	 * @param player Bukkit player
	 * @param tag Tag's identifier
	 * @param color Color's identifier
	 * @return boolean
	 */
	public static boolean setTag(Player player,String tag,String color) {
		// Same as the two-argument setTag. The color argument is never passed on.
		return AlonsoTags.getInstance().setTag(player,tag,TagSelectEvent.Reason.API);
	}

	/**
	 * Check if is premium or not
	 * @return boolean (always false)
	 */
	public boolean isPremium() {
		return false;
	}
}
