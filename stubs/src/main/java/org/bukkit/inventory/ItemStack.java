/* Stand-in for the Bukkit API (org.bukkit.inventory.ItemStack): type, amount, damage and one meta. */
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

import standin.StandInItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private short damage;
    private StandInItemMeta meta = new StandInItemMeta();

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this(type, amount, (short) 0);
    }

    public ItemStack(Material type, int amount, short damage) {
        this.type = type;
        this.amount = amount;
        this.damage = damage;
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public short getDurability() { return damage; }

    public ItemMeta getItemMeta() { return meta.clone(); }

    public boolean hasItemMeta() { return !meta.isEmpty(); }

    /**
     * Always returns true, while Bukkit returns false when the meta cannot apply to the item's
     * type.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? new StandInItemMeta() : ((StandInItemMeta) itemMeta).clone();
        return true;
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount, damage);
        copy.meta = meta.clone();
        return copy;
    }
}
