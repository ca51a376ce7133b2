/*
 * Describes one configured tag: its identifiers, display text, permission, price, purchase type
 * and messages, plus three ready-made menu items. The constructor stores the fields and then
 * builds the items. The locked item comes from baseLockedItem, and the unlocked and selected items
 * come from baseItem, with {TAG}, {PRICE} and {COLOR} filled in their texts. The class has no
 * setters, and the built items are read through getters.
 */
package com.selnebex.alonsotags.others;

import com.selnebex.alonsotags.enums.ItemType;
import com.selnebex.alonsotags.enums.PurchaseType;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import static com.selnebex.alonsotags.utils.LocalUtils.colorize;

public class TagData {

    private String tagIdentifier;
    private String originalTagIdentifier;
    private String tag;
    private String tagName;
    private String permission;
    private int price;
    private ItemType itemType;
    private String noPermissionMessage;
    private String notEnoughMoneyMessage;

    /**
     * Template stacks: each built item is a clone of one of them carrying its own meta.
     */
    private ItemStack baseItem;
    private ItemStack baseLockedItem;
    private ItemStack lockedItem;
    private ItemStack unlockedItem;
    private ItemStack selectedItem;

    private PurchaseType purchaseType;

    public TagData(String tagIdentifier, String originalTagIdentifier, String tag, String tagName, String permission, int price, ItemType itemType,
                   String noPermissionMessage, String notEnoughMoneyMessage, ItemStack baseItem, ItemStack baseLockedItem,
                   List<String> lockedLore, List<String> unlockedLore, List<String> selectedLore, String itemDisplayname, String lockedItemDisplayname, PurchaseType purchaseType) {
        this.tagIdentifier = tagIdentifier;
        this.originalTagIdentifier = originalTagIdentifier;
        this.tag = tag;
        this.tagName = tagName;
        this.permission = permission;
        this.price = price;
        this.itemType = itemType;
        this.noPermissionMessage = noPermissionMessage;
        this.notEnoughMoneyMessage = notEnoughMoneyMessage;
        this.baseItem = baseItem;
        this.baseLockedItem = baseLockedItem;
        this.purchaseType = purchaseType;
        // buildItems must run last because it reads tag, price and both base items set above.
        buildItems(itemDisplayname,lockedItemDisplayname,lockedLore,unlockedLore,selectedLore);
    }

    public String getTagName() {
        return tagName;
    }

    public int getPrice() {
        return price;
    }

    /**
     * Only the VAULT purchase type counts as purchasable; every other type returns false.
     */
    public boolean isPurchasable() {
        return this.purchaseType == PurchaseType.VAULT;
    }

    public PurchaseType getPurchaseType() {
        return purchaseType;
    }

    private void buildItems(String itemDisplayname, String lockedItemDisplayname, List<String> lockedLore, List<String> unlockedLore, List<String> selectedLore) {
        //Build locked item
        ItemMeta lockedItemMeta = baseLockedItem.getItemMeta();
        // {COLOR} becomes the legacy red code §c in the locked name and is removed from the other
        // two names; display names are not passed through colorize.
        lockedItemMeta.setDisplayName(lockedItemDisplayname.replace("{COLOR}","\u00A7c"));
        // Each lore line gets {TAG} and {PRICE} filled before colorize, so colour codes inside the
        // tag text are translated as well; with price 500, Costs {PRICE} becomes Costs 500.
        lockedItemMeta.setLore(lockedLore.stream().map(line -> colorize(line.replace("{TAG}",tag).replace("{PRICE}",String.valueOf(price)))).collect(Collectors.toList()));
        // Bukkit's getItemMeta returns a copy, and the meta is set on a clone, so the base stack
        // keeps its own meta.
        lockedItem = baseLockedItem.clone();
        lockedItem.setItemMeta(lockedItemMeta);
        //Build unlocked item
        ItemMeta unlockedItemMeta = baseItem.getItemMeta();
        unlockedItemMeta.setDisplayName(itemDisplayname.replace("{COLOR}",""));
        unlockedItemMeta.setLore(unlockedLore.stream().map(line -> colorize(line.replace("{TAG}",tag))).collect(Collectors.toList()));
        unlockedItem = baseItem.clone();
        unlockedItem.setItemMeta(unlockedItemMeta);
        //Build selected item
        ItemMeta selectedItemMeta = baseItem.getItemMeta();
        selectedItemMeta.setDisplayName(itemDisplayname.replace("{COLOR}",""));
        selectedItemMeta.setLore(selectedLore.stream().map(line -> colorize(line.replace("{TAG}",tag))).collect(Collectors.toList()));
        selectedItem = baseItem.clone();
        selectedItem.setItemMeta(selectedItemMeta);
    }

    public String getTagIdentifier() {
        return tagIdentifier;
    }

    public String getOriginalTagIdentifier() {
        return originalTagIdentifier;
    }

    public String getTag() {
        return tag;
    }

    public ItemType getItemType() {
        return itemType;
    }

    /**
     * A null permission means the tag has no node to check, so updatePermission in PlayerData
     * never clears it for lack of permission.
     */
    public boolean hasPermission() {
        return permission != null;
    }

    public String getPermission() {
        return permission;
    }

    public String getNoPermissionMessage() {
        return noPermissionMessage;
    }

    public String getNotEnoughMoneyMessage() {
        return notEnoughMoneyMessage;
    }

    /**
     * Returns the stored stack itself, not a copy.
     */
    public ItemStack getLockedItem() {
        return lockedItem;
    }

    public ItemStack getUnlockedItem() {
        return unlockedItem;
    }

    public ItemStack getSelectedItem() {
        return selectedItem;
    }
    
}
