/*
 * Drives the tag menu: every click in an inventory held by a TagHolder is cancelled, then routed
 * by raw slot. The previous and next slots page through the plugin's tag-page map, the close slot
 * closes the menu, the player slot clears the selected tag, and any other mapped slot buys and/or
 * selects that tag. Player state comes from the plugin's data map, keyed by UUID, and each change
 * is followed by markModified. TagPurchaseEvent and TagSelectEvent fire before anything changes,
 * and cancelling either one aborts the click.
 */
package com.selnebex.alonsotags.listeners;

import com.selnebex.alonsotags.AlonsoTags;
import com.selnebex.alonsotags.api.events.TagPurchaseEvent;
import com.selnebex.alonsotags.api.events.TagSelectEvent;
import com.selnebex.alonsotags.others.PlayerData;
import com.selnebex.alonsotags.others.Sounds;
import com.selnebex.alonsotags.others.TagData;
import com.selnebex.alonsotags.others.TagHolder;

import java.util.TreeMap;

import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;

public class ClickListener implements Listener {
	
	private AlonsoTags plugin;
	
	public ClickListener(AlonsoTags plugin) {
		this.plugin = plugin;
		// Registers itself on construction; reloadMessages has nothing to reload.
		plugin.getServer().getPluginManager().registerEvents(this, plugin);
		reloadMessages();
	}
	
	public void reloadMessages() {
	}

	@EventHandler
	public void onClick(InventoryClickEvent e) {
		if(e.getInventory().getHolder() instanceof TagHolder) {
			// Cancelled before any other check, so items cannot be moved even on empty slots or
			// when the player has no data.
			e.setCancelled(true);
			if(plugin.getDataMap().containsKey(e.getWhoClicked().getUniqueId())) {
				TagHolder tagHolder = (TagHolder) e.getInventory().getHolder();
				// Only menus of type 0 react. Clicks in other TagHolder types are cancelled and
				// nothing else happens.
				if(tagHolder.getType() == 0) {
					if(e.getRawSlot() == plugin.previousSlot) {
						// Pages start at 1, so on page 1 the previous button does nothing.
						if(tagHolder.getPage() <= 1) {
							return;
						}
						PlayerData playerData = plugin.getDataMap().get(e.getWhoClicked().getUniqueId());
						Player player = (Player) e.getWhoClicked();
						plugin.openTags(player,playerData, tagHolder.getPage()-1);
						player.playSound(player.getLocation(),Sounds.CLICK_ON.getSound(),1, 1);
					}else if(e.getRawSlot() == plugin.nextSlot) {
						// The last page is taken to be the map's size. With 3 pages, clicking next
						// on page 3 does nothing.
						if(tagHolder.getPage() >= plugin.getTagSlotPagesMap().size()) {
							return;
						}
						PlayerData playerData = plugin.getDataMap().get(e.getWhoClicked().getUniqueId());
						Player player = (Player) e.getWhoClicked();
						plugin.openTags(player,playerData, tagHolder.getPage()+1);
						player.playSound(player.getLocation(),Sounds.CLICK_ON.getSound(),1, 1);
					}else if(e.getRawSlot() == plugin.closeSlot) {
						// With the close item disabled, a click on its slot is cancelled and
						// ignored.
						if(plugin.closeItemEnabled) {
							Player player = (Player) e.getWhoClicked();
							player.closeInventory();
							player.playSound(player.getLocation(),Sounds.CLICK_OFF.getSound(),1, 1);
							if(plugin.closeCommand != null){
								plugin.closeCommand.performCommand(player);
							}
						}
					}else if(e.getRawSlot() == plugin.playerSlot) {
						PlayerData playerData = plugin.getDataMap().get(e.getWhoClicked().getUniqueId());
						Player player = (Player) e.getWhoClicked();
						
						// Clearing fires a select event whose new tag is null. If a listener
						// cancels it, the tag stays on.
						if(playerData.hasEnabledTag()) {
							TagSelectEvent tagSelectEvent = new TagSelectEvent(player, playerData.getEnabledTag(), null, TagSelectEvent.Reason.PLAYER, false, "default");
							Bukkit.getPluginManager().callEvent(tagSelectEvent);
							if(tagSelectEvent.isCancelled()) {
								return;
							}
							
							// Both the identifier and the displayed tag are cleared, and the
							// player data is flagged for saving.
							playerData.setEnabledTag(null);
							playerData.setCurrentTag(null);
							playerData.markModified();
							player.sendMessage(plugin.messages.tagCleared);
							
							player.playSound(player.getLocation(),Sounds.ITEM_BREAK.getSound(),1, 1);
							// Either closes the menu or reopens the same page so the cleared state
							// shows.
							if(plugin.closeOnClear) {
								player.closeInventory();
							}else {
								plugin.openTags(player, playerData, tagHolder.getPage());
							}
						}else {
							player.sendMessage(plugin.messages.tagNotSelected);
							player.playSound(player.getLocation(),Sounds.ANVIL_LAND.getSound(),1, 1);
							if(plugin.closeOnClear) {
								player.closeInventory();
							}else {
								plugin.openTags(player, playerData, tagHolder.getPage());
							}
						}
					}else if(plugin.getTagSlotPagesMap().containsKey(tagHolder.getPage())) {
						TreeMap<Integer, TagData> tagsTreeMap = plugin.getTagSlotPagesMap().get(tagHolder.getPage());
						if(tagsTreeMap.containsKey(e.getRawSlot())) {
							TagData tagData = tagsTreeMap.get(e.getRawSlot());
							
							PlayerData playerData = plugin.getDataMap().get(e.getWhoClicked().getUniqueId());
							Player player = (Player) e.getWhoClicked();
							
							// Reselecting the active tag is compared case-insensitively and stops
							// before any event fires.
							if (playerData.hasEnabledTag() && playerData.getEnabledTag().equalsIgnoreCase(tagData.getTagIdentifier())) {
								player.sendMessage(plugin.messages.alreadySelected);
								player.playSound(player.getLocation(),Sounds.CLICK_ON.getSound(),1, 1);
								return;
							}
							
							// Already purchased tags skip all payment checks and go straight to
							// selection.
							if (!playerData.getPurchasedTags().contains(tagData.getTagIdentifier())) {
								if (tagData.isPurchasable()) {
									// The checks run in this order: permission, Vault
									// availability, balance. Each failure sends its own message
									// and the anvil sound.
									if (tagData.hasPermission() && !player.hasPermission(tagData.getPermission())) {
										player.sendMessage(tagData.getNoPermissionMessage());
										player.playSound(player.getLocation(),Sounds.ANVIL_LAND.getSound(),1, 1);
										return;
									}
									if(!plugin.vaultSupport) {
										player.sendMessage(plugin.messages.vaultNotAvailable);
										player.playSound(player.getLocation(),Sounds.ANVIL_LAND.getSound(),1, 1);
										return;
									}
									if (!plugin.economy.has(player, tagData.getPrice())) {
										player.sendMessage(tagData.getNotEnoughMoneyMessage());
										player.playSound(player.getLocation(),Sounds.ANVIL_LAND.getSound(),1, 1);
										return;
									}

									// Fires after the balance check and before the withdrawal, so
									// a cancelled purchase takes no money.
									TagPurchaseEvent tagPurchaseEvent = new TagPurchaseEvent(player,tagData.getTagIdentifier(),tagData.getPrice());
                                    Bukkit.getPluginManager().callEvent(tagPurchaseEvent);
                                    if(tagPurchaseEvent.isCancelled()) {
                                    	return;
                                    }

									EconomyResponse economyResponse = plugin.economy.withdrawPlayer(player,
											tagData.getPrice());
									// If the economy rejects the withdrawal, the tag is not
									// recorded as purchased.
									if(!economyResponse.transactionSuccess()) {
                                        player.sendMessage(plugin.messages.errorPurchasing);
                                        player.playSound(player.getLocation(),Sounds.ANVIL_LAND.getSound(),1, 1);
                                        return;
                                    }

									player.sendMessage(plugin.messages.tagPurchased.replace("{TAG}",
											tagData.getTag()).replace("{PRICE}",String.valueOf(tagData.getPrice()))
                                            .replace("{TAG_NAME}",tagData.getTagName()));
                                    player.playSound(player.getLocation(),Sounds.EXP_ORB.getSound(),1, 1);
									// After buying, control falls through to selection. If the
									// select event is then cancelled, the tag stays purchased but
									// not enabled.
									playerData.getPurchasedTags().add(tagData.getTagIdentifier());
									playerData.markModified();
								}else {
									// Tags that are not purchasable can still be locked behind a
									// permission; a tag without one is selectable by anyone.
									if(tagData.hasPermission() && !player.hasPermission(tagData.getPermission())) {
										player.sendMessage(tagData.getNoPermissionMessage());
										player.playSound(player.getLocation(),Sounds.ANVIL_LAND.getSound(),1, 1);
										return;
									}
								}
							}

							// Carries the previous tag identifier (possibly null) and the new one,
							// so listeners can see the switch.
							TagSelectEvent tagSelectEvent = new TagSelectEvent(player, playerData.getEnabledTag(), tagData.getTagIdentifier(), TagSelectEvent.Reason.PLAYER, false, "default");
                            Bukkit.getPluginManager().callEvent(tagSelectEvent);
                            if(tagSelectEvent.isCancelled()) {
                            	return;
                            }
							
							// Stores both the identifier and the tag text, then flags the data for
							// saving.
							playerData.setEnabledTag(tagData.getTagIdentifier());
							playerData.setCurrentTag(tagData.getTag());
							playerData.markModified();
							player.playSound(player.getLocation(),Sounds.EXP_ORB.getSound(),1, 1);
							player.sendMessage(plugin.messages.tagSelected.replace("{TAG}",tagData.getTag()));
							// Either closes the menu or reopens the same page to show the new
							// selection.
							if(plugin.closeOnSelect) {
								player.closeInventory();
							}else {
								plugin.openTags(player, playerData, tagHolder.getPage());
							}
						}
					}
				}
			}else {
				// Players with no loaded data cannot use the menu, so it is closed for them.
				e.getWhoClicked().closeInventory();
			}
		}
	}
	
}
